/*
 * Hosts a child container and, on the first view creation only, fills it with a plain Fragment
 * through the child fragment manager, recording that add on the child back stack.
 */
package com.caltefen.flowercollage.ui.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.flowercollage.R;

public class SocialMainFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_social_main_container, null);

        // Built on every call, but added only when the container is still empty.
        Fragment f = new Fragment();
        FragmentManager fm = getChildFragmentManager();
        // A rebuilt view (after a rotation or the back stack) finds its child still in place.
        if (fm.findFragmentById(R.id.social_fragments_container) != null)
            return v;
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.social_fragments_container, f);
        // Popping this entry from the child back stack removes the child fragment from the
        // container again.
        transaction.addToBackStack(null);
        transaction.commit();
        return v;
    }
}
