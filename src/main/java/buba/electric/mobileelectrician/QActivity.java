/*
 * Shows a dialog-style screen titled with the app name and installed version, whose three buttons
 * hand this activity to the Later, Transfer and Copy click listeners. moveDataFolder moves the
 * MobileElectrician folder from the external storage root into the app-specific external files
 * directory. A preference flag records success, so the move runs at most once. Pressing back
 * returns RESULT_OK with a RESULT extra of 5 and resets SharedFlags.
 */
package buba.electric.mobileelectrician;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;

import buba.electric.mobileelectrician.TransferClickListener;
import buba.electric.mobileelectrician.LaterClickListener;
import buba.electric.mobileelectrician.CopyClickListener;

import java.io.File;
import java.io.IOException;

public class QActivity extends MainBaseClass {

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The caller receives the fixed code 5 under the "RESULT" extra, together with RESULT_OK.
		intent.putExtra("RESULT", 5);
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		SharedFlags.reset();
	}

	public final boolean moveDataFolder() throws IOException {
		// A true flag means an earlier call already moved the folder, so the method returns true
		// without touching any files.
		boolean status = prefs.getBoolean("gsdk_rename_file_free", false);
		if (!status) {
		        File initFolder = new File(Environment.getExternalStorageDirectory()
			        + "/MobileElectrician/");
			File targetFolder = new File(getExternalFilesDir(null)
					+ "/MobileElectrician/");
			// Commons IO's moveDirectory throws when the source is missing or the target already
			// exists. The exception propagates before the flag is written.
			FileUtils.moveDirectory(initFolder, targetFolder);
			// The flag is saved only when the target folder exists after the move, so a call that
			// fails or throws can be retried later.
			status = targetFolder.exists();
			if (status) {
				SharedPreferences.Editor ed = prefs.edit();
				ed.putBoolean("gsdk_rename_file_free", true);
				ed.apply();
			}
		}
		return status;
	}

	/**
	 * Uses the same fade as a back press, but sets no result and leaves SharedFlags untouched.
	 */
	public final void finishWithAnimation() {
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_gsdk);
		PackageInfo versionInfo = null;
		try {
			versionInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The title reads as the app_title string, then " v ", then the installed package's
		// versionName.
		String versionInfoString = this.getString(R.string.app_title)
				+ " v "
				+ versionInfo.versionName;

		TextView textViewTitle = (TextView) findViewById(R.id.textViewTitle);
		textViewTitle.setText(versionInfoString);

		// Each listener is built with this activity as its only argument.
		Button b1 = (Button) findViewById(R.id.btLater);
		b1.setOnClickListener(new LaterClickListener(this));

		Button b2 = (Button) findViewById(R.id.btTransfer);
		b2.setOnClickListener(new TransferClickListener(this));

		Button b3 = (Button) findViewById(R.id.btCopy);
		b3.setOnClickListener(new CopyClickListener(this));

	}

}
