/*
 * Shows a settings screen with one switch mirroring a boolean stored under
 * RecorderUtils.saveAlertKey in the recorder's private preferences. onCreate inflates the layout,
 * then initViews reads the stored value (true when absent) and sets the switch without animation.
 * Each later toggle is written back at once, and the back icon finishes the activity.
 */
package com.android.soundrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soundrecorder.util.RecorderUtils;
import com.dalrira.android.soundrecorder.R;
import com.dalrira.android.widget.QkSwitch;

public class SettingActivity extends Activity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private TextView titleView;
	private ImageView backButton;
	private QkSwitch switchView;

	private SharedPreferences prefs;
	/**
	 * Its default of true matches the fallback used when the preference is read.
	 */
	private boolean enabled = true;

	private void initViews() {
		titleView = findViewById(R.id.list_title);
		titleView.setText(getString(R.string.setting));
		backButton = findViewById(R.id.iv_back);
		backButton.setOnClickListener(this);
		
		switchView = findViewById(R.id.qkswitch);
		switchView.setOnCheckedChangeListener(this);

		prefs = getSharedPreferences(RecorderUtils.recordPrefsName, Context.MODE_PRIVATE);
		enabled = prefs.getBoolean(RecorderUtils.saveAlertKey, true);
		// Applies the stored value to the switch.
		switchView.setCheckedImmediately(enabled);
	}

	private void closeActivity(){
		finish();
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the switch's id leads to a write, so other buttons sharing this listener change
		// nothing.
		switch(buttonView.getId()){
		case R.id.qkswitch:
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(RecorderUtils.saveAlertKey, isChecked);
			// commit() writes synchronously, so the new value is saved before this callback
			// returns.
			editor.commit();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			closeActivity();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Must follow setContentView, because findViewById needs the inflated layout.
		initViews();
	}

}
