/*
 * Hosts the search screen: a toolbar with an expandable search field, a single-column RecyclerView
 * of songs, a progress bar, and banner and interstitial ads. Submitting a query asks
 * DownloadService for a new search. The service then calls back searchStarted and searchCompleted,
 * which either replace the list and scroll to the top or append a further page. The download
 * receiver registration and the binding to LiveStreamPlayer follow the resume and pause cycle.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends ActionBarActivity implements SearchListener {
	private MenuItem							searchItem;
	/**
	 * Built in the first onCreate and kept for later instances, so getPicassoInstance returns null
	 * before the first one. Bitmaps decode as RGB_565, 2 bytes per pixel instead of 4.
	 */
	private static Picasso						mPicasso;
	private SmoothProgressBar					mSmoothProgressBar;
	private SongAdapter							mAdapter;
	private DownloadService						mDownloadService;
	private GridLayoutManager					mLayoutManager;
	private RecyclerView						mRecyclerView;
	/**
	 * Static, like mLastQuery, so the last results outlive a recreated activity. It gets a copy of
	 * each new result list, and later pages are appended to it.
	 */
	private static ArrayList<Song>				mSongsArray	= new ArrayList<Song>();
	private InterstitialAd						interstitial;
	private PlayerServiceConnection				mConnection	= new PlayerServiceConnection();
	private SearchView							mSearchView;
	private static String						mLastQuery;

	private AdView								adView;

	public static Picasso getPicassoInstance() {
		return mPicasso;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (mPicasso == null)
			mPicasso = new Picasso.Builder(this).defaultBitmapConfig(Bitmap.Config.RGB_565).build();

		View toolbarContainer = findViewById(R.id.toolbar_container);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setLogo(R.drawable.actionbar_space_between_icon_and_title);
		setSupportActionBar(toolbar);

		mDownloadService = new DownloadService(this);
		mDownloadService.setSearchListener(this);

		AppRater.app_launched(this);

		Player.initialize(this, mConnection, mDownloadService);

		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		// A span count of 1 makes the grid a plain single-column list.
		mLayoutManager = new GridLayoutManager(this, 1);
		mAdapter = new SongAdapter(mLayoutManager, mDownloadService);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setAdapter(mAdapter);

		mSmoothProgressBar = (SmoothProgressBar) findViewById(R.id.loading_progress);
		mRecyclerView.setOnScrollListener(new ToolbarHidingOnScrollListener(toolbarContainer, toolbar, toolbar, null));

		// Look up the AdView as a resource and load a request.
		adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// The banner is made visible only once an ad has loaded and is hidden when loading fails.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				adView.setVisibility(View.GONE);
			}
		});

		// The interstitial reuses the banner's request, and displayInterstitial shows it only
		// after loading has finished.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("YOUR_AD_UNIT_ID");

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);
	}

	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key shows a loaded interstitial and still falls through to the default handling
		// below.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			displayInterstitial();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		mDownloadService.onPause();
		doUnbindService();
	}

	@Override
	public void onResume() {
		super.onResume();
		mDownloadService.onResume();
		doBindService();
	}

	@Override
	public void onDestroy() {
		Player.getInstance().playerRelease();
		super.onDestroy();
	}

	private void doBindService() {
		bindService(new Intent(this, LiveStreamPlayer.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		// Unbinds only while the connection reports a bound service, because unbindService on an
		// unbound connection throws IllegalArgumentException.
		if (mConnection.isServiceConnected())
			unbindService(mConnection);
	}

	public static String getLastQuery() {
		return mLastQuery;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_menu, menu);

		searchItem = menu.findItem(R.id.search);
		mSearchView = (SearchView) searchItem.getActionView();

		mSearchView.setQueryHint(getString(R.string.search_hint));

		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Ignores empty queries and submissions made while a search is still running, so
				// only one search task at a time changes the shared page counter.
				if (!mDownloadService.isSearching() && !query.equals("")) {
					mDownloadService.search(query, true);
					mLastQuery = query;
					MenuItemCompat.collapseActionView(searchItem);
					// Locale.US makes the upper-casing the same on every device whatever the
					// user's locale.
					getSupportActionBar().setTitle(query.toUpperCase(Locale.US));
				}
				// Returning true consumes the submit, so the SearchView takes no default action of
				// its own.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		final Runnable setQuery = new Runnable() {
			@Override
			public void run() {
				mSearchView.setQuery(mLastQuery, false);
			}
		};

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				// Refills the field with the last submitted query 10 ms after expansion rather
				// than inside this callback. Before any search, mLastQuery is null.
				mSearchView.postDelayed(setQuery, 10);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true; // Return true to collapse action view
			}
		});

		// The search field starts expanded each time the menu is created.
		MenuItemCompat.expandActionView(searchItem);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return id == R.id.action_settings ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void searchStarted() {
		mSmoothProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void searchCompleted(ArrayList<Song> tempArray, boolean newSearch) {
		mSmoothProgressBar.setVisibility(View.GONE);
		// A null list is shown as a network error. An empty one gets a toast only for a new
		// search, so running out of pages on load-more stays silent.
		if (tempArray == null)
			Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
		else if (tempArray.size() == 0) {
			if (newSearch)
				Toast.makeText(this, getString(R.string.no_results), Toast.LENGTH_LONG).show();
		} else {
			if (newSearch) {
				// The static list gets a clone while the adapter gets tempArray itself, so later
				// appends to mSongsArray leave tempArray unchanged.
				mSongsArray = (ArrayList<Song>) tempArray.clone();
				mAdapter.setData(tempArray);
				mAdapter.notifyDataSetChanged();
				mRecyclerView.smoothScrollToPosition(0);
			} else {
				mSongsArray.addAll(tempArray);
				mAdapter.addData(tempArray);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
