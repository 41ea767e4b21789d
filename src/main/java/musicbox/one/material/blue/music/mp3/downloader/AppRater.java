/*
 * Counts app launches in the "apprater" preferences and shows a rating dialog once the third
 * launch comes at least two days after the first recorded one. Accepting opens the store page and
 * sets "rated", which stops all later counting. "Maybe later" stores nothing, so the dialog
 * returns on each later launch that meets both limits.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {
	private final static int	DAYS_UNTIL_PROMPT		= 2;
	private final static int	LAUNCHES_UNTIL_PROMPT	= 3;

	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("rated", false)) {
			return;
		}

		// Increment launch counter
		SharedPreferences.Editor editor = prefs.edit();
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch);
		}

		// Wait at least n days before opening
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// The wait is 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, which still fits in int. A
			// third launch at 1.5 days shows nothing.
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor);
			}
		}

		// The dialog is asynchronous, so this commit of the count and first-launch time runs
		// before any button is pressed. The positive button commits "rated" later through the same
		// editor.
		editor.commit();
	}

	public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(mContext).setTitle(R.string.rate_title).setMessage(R.string.rate)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id=musicbox.one.material.blue.music.mp3.downloader")));
						if (editor != null) {
							editor.putBoolean("rated", true);
							editor.commit();
						}
					}
				}).setNegativeButton(R.string.maybelater, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}
}
