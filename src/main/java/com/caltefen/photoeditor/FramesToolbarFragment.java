/*
 * Shows one button per frame in the activity's frames collection and shows the clicked frame on
 * the picture renderer. The renderer reports back through shRes, which restores the earlier button
 * if showing fails. Premium frames that are not bought get a coin icon drawn over their button
 * image. The frame to select comes from the saved state, or on a first start from the newInstance
 * arguments. onResume shows the current frame again, and onDestroy hides the frame and the hint.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.frames.IPremiumPictureFrame;
import com.caltefen.photoeditor.renderer.IPictureRenderer;

import java.util.LinkedHashMap;

/**
 * Frame picker. Buttons are matched to the preselected frame by tool ID, and the saved state
 * stores the selected frame's tool ID.
 */
public class FramesToolbarFragment extends Fragment implements View.OnClickListener
{
	private IPicturesFramesCollection m_framesColl;
	private LinkedHashMap<ImageView, IPicturesFrame> m_tolbarBottons;
	private PhotoEditorActivity mParentActivity;
	private View m_curView = null;
	private IPictureRenderer m_picRenderer;

    /**
     * The same key is used for the arguments and for the saved state. In both it holds a tool ID,
     * not a button index.
     */
    private static String KEY_CURRENT_FRAME = "curfrid";

    /**
     * Tool ID of the frame to select when the buttons are built, or -1 when none was given.
     */
    private int m_selectedFrame = -1;

    public static FramesToolbarFragment newInstance(int currentFrameID) {
        FramesToolbarFragment frameTb = new FramesToolbarFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_CURRENT_FRAME, currentFrameID);
        frameTb.setArguments(args);

        return frameTb;
    }
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mParentActivity =(PhotoEditorActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v =  inflater.inflate(R.layout.photoeditor_framestoolbar_fragment, container,false);
		LinearLayout btnsLo = (LinearLayout) v.findViewById(R.id.phedt_frames_buttons_lo);
		
		m_tolbarBottons = new LinkedHashMap<ImageView, IPicturesFrame>();
		m_picRenderer =  mParentActivity.pictureRenderer;
		m_framesColl = mParentActivity.framesCollection;
		int margin = (int) getActivity().getResources().getDimension(R.dimen.photoeditor_buttons_margin_2);
		LinearLayout.LayoutParams lp = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, 0, margin);
	
		// Saved state wins over the arguments, so a recreated fragment keeps the frame picked
		// after it was created.
		if (savedInstanceState != null) {
            m_selectedFrame = savedInstanceState.getInt(KEY_CURRENT_FRAME, -1);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                m_selectedFrame = args.getInt(KEY_CURRENT_FRAME, -1);
            }
        }
		
		int count = m_framesColl.getToolCount();
		for(int i = 0; i< count; i++)
		{
			IPicturesFrame picFr = m_framesColl.getFrameByNum(i);
			ImageView btn = new ImageView(getActivity());
			btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			// The premium button uses its image as the background, so the coin icon sits on top of
			// it until the frame is bought.
			if(picFr.isPremium())
			{
				IPremiumPictureFrame premPicFrm = (IPremiumPictureFrame) picFr;
				if(!premPicFrm.hasBeenBought())
				{
					btn.setImageDrawable(premPicFrm.getCoinIcon());
				}
				btn.setBackgroundDrawable(premPicFrm.getButtonImage());
			}else
			{
				btn.setImageDrawable(picFr.getButtonImage());
			}
			btn.setTag(new Integer(i));
            // Buttons are matched by tool ID, not by position in the collection.
            if (picFr.getToolID() == m_selectedFrame)
            {
                m_curView = btn;
                m_curView.setSelected(true);
            }
			btn.setOnClickListener(this);
			btnsLo.addView(btn,lp);
			m_tolbarBottons.put(btn, picFr);
		}
		return v;
	}

    /**
     * Button that was selected before the latest click. It is kept until the renderer reports a
     * result, so errorOccurred can select it again.
     */
    private View m_prevView = null;

	@Override
	public void onClick(View v)
	{
		// On the first click there is no current button, so no previous button is recorded.
		if(m_curView != null)
		{
			if(v == m_curView )
				return;
            m_prevView = m_curView;
			m_curView.setSelected(false);
		}
		m_curView = v;
		m_curView.setSelected(true);
		// Done is shown right away, before the renderer reports whether the frame could be shown.
		mParentActivity.setDoneButtonVisible(true);
		mParentActivity.invalidateOptionsMenu();
		IPicturesFrame picFrame = m_tolbarBottons.get(v);

		if (picFrame != null)
        {
            m_picRenderer.showFrame(picFrame, shRes);
            Logs.getInstance().toolInstanceSelected("Frames", String.valueOf(picFrame.getToolID()));
        }
		
		// The hint is shown on every accepted click, even when the button has no frame.
		mParentActivity.showPhotoeditorFrameHint();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (m_curView != null) {
            // m_curView is always one of the map's buttons, so the lookup returns its frame.
            outState.putInt(KEY_CURRENT_FRAME, m_tolbarBottons.get(m_curView).getToolID());
        }

        super.onSaveInstanceState(outState);
    }

    // Restores the previously selected button when the frame could not be shown
    private IPictureRenderer.OnFrameShownResult shRes = new IPictureRenderer.OnFrameShownResult() {
        @Override
        public void successful() {
            // Once the frame is shown, the old selection is no longer needed.
            m_prevView = null;
        }

        @Override
        public void errorOccurred() {
            // If there is no previous button, no button stays selected and none is current.
            m_curView.setSelected(false);
            m_curView = m_prevView;
            if (m_prevView != null) {
                m_curView.setSelected(true);
                m_prevView = null;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Shows the selected frame again on each resume, including after the fragment is recreated
        // from saved state.
        if (m_curView != null){
            IPicturesFrame picFrame = m_tolbarBottons.get(m_curView);
            if (picFrame != null) {
                m_picRenderer.showFrame(picFrame, shRes);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Hides a frame only if the renderer currently has one.
        if(m_picRenderer.getCurrentFrame()!= null)
        {
            m_picRenderer.hideFrame();
        }
        mParentActivity.hideFrameHint();
        super.onDestroy();
    }

}
