/*
 * Shows a full-screen photo option popup with save and report buttons. Tapping the background
 * dismisses it. Save calls the listener and closes. Report lazily creates a second popup holding a
 * report form, closes this one and shows the form. The form checks its input and hands a
 * ReportPhotoInfo to the same listener. The constructor must run initViews before
 * initOptionButtonsCallback, because the buttons are looked up there.
 */
package com.baidu.weipai.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.baidu.weipai.R;

public class PhotoOptionPopupWindow extends PopupWindow {

	private Context context;
	private ImageButton optionSavePhoto;
	private ImageButton optionReportPhoto;

	/**
	 * Optional; when it is null the buttons only close the popups.
	 */
	private OnPhotoOptionClickListener onPhotoOptionClickListener;
	/**
	 * Created on the first report click and reused afterwards; its show() resets the form each
	 * time.
	 */
	private ReportPhotoOptionPopupWindow reportPhotoOptionPopupWindow;

	public PhotoOptionPopupWindow(Context context) {
		this.context = context;
		initViews();
		initOptionButtonsCallback();
	}

	private void initViews() {
		View view = View.inflate(context, R.layout.photo_option_popup_window,
				null);

		view.setAnimation(AnimationUtils.loadAnimation(context,
				R.anim.fade_ins));

		RelativeLayout popupRelativeLayout = (RelativeLayout) view
				.findViewById(R.id.option_photo_relative_layout);
		popupRelativeLayout.startAnimation(AnimationUtils.loadAnimation(
				context, R.anim.push_bottom_in_2));

		// Filling the screen lets the root view catch taps outside the option panel.
		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.FILL_PARENT);
		// A background drawable is set so that PopupWindow handles outside touches and the back
		// key for dismissal.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);

		setContentView(view);

		// Clicks that land on the root rather than a button close the popup.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		optionSavePhoto = (ImageButton) view
				.findViewById(R.id.option_save_photo);
		optionReportPhoto = (ImageButton) view
				.findViewById(R.id.option_report_photo);

		// Applies the size, focus and touch settings made above.
		update();
	}

	private void initOptionButtonsCallback() {
		optionSavePhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onPhotoOptionClickListener != null) {
					onPhotoOptionClickListener.onClickSavePhotoOption();
				}
				dismiss();
			}
		});

		optionReportPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (reportPhotoOptionPopupWindow == null) {
					// Needs the outer context, so it is built lazily here, after this popup's
					// views exist.
					reportPhotoOptionPopupWindow = new ReportPhotoOptionPopupWindow();
				}
				dismiss();
				// This popup is closed first, so only the report form is on screen.
				reportPhotoOptionPopupWindow.show();
			}
		});
	}

	public void setOnPhotoOptionClickListener(
			OnPhotoOptionClickListener onPhotoOptionClickListener) {
		this.onPhotoOptionClickListener = onPhotoOptionClickListener;
	}

	public interface OnPhotoOptionClickListener {
		void onClickSavePhotoOption();

		void onClickReportPhotoOption(ReportPhotoInfo info);
	}

	/**
	 * illegalType is the spinner position, an index into the illegal-type string array.
	 */
	public class ReportPhotoInfo {
		public int illegalType;
		public String contact;
		public String description;

		public ReportPhotoInfo(int illegalType, String contact,
				String description) {
			this.illegalType = illegalType;
			this.contact = contact;
			this.description = description;
		}

		@Override
		public String toString() {
			return "illegalType: " + illegalType + " contact: " + contact
					+ " description: " + description;
		}
	}

	private class ReportPhotoOptionPopupWindow extends PopupWindow {

		private View viewRoot;
		private ArrayAdapter<String> illegalTypeAdapter;
		private EditText contactEdit;
		private EditText illegalDescriptEdit;
		private Spinner spinner;

		/**
		 * A field initializer runs before the constructor body, so the array is loaded before
		 * initReportPhotoForm fills the adapter.
		 */
		private final String[] illegalPhotoTypeData = context.getResources()
				.getStringArray(R.array.illegal_photo_type_data);

		public ReportPhotoOptionPopupWindow() {
			initReportPhotoForm();
		}

		private void initReportPhotoForm() {
			viewRoot = View.inflate(context,
					R.layout.report_photo_option_popup_window, null);
			viewRoot.setAnimation(AnimationUtils.loadAnimation(context,
					R.anim.fade_ins));

			LinearLayout popupLinearLayout = (LinearLayout) viewRoot
					.findViewById(R.id.report_photo_option_linear_layout);
			popupLinearLayout.startAnimation(AnimationUtils.loadAnimation(
					context, R.anim.push_bottom_in_2));

			setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			setBackgroundDrawable(new BitmapDrawable());
			// Outside touch is not enabled here, unlike the option popup, so the form closes
			// through its buttons.
			setFocusable(true);

			setContentView(viewRoot);

			contactEdit = (EditText) viewRoot
					.findViewById(R.id.raise_photo_illegal_option_contact);

			illegalDescriptEdit = (EditText) viewRoot
					.findViewById(R.id.raise_photo_illegal_option_descrption);

			spinner = (Spinner) viewRoot
					.findViewById(R.id.photo_illegal_type_spinner);
			illegalTypeAdapter = new ArrayAdapter<String>(
					context,
					android.R.layout.simple_spinner_item);
			illegalTypeAdapter
					.setDropDownViewResource(R.layout.drop_down_item);

			// The adapter keeps the array order, so a spinner position equals the array index.
			for (int i = 0; i < illegalPhotoTypeData.length; i++) {
				illegalTypeAdapter.add(illegalPhotoTypeData[i]);
			}

			spinner.setAdapter(illegalTypeAdapter);

			Button confirmButton = (Button) viewRoot
					.findViewById(R.id.confirm_button);
			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// On invalid input a toast asks the user to fill the form, and the popup stays
					// open.
					if (!checkInputReportInfo()) {
						WeipaiToast
								.showToast(context
										.getString(R.string.option_report_illegal_option_ask_user_for_fill_data_text));
					} else {
						if (onPhotoOptionClickListener != null) {
							// If the user picks the third entry, illegalType is 2 and both fields
							// are passed as typed.
							onPhotoOptionClickListener
									.onClickReportPhotoOption(new ReportPhotoInfo(
											spinner.getSelectedItemPosition(),
											contactEdit.getText().toString(),
											illegalDescriptEdit.getText()
													.toString()));
						}
						// Closes after valid input whether or not a listener is set.
						dismiss();
					}
				}
			});

			Button cancelButton = (Button) viewRoot
					.findViewById(R.id.cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}

		public void show() {
			// Reset before each show so that a reused form opens empty, on the first entry.
			clearUIState();
			showAtLocation(viewRoot, Gravity.CENTER_VERTICAL
					| Gravity.CENTER_HORIZONTAL, 0, 0);
		}

		private void clearUIState() {
			if (spinner != null) {
				spinner.setSelection(0);
			}
			if (contactEdit != null) {
				contactEdit.setText("");
			}
			if (illegalDescriptEdit != null) {
				illegalDescriptEdit.setText("");
			}
		}

		private boolean checkInputReportInfo() {
			// Position 0 counts as no choice, so the first array entry acts as a placeholder; for
			// example, position 0 with both fields filled still fails.
			return (spinner.getSelectedItemPosition() > 0)
					&& (!TextUtils.isEmpty(contactEdit.getText().toString()))
					&& (!TextUtils.isEmpty(illegalDescriptEdit.getText()
							.toString()));
		}
	}
}
