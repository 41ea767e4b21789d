/*
 * Runs song searches and downloads for the activity. search starts a background task that asks
 * ZaycevSearchEngine for a page of results, falls back to ProstoSearchEngine when that yields
 * none, and reports the list to the SearchListener. download hands a song's URL to the system
 * DownloadManager, first resolving the URL in the background when the song has only a
 * getZaycevID() value. A completion receiver, registered between onResume and onPause, starts a
 * media scan of the Music folder after each finished download.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class DownloadService {
	private MediaScannerConnection		mediaScanner;
	/**
	 * The page number is shared by all search tasks. It resets to 1 on a new search and goes up on
	 * each load-more, even when the previous page came back empty.
	 */
	private int							mPage			= 1;
	private DownloadManager				mDM;
	private Context						mContext;
	private static final String			MUSIC_FOLDER	= Environment.DIRECTORY_MUSIC;
	private SearchListener				mSearchListener;
	private boolean						mIsSearching;

	@SuppressWarnings("deprecation")
	public DownloadService(Context context) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(MUSIC_FOLDER).getAbsolutePath());
		if (!dir.exists())
			dir.mkdir();
		mContext = context;
		mDM = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private BroadcastReceiver	mDownloadCompleteReceiver	= new BroadcastReceiver() {
																@Override
																public void onReceive(Context context,
																		Intent intent) {
																	// The ID defaults to -1 when the extra is missing.
																	// downloadComplete ignores it either way and scans
																	// the whole folder.
																	long downloadId = intent.getLongExtra(
																			DownloadManager.EXTRA_DOWNLOAD_ID, -1);
																	downloadComplete(downloadId);
																}
															};

	/**
	 * onResume and onPause must be called in pairs, because unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	public void onResume() {
		mContext.registerReceiver(mDownloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public void onPause() {
		mContext.unregisterReceiver(mDownloadCompleteReceiver);
	}

	public void setSearchListener(SearchListener searchListener) {
		mSearchListener = searchListener;
	}

	public boolean isSearching() {
		return mIsSearching;
	}

	public void search(String searchString, boolean newSearch) {
		new SearchTask().execute(searchString, newSearch ? "true" : "false");
	}

	public void download(Song song) {
		// A song with a non-empty URL downloads at once. Otherwise a nonzero getZaycevID() has its
		// URL looked up first, and with neither, nothing happens.
		if (!song.getUrl().isEmpty())
			download(song.getUrl(), song.getArtist(), song.getTitle());
		else if (song.getZaycevID() != 0)
			new GetURLDownloadTask().execute(song);
	}

	private class GetURLDownloadTask extends AsyncTask<Song, Void, Song> {

		@Override
		protected Song doInBackground(Song... params) {

			String url = ZaycevSearchEngine.getDownloadURL(params[0].getZaycevID());
			if (url == null)
				return null;
			else {
				params[0].setUrl(url);
				return params[0];
			}
		}

		@Override
		protected void onPostExecute(Song song) {
			if (song == null)
				Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
			else
				download(song.getUrl(), song.getArtist(), song.getTitle());
		}

	}

	@SuppressLint("NewApi")
	private void download(String url, String artist, String title) {
		try {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
					| DownloadManager.Request.NETWORK_MOBILE);
			request.setDestinationInExternalPublicDir(MUSIC_FOLDER, fixFilename(artist) + " - " + fixFilename(title)
					+ ".mp3");
			if (url.contains("pleer.com"))
				request.addRequestHeader("User-Agent", "FAKE_AGENT");
			// Above API 13 the notification stays through and after completion. From 11 to 13 it
			// shows only while running. Below 11, neither media scanning nor notification
			// visibility is requested.
			if (Build.VERSION.SDK_INT > 13) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			} else if (Build.VERSION.SDK_INT >= 11) {
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			}
			mDM.enqueue(request);
			Toast.makeText(
					mContext,
					mContext.getString(R.string.downloading) + " \"" + artist + " - " + title + "\""
							+ "\n" + mContext.getString(R.string.to) + " " + MUSIC_FOLDER, Toast.LENGTH_LONG)
					.show();
		} catch (IllegalStateException e) {
			// setDestinationInExternalPublicDir throws IllegalStateException when the external
			// storage directory cannot be found or created.
			Toast.makeText(mContext, mContext.getString(R.string.unmount_first), Toast.LENGTH_LONG).show();
		} catch (IllegalArgumentException e) {
			// The Request constructor throws IllegalArgumentException for a URI whose scheme is
			// not HTTP or HTTPS.
			Toast.makeText(mContext, "Broken link.\nPlease download another one.", Toast.LENGTH_LONG).show();
		}
	}

	private static String fixFilename(String filename) {
		// Removes / : * ? " < > | but not the backslash, so "AC/DC: Live?" becomes "ACDC Live".
		return filename.replaceAll("[\\/:*?\"<>|]", "");
	}

	public void cancelDownload(long id) {
		mDM.remove(id);
	}

	/**
	 * Opens a new scanner connection for each completed download, scans the Music folder as a
	 * whole and disconnects once the scan is done.
	 */
	private void downloadComplete(long lastDownload) {
		mediaScanner = new MediaScannerConnection(mContext, new MediaScannerConnection.MediaScannerConnectionClient() {

			@Override
			public void onScanCompleted(String path, Uri uri) {
				mediaScanner.disconnect();
			}

			@Override
			public void onMediaScannerConnected() {
				if (mediaScanner.isConnected())
					mediaScanner.scanFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MUSIC_FOLDER,
							"audio/mp3");
			}
		});
		mediaScanner.connect();
	}

	private class SearchTask extends AsyncTask<String, Integer, Integer> {
		private boolean			newSearch		= false;
		private ArrayList<Song>	mSongsTempArray;

		@Override
		protected void onPreExecute() {
			// Set before the background work starts, so MainActivity can refuse new submissions
			// while it is true. A listener must be set before search is called.
			mIsSearching = true;
			mSearchListener.searchStarted();
		}

		@Override
		protected Integer doInBackground(String... params) {
			if ("true".equals(params[1])) {// new search
				mPage = 1;
				newSearch = true;
			} else { // load more
				mPage++;
				newSearch = false;
			}
			mSongsTempArray = ZaycevSearchEngine.search(params[0], mPage);
			// A null or empty first result switches to the second engine for the same query and
			// page. Whatever that returns, null included, is passed on to the listener.
			if (mSongsTempArray == null || mSongsTempArray.size() == 0)
				mSongsTempArray = ProstoSearchEngine.search(params[0], mPage);
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			mSearchListener.searchCompleted(mSongsTempArray, newSearch);
			mIsSearching = false;
		}
	}
}
