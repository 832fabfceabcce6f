/*
 * Dialog fragment asking the user to rate the app with five star images tagged 1 to 5. Tapping a
 * star records it and highlights it and those below it. A 4 or 5 immediately logs the rating,
 * opens the Play Store listing, disables future rate dialogs through the hosting MainActivity, and
 * dismisses. The Rate button covers the other cases: 1 to 3 only shows a toast, while 0 opens the
 * store like a high rating. Both paths cast the host to MainActivity.
 */
package com.caltefen.flowercollage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.caltefen.photoeditor.Logs;

public class RateDialog extends DialogFragment implements View.OnClickListener {

	public static final String OPEN_AMAZON_STORE_KEY = "aas";
	/**
	 * 0 means no star has been tapped yet.
	 */
	private int m_clickedStar = 0;

	private void openPlayMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="
				+ getActivity().getPackageName()));
		startActivity(intent);
	}

	private void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.rate_dialog_view, null);
		ImageView btn = (ImageView) v.findViewById(R.id.ratedlg_star1_pic);
		btn.setOnClickListener(this);
		// The tag is the star's value, read back in onClick and compared against sibling tags.
		btn.setTag(1);

		btn = (ImageView) v.findViewById(R.id.ratedlg_star2_pic);
		btn.setOnClickListener(this);
		btn.setTag(2);

		btn = (ImageView) v.findViewById(R.id.ratedlg_star3_pic);
		btn.setOnClickListener(this);
		btn.setTag(3);

		btn = (ImageView) v.findViewById(R.id.ratedlg_star4_pic);
		btn.setOnClickListener(this);
		btn.setTag(4);

		btn = (ImageView) v.findViewById(R.id.ratedlg_star5_pic);
		btn.setOnClickListener(this);
		btn.setTag(5);

		Button rateBtn = (Button) v.findViewById(R.id.ratedlg_rateBtn);

		rateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logs.getInstance().appRated(m_clickedStar);

				// E.g. 3 shows the toast and keeps the dialog enabled; 0 opens the store without
				// the confirmation toast.
				if (m_clickedStar < 4 && m_clickedStar != 0) {
					showToast(getResources().getString(
							R.string.ratedlg_toast_wo_confirm));
				} else {
					openPlayMarket();
					if (m_clickedStar != 0) {
						showToast(getResources().getString(
								R.string.ratedlg_toast_with_confirm));
					}
					((MainActivity) getActivity()).disableRateDialog();
				}
				dismiss();
			}
		});

		Button cancelBtn = (Button) v.findViewById(R.id.ratedlg_cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		builder.setView(v);
		return builder.create();
	}

	@Override
	public void onClick(View v) {
		int i = 0;
		// Unboxes the Integer tag set in onCreateDialog.
		m_clickedStar = (int) v.getTag();

		if (m_clickedStar >= 4) {
			Logs.getInstance().appRated(m_clickedStar);

			openPlayMarket();
			((MainActivity) getActivity()).disableRateDialog();
            showToast(getResources().getString(
                    R.string.ratedlg_toast_with_confirm));
            dismiss();

		}

		// Selects siblings whose tag is at most the chosen value and clears the rest; untagged
		// children are skipped. E.g. tapping 3 selects stars 1 to 3 and clears 4 and 5.
		ViewGroup row = (ViewGroup) v.getParent();
		for (i = 0; i < row.getChildCount(); i++) {
			View view = row.getChildAt(i);
			Integer tag = (Integer) view.getTag();
			if (tag != null) {
				if (tag <= m_clickedStar)
					view.setSelected(true);
				else
					view.setSelected(false);
			}
		}
	}
}
