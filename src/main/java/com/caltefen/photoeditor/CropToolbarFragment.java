/*
 * Shows six buttons that choose the crop framing: free, square, 3x4, 9x16, 4x3 and 16x9. A click
 * calls the matching method on the activity's ICropPicture, marks that button as selected and
 * shows the Done button. Each button's tag holds an integer code. onSaveInstanceState stores that
 * code, and onCreateView maps it back to a button and replays the click, which restores both the
 * highlight and the framing after recreation. On destroy the crop frame is hidden.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltefen.photoeditor.renderer.ICropPicture;

/**
 * Toolbar fragment with crop mode options.
 *
 */
public class CropToolbarFragment extends Fragment implements View.OnClickListener {

    private PhotoEditorActivity mParentActivity;


    /**
     * Button fields are filled in onCreateView. Each button is tagged with one of the framing
     * codes below.
     */
    private ImageView m_freeFramingBtn;
    private ImageView m_squareFramingBtn;
    private ImageView m_3x4FramingBtn;
    private ImageView m_9x16RectFramingBtn;
    private ImageView m_4x3FramingBtn;
    private ImageView m_16x9RectFramingBtn;

    private ICropPicture m_cropPicture;
    private ICropPicture.CropRect m_cropRect;

    /**
     * The currently selected framing button, or null if none has been chosen. It is used to clear
     * the old highlight and to save the selection.
     */
    private View m_curView;

    /**
     * The codes are stored as button tags and in the saved state. They must stay distinct for the
     * restore switch to find the right button.
     */
    private static final int FREE_FRAMING=0;
    private static final int SQUARE_FRAMING=1;
    private static final int R3x4_FRAMING=2;
    private static final int R9x16_FRAMING=3;
    private static final int R4x3_FRAMING=4;
    private static final int R16x9_FRAMING=5;

    private static final String CUR_BTN_KEY="curbtn";


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a PhotoEditorActivity. The crop picture is read from it
        // later, in onCreateView.
        mParentActivity=(PhotoEditorActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.photoeditor_croptoolbar_fragment, container, false);
        m_cropPicture = mParentActivity.cropPicture;
        m_freeFramingBtn = (ImageView)v.findViewById(R.id.phedt_free_framing_btn);
        m_freeFramingBtn.setOnClickListener(this);
        // setTag boxes the int as an Integer, and onSaveInstanceState casts it back to Integer.
        m_freeFramingBtn.setTag(FREE_FRAMING);
        m_squareFramingBtn = (ImageView)v.findViewById(R.id.phedt_square_framing_btn);
        m_squareFramingBtn.setOnClickListener(this);
        m_squareFramingBtn.setTag(SQUARE_FRAMING);
        m_3x4FramingBtn = (ImageView)v.findViewById(R.id.phedt_3x4_framing_btn);
        m_3x4FramingBtn.setOnClickListener(this);
        m_3x4FramingBtn.setTag(R3x4_FRAMING);
        m_9x16RectFramingBtn = (ImageView)v.findViewById(R.id.phedt_9x16_framing_btn);
        m_9x16RectFramingBtn.setOnClickListener(this);
        m_9x16RectFramingBtn.setTag(R9x16_FRAMING);
        m_4x3FramingBtn = (ImageView)v.findViewById(R.id.phedt_4x3_framing_btn);
        m_4x3FramingBtn.setOnClickListener(this);
        m_4x3FramingBtn.setTag(R4x3_FRAMING);
        m_16x9RectFramingBtn = (ImageView)v.findViewById(R.id.phedt_16x9_framing_btn);
        m_16x9RectFramingBtn.setOnClickListener(this);
        m_16x9RectFramingBtn.setTag(R16x9_FRAMING);
        if (savedInstanceState!=null){
            // A missing key yields -1, which falls through to the default case and leaves
            // m_curView null, so no click is replayed.
            int cur_btn = savedInstanceState.getInt(CUR_BTN_KEY, -1);
            switch (cur_btn){
                case FREE_FRAMING:
                    m_curView = m_freeFramingBtn;
                    break;
                case SQUARE_FRAMING:
                    m_curView = m_squareFramingBtn;
                    break;
                case R3x4_FRAMING:
                    m_curView = m_3x4FramingBtn;
                    break;
                case R9x16_FRAMING:
                    m_curView = m_9x16RectFramingBtn;
                    break;
                case R4x3_FRAMING:
                    m_curView = m_4x3FramingBtn;
                    break;
                case R16x9_FRAMING:
                    m_curView = m_16x9RectFramingBtn;
                    break;
                default: ;
            }
            if (m_curView!=null){
                // Replaying the click reapplies the framing to the crop picture as well as
                // restoring the highlight. For example, a saved code of 3 selects the 9x16 button
                // and calls set9x16RectangleFraming.
                onClick(m_curView);
            }
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        String toolId = "";
        if (m_curView!=null){
            // Clears the previous highlight first. When the same button is clicked again, it is
            // cleared here and selected again at the end.
            m_curView.setSelected(false);
        }
        if(v == m_freeFramingBtn){
            m_cropPicture.setFreeFraming();
            toolId = "Free";
        }
        else if(v == m_squareFramingBtn){
            m_cropPicture.setSquareFraming();
            toolId = "Square";
        }
        else if(v == m_3x4FramingBtn){
            m_cropPicture.set3x4RectangleFraming();
            toolId = "3x4";
        }
        else if(v == m_9x16RectFramingBtn){
            m_cropPicture.set9x16RectangleFraming();
            toolId = "9x16";
        }
        else if(v == m_4x3FramingBtn){
            m_cropPicture.set4x3RectangleFraming();
            toolId = "4x3";
        }
        else if(v == m_16x9RectFramingBtn){
            m_cropPicture.set16x9RectangleFraming();
            toolId = "16x9";
        }
        // A view that matches no button leaves toolId empty, so nothing is logged. The Done button
        // is still shown, and the view becomes the current one.
        if (!TextUtils.isEmpty(toolId))
            Logs.getInstance().toolInstanceSelected("Crop", toolId);
        mParentActivity.setDoneButtonVisible(true);
        mParentActivity.invalidateOptionsMenu();
        m_curView = v;
        m_curView.setSelected(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the highlight on resume for a button that was already selected.
        if (m_curView!=null){
            m_curView.setSelected(true);
        }
    }

    @Override
    public void onDestroy() {
        // Hides the crop frame when this fragment is destroyed.
        m_cropPicture.hideCropFrame();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (m_curView!=null) {
            // The tag is the framing code set in onCreateView. Nothing is saved when no button has
            // been selected.
            outState.putInt(CUR_BTN_KEY, (Integer) m_curView.getTag());
        }
        super.onSaveInstanceState(outState);
    }
}
