/*
 * Checks the rating prompt against the counters kept in the "apprater" preferences. Each test
 * seeds a launch count and a first-launch time. It then constructs a Device, which launches
 * MainActivity and so adds one launch. Each test then checks whether a dialog appeared and what
 * its buttons do.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	private static final long	DAY	= 24 * 60 * 60 * 1000L;

	@Test
	public void dialogAfterThreeLaunchesAndTwoDaysWhereOkOpensTheStoreAndStopsAsking() {
		// Two earlier launches, with the first one three days ago. The Device below makes the
		// third launch.
		launchedBefore(2, 3 * DAY);
		Device device = new Device();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.idle();
		Intent store = shadowOf(device.main()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=musicbox.one.material.blue.music.mp3.downloader", store.getDataString());
		assertTrue(prefs().getBoolean("rated", false));
		// Clears the recorded dialog, so that the null check below reflects only the next launch,
		// after "rated" was set.
		ShadowAlertDialog.reset();
		new Device();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterDoesNothing() {
		launchedBefore(2, 3 * DAY);
		Device device = new Device();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.idle();
		assertNull(shadowOf(device.main()).getNextStartedActivity());
		assertFalse(prefs().getBoolean("rated", false));
	}

	@Test
	public void noDialogBeforeTheThirdLaunchOrBeforeTwoDays() {
		// With one earlier launch, this launch is only the second.
		launchedBefore(1, 3 * DAY);
		new Device();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// This launch is the third, but the first launch is one minute short of two days ago, so
		// there is still no dialog. The count still reaches 3.
		launchedBefore(2, 2 * DAY - 60000);
		new Device();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, prefs().getLong("launch_count", 0));
	}

	/**
	 * ago is in milliseconds before now. commit writes synchronously, so the activity reads these
	 * values when it starts.
	 */
	private static void launchedBefore(long launches, long ago) {
		prefs().edit().putLong("launch_count", launches)
				.putLong("date_firstlaunch", System.currentTimeMillis() - ago).commit();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}
}
