/*
 * Shows the text passed under SMS_TEXT_EXTRA in a TextView, or an empty string when that extra is
 * absent.
 */
package com.bh.premium.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ShowSMSDisplay extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_sms_diaplay);

		TextView text = findViewById(R.id.tv_sms_text);
		Intent intent =getIntent();

		String str = intent.getStringExtra(AppClass.SMS_TEXT_EXTRA) != null ? intent
				.getStringExtra(AppClass.SMS_TEXT_EXTRA) : "";

		text.setText(str);
	}
}
