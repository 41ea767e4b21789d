/*
 * Follows songs into Android's DownloadManager, as recorded by Robolectric's shadow. Songs arrive
 * through the panel and player download buttons, or straight through a DownloadService. The tests
 * also cover the media scan after a completed download. Each test builds its own Device, and the
 * helpers read back the single queued request.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	@Test
	public void panelDownloadHandsThePleerSongToDownloadManagerInMusic() {
		Device device = new Device();
		// The first "harbor" row is a pleer song, as the request URL asserted below shows.
		device.pick("harbor");
		device.view(R.id.panel_download_button).performClick();
		ShadowDownloadManager.ShadowRequest request = onlyRequest(device);
		assertEquals("http://pleer.com/files/2001.mp3", request.getUri().toString());
		// The destination is the Music folder plus "artist - title.mp3".
		assertTrue(request.getDestination().getPath().endsWith("/Music/Harbor Lights - Low Tide.mp3"));
		assertEquals("Downloading \"Harbor Lights - Low Tide\"\nto Music", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playerDownloadFetchesTheZaycevSongsUrlFirst() {
		Device device = new Device();
		device.pick("silver road");
		device.view(R.id.player_download_button).performClick();
		// For a zaycev song the file URL is fetched in the background first, so the request
		// appears only after waiting.
		device.waitFor(() -> downloads(device).getRequestCount() == 1);
		assertEquals("https://zaycev.net/files/1001.mp3", onlyRequest(device).getUri().toString());
	}

	@Test
	public void completedDownloadScansTheMusicFolderThenDisconnects() throws Exception {
		Device device = new Device();
		// scanned is static and shared by every Device, so it is emptied before the broadcast.
		Device.scanned.clear();
		device.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		device.waitFor(() -> Device.scanned.contains(
				Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_MUSIC));
		// Reads DownloadService's private mediaScanner through MainActivity's private
		// mDownloadService, both by reflection.
		MediaScannerConnection scanner = (MediaScannerConnection) Device.field(DownloadService.class, "mediaScanner")
				.get(Device.field(MainActivity.class, "mDownloadService").get(device.main()));
		device.waitFor(() -> !scanner.isConnected());
	}

	@Test
	public void cancelDownloadRemovesIt() {
		Device device = new Device();
		DownloadService service = new DownloadService(device.main());
		service.download(song("Harbor Lights", "Low Tide", "http://pleer.com/files/2001.mp3", 0));
		service.cancelDownload(onlyDownloadId(device));
		assertEquals(0, downloads(device).getRequestCount());
	}

	@Test
	public void downloadRulesAndFailures() {
		Device device = new Device();
		DownloadService service = new DownloadService(device.main());
		// An empty URL with zaycevID 0 queues nothing.
		service.download(song("Nobody", "Nothing", "", 0));
		assertEquals(0, downloads(device).getRequestCount());

		// The characters / : * ? " < > | are stripped from the name, so "AC/DC" becomes "ACDC" and
		// the title becomes "Thunder".
		service.download(song("AC/DC", "T:h*u?n\"d<e>r|", "http://pleer.com/files/2001.mp3", 0));
		assertTrue(onlyRequest(device).getDestination().getPath().endsWith("/Music/ACDC - Thunder.mp3"));

		// A link that is not http is refused with a toast.
		service.download(song("Nobody", "Broken", "ftp://pleer.com/files/2001.mp3", 0));
		assertEquals("Broken link.\nPlease download another one.", ShadowToast.getTextOfLatestToast());

		// A zaycev id with no URL starts a lookup that fails. The request count stays 1, the
		// request made from the AC/DC song.
		service.download(song("Nobody", "Unknown", "", 999));
		device.waitFor(() -> "Network error".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, downloads(device).getRequestCount());
	}

	private static Song song(String artist, String title, String url, long zaycevID) {
		Song song = new Song();
		song.setArtist(artist);
		song.setTitle(title);
		song.setUrl(url);
		song.setZaycevID(zaycevID);
		return song;
	}

	private static ShadowDownloadManager downloads(Device device) {
		return shadowOf((DownloadManager) device.app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/**
	 * Asserts that exactly one request is queued, then reads its id from the first row of a
	 * DownloadManager query.
	 */
	private static long onlyDownloadId(Device device) {
		assertEquals(1, downloads(device).getRequestCount());
		Cursor cursor = ((DownloadManager) device.app.getSystemService(Context.DOWNLOAD_SERVICE))
				.query(new DownloadManager.Query());
		cursor.moveToFirst();
		return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
	}

	/**
	 * Shadow of that single request, so its URI and destination can be read.
	 */
	private static ShadowDownloadManager.ShadowRequest onlyRequest(Device device) {
		return shadowOf(downloads(device).getRequest(onlyDownloadId(device)));
	}
}
