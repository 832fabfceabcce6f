package com.caltefen.flowercollage.adv;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.flowercollage.R;

/**
 * Message page shown in place of the progress page once the offered items are downloaded.
 */
public class DlgMsgFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dlg_msg_fragment, container, false);
    }
}
