/*
 * Screen for reporting a problem with one resource. onCreate reads the resource id, extra info and
 * name from the launching intent and wires up the views. Tapping the reason field opens a
 * single-choice dialog, and its callback stores the chosen index in mWhichReason and shows its
 * label. Tapping the submit button checks that a reason was chosen and that a network is active,
 * then posts the id, reason, typed detail and optional extra info in the background with the id
 * from UNIDManager, thanks the user and closes. mWhichReason is the state shared by the dialog
 * callback and the submit handler.
 */
package com.xiaomi.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.xshare.common.NetworkHelper;
import com.xiaomi.xshare.common.SingleChoiceDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class ResourceReportActivity extends Activity {
	public static final String ACTION = "com.xiaomi.reader.REPORT_ERROR";

	private TextView mTextViewReportReason;
	private long mResourceMid;
	private int mWhichReason;
	private int mReportValueId;
	private String mExtraInfo;

	private static final int TEXT_COLOR_OFF = 0xFF000000;
	private static final int TEXT_COLOR_ON = 0xFFFFFFFF;

	/**
	 * Submit handler; with no reason chosen or no connectivity it shows a toast and returns,
	 * leaving the screen open for another try.
	 */
	private class DoReportListener implements View.OnClickListener {
		@Override
		public void onClick(View src) {
			Button v = (Button) src;
			
			// Resets the text to the unpressed colour, because the touch listener may have left it
			// in the pressed colour.
			v.setTextColor(TEXT_COLOR_OFF);

			if (mWhichReason < 0) {
				Toast.makeText(ResourceReportActivity.this,
						R.string.report_unselect_error, Toast.LENGTH_SHORT).show();
				return;
			}
				
			// Dialog indexes start at 0 but the sent reason ids start at 1, e.g. the first item
			// (index 0) is sent as cr_error_id 1.
			int reason = mWhichReason + 1;
			if (!NetworkHelper.isConnectivityActive(ResourceReportActivity.this)) {
				Toast.makeText(ResourceReportActivity.this,
						R.string.report_no_network_error, Toast.LENGTH_SHORT).show();
				return;
			}
			
			String url = getString(R.string.url_resource_report);
			String content = ((EditText) findViewById(R.id.report_detail)).getText().toString();
			List<NameValuePair> params = new ArrayList<NameValuePair>(3);
			params.add(new BasicNameValuePair("m_id", String.valueOf(mResourceMid)));
			params.add(new BasicNameValuePair("cr_error_id", String.valueOf(reason)));
			params.add(new BasicNameValuePair("cr_content", content));
			// ex_info is added only when the intent carried non-empty extra info; both null and ""
			// leave it out.
			if (!TextUtils.isEmpty(mExtraInfo)) {
				params.add(new BasicNameValuePair("ex_info", mExtraInfo));
			}
			NetworkHelper.postAsync(url, params, UNIDManager.instance().getUNID());

			Toast.makeText(ResourceReportActivity.this,
					R.string.report_thanks, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	
	private class ReportReasonSelectListener implements View.OnClickListener {
		@Override
		public void onClick(View src) {
			// mReportValueId selects the string-array resource of reasons; passing mWhichReason
			// preselects the current choice, or -1 when none has been made.
			CharSequence[] texts = getResources().getTextArray(mReportValueId);
			SingleChoiceDialog scd = new SingleChoiceDialog(texts,
					new ReportCommand(), ResourceReportActivity.this,
					mWhichReason, R.string.report_resource_reason_select_title);
			scd.show();
		}
	}

	/**
	 * Dialog callback; stores the picked index for DoReportListener to send and shows the item's
	 * text in the reason field.
	 */
	private class ReportCommand implements SingleChoiceDialog.ICheckedCommond {
		@Override
		public void excute(CharSequence[] items, int checkedItem) {
			mWhichReason = checkedItem;
			mTextViewReportReason.setText(items[checkedItem]);
		}
	}
	
	/**
	 * Swaps the button's text colour by pressed or selected state on each touch; returning false
	 * lets the click listener still receive the event.
	 */
	private class ButtonTextColorSelector implements View.OnTouchListener {
		private int mColorOn;
		private int mColorOff;

		public ButtonTextColorSelector(int colorOn, int colorOff) {
			mColorOn = colorOn;
			mColorOff = colorOff;
		}
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			Button b = (Button)v;
			if(b!=null) {
				if(b.isSelected() || b.isPressed()) {
					b.setTextColor(mColorOn);
				} else {
					b.setTextColor(mColorOff);
				}
			}
			return false;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resource_report);
		// -1 means no reason chosen yet, which the submit handler checks before posting.
		mWhichReason = -1;
		mReportValueId = R.array.book_report_select_items;

		Intent intent = getIntent();
		// 0 is the default when the extra is absent and is treated just below as having no
		// resource to report.
		mResourceMid = intent.getLongExtra("reource_id", 0);
		mExtraInfo = intent.getStringExtra("resource_extra");
		String resName = intent.getStringExtra("resource_name");

		if(mResourceMid == 0) {
			finish();
		}

		((TextView) findViewById(R.id.frame_title)).setText(R.string.report_title);
		((TextView) findViewById(R.id.report_name)).setText(resName);

		mTextViewReportReason = (TextView) findViewById(R.id.report_reason_select);
		mTextViewReportReason.setOnClickListener(new ReportReasonSelectListener());
		Button bt = (Button) findViewById(R.id.report_do);
		bt.setOnClickListener(new DoReportListener());
		bt.setOnTouchListener(new ButtonTextColorSelector(TEXT_COLOR_ON,
				TEXT_COLOR_OFF));
	}
}
