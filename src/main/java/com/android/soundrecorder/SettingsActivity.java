/*
 * Lists two settings, the recording format and the save location, and opens a single-choice dialog
 * for the tapped row. The chosen index is stored through SettingsPrefs under "formate" or
 * "storage_path". Stored values are positions in formats or pathNames, so those arrays' order
 * defines what each saved number means. Path choices are built once in initViews: the phone path
 * alone, or phone and SD card when isSdCardAvailable finds a mounted, writable external SD path.
 * When nothing is saved, the stored index defaults to -1 and no item is checked.
 */
package com.android.soundrecorder;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.soundrecorder.util.RecorderUtils;
import com.android.soundrecorder.util.SettingsPrefs;
import com.android.soundrecorder.util.StatusBarHelper;
import com.android.soundrecorder.util.StorageUtils;
import com.dalrira.android.app.QkAlertDialog.QkAlertDialogBuilder;
import com.dalrira.android.soundrecorder.R;

import java.io.File;
import java.util.ArrayList;

public class SettingsActivity extends Activity implements AdapterView.OnItemClickListener{
	
	private ListView listView;
	private ArrayList<String> optionItems = null;
	
	/**
	 * The "formate" setting stores an index here: 0 AAC, 1 AMR, 2 3GPP.
	 */
	private String[] formats = {"AAC", "AMR", "3GPP"};
	/**
	 * Index 0 is always the phone path; index 1 is the SD card, present only when it is available.
	 */
	private String[] pathNames = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// Tints the navigation bar with the app colour before the views are set up.
		StatusBarHelper.applyNavBarColor(this, ContextCompat.getColor(this, R.color.navigation_bar_color));
		initViews();
	}

	private void initViews() {
		listView = findViewById(R.id.listview);
		optionItems = new ArrayList<String>();
		optionItems.add(getString(R.string.fm_over_record_format));
		optionItems.add(getString(R.string.save_path_select));
		// Availability is checked only once, at creation, so an SD card inserted later appears
		// only after the activity is recreated.
		if (isSdCardAvailable()) {// If there is a SdCard,give two options
			pathNames = new String[2];
			pathNames[0] = getString(R.string.phone_path);
			pathNames[1] = getString(R.string.SD_path);
		} else {
			pathNames = new String[1];
			pathNames[0] = getString(R.string.phone_path);
		}

		// The row order here must match the positions in onItemClick: 0 is the format and 1 is the
		// path.
		OptionsAdapter adapter = new OptionsAdapter(SettingsActivity.this,
				optionItems);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(this);

		ImageView backView = findViewById(R.id.iv_back);
		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		TextView title = findViewById(R.id.list_title);
		RecorderUtils.setCustomTypeface(this, title);
		title.setText(R.string.settings);
	}

	// check the SD card is available
	private boolean isSdCardAvailable() {
		// Returns true only when storage is mounted, the external SD path is non-empty and that
		// directory can be written; every other case returns false.
		if (StorageUtils.isStorageMounted(this)) {
			String SDPath = StorageUtils.getExternalSdPath(this);
			Log.e("SettingsActivity", "SDPath "+SDPath);
			if (!TextUtils.isEmpty(SDPath)) {
				File file = new File(SDPath);
				if (file.canWrite()) {
					return true;
				}else {
					Log.e("SettingsActivity", "no permission write SD Card");
				}
			} 
		}
		return false;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position is the row index in optionItems.
		switch(position){
        case 0:
            QkAlertDialogBuilder builderFormat = new QkAlertDialogBuilder(this);
            builderFormat.setTitle(getString(R.string.fm_over_record_format));
            builderFormat.setCancelable(true);
            // A default of -1 leaves no format checked when none was saved.
            int formatPos = SettingsPrefs.getSetting(getApplicationContext(), "formate", -1);
            builderFormat.setSingleChoiceItems(formats, formatPos,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saves the tapped index, so tapping "AMR" stores 1.
                            SettingsPrefs.saveSetting(getApplicationContext(), "formate", which);
                            dialog.dismiss();
                        }
                    });
            builderFormat.show();
            break;
        case 1:
        	 QkAlertDialogBuilder builderPath = new QkAlertDialogBuilder(this);
             builderPath.setTitle(getString(R.string.save_path_select));
             builderPath.setCancelable(true);
             int pathPos = SettingsPrefs.getSetting(getApplicationContext(), "storage_path", -1);
             // the SD card entry was stored but is no longer offered
             if (pathPos == 1 && pathNames.length == 1) {
				// Keeps the checked index inside the one-entry list; the stored 1 stays until the
				// user picks again.
				pathPos = 0;
			}
             builderPath.setSingleChoiceItems(pathNames,pathPos,
                     new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             // Stores 0 for the phone path or 1 for the SD card.
                             SettingsPrefs.saveSetting(getApplicationContext(), "storage_path", which);
                             dialog.dismiss();
                         }
                     });
             builderPath.show();
            break;
        default:
            break;
	}	
  }
}
