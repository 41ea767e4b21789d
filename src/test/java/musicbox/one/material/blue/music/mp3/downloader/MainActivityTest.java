/*
 * Drives MainActivity through a Device: launch state, searching, paging, the hiding toolbar, back,
 * lifecycle and error toasts. Searches go to the music services over the network, so the tests
 * wait on the loading progress before reading rows. Two tests reroute connections with a
 * ProxySelector and always restore it. One test reaches a private static token by reflection.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchShowsToolbarAndExpandedSearchOverAnEmptyListAndHidesAdAndPanel() {
		Device device = new Device();
		Toolbar toolbar = device.view(R.id.toolbar);
		assertEquals(toolbar, device.view(R.id.toolbar_container).findViewById(R.id.toolbar));
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		MenuItem search = toolbar.getMenu().findItem(R.id.search);
		assertTrue(MenuItemCompat.isActionViewExpanded(search));
		assertEquals("Artist or song", ((SearchView) MenuItemCompat.getActionView(search)).getQueryHint());
		assertEquals(0, ((RecyclerView) device.view(R.id.recyclerview)).getAdapter().getItemCount());
		assertEquals(View.GONE, device.view(R.id.adView).getVisibility());
		assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN,
				((SlidingUpPanelLayout) device.view(R.id.sliding_layout)).getPanelState());
		// The Device's launch is counted once in the rating preferences.
		assertEquals(1, device.app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		Picasso picasso = MainActivity.getPicassoInstance();
		// The Picasso instance survives recreating the activity, so it is held outside any single
		// activity.
		device.activity.recreate();
		assertSame(picasso, MainActivity.getPicassoInstance());
	}

	@Test
	public void searchShowsProgressThenRowsAndTheQueryUpperCasedAsTitle() {
		Device device = new Device();
		device.submit("northern lights");
		// The progress shows right after submitting, before the search ends.
		assertEquals(View.VISIBLE, device.view(R.id.loading_progress).getVisibility());
		device.waitForSearch();
		assertEquals("NORTHERN LIGHTS", device.main().getSupportActionBar().getTitle());
		assertEquals("Northern Lights | Silver Road | 3:45 | 5.15 Mb | 320 kbps", device.rows().get(0));
		assertEquals("Northern Lights | Cold Harbour | 10:07 | 4.28 Mb | 320 kbps", device.rows().get(1));
	}

	@Test
	public void secondServiceAnswersWhenTheFirstHasNothing() {
		Device device = new Device();
		device.search("harbor");
		assertEquals(Arrays.asList("Harbor Lights | Low Tide | 3:34 | 8.16 Mb | 320 kbps",
				"Harbor Lights | Fog Signal | 3:12 | 7.32 Mb | 320 kbps",
				"Harbor Lights | Salt Wind | 4:07 | 5.65 Mb | 192 kbps"), device.rows());
	}

	@Test
	public void bindingTheLastRowAppendsTheNextPage() {
		Device device = new Device();
		device.search("northern lights");
		RecyclerView list = device.view(R.id.recyclerview);
		// Waits until the adapter holds seven songs. Scrolling to position 6 binds the last row,
		// which appends the next page, so the last row on screen then comes from it.
		device.waitFor(() -> list.getAdapter().getItemCount() == 7);
		list.scrollToPosition(6);
		device.idle();
		List<String> rows = device.rows();
		assertEquals("Northern Lights | Last Lantern | 5:12 | 7.14 Mb | 192 kbps", rows.get(rows.size() - 1));
	}

	@Test
	public void toolbarHidesAsTheListScrollsDownAndComesBackAsItScrollsUp() {
		Device device = new Device();
		device.search("northern lights");
		RecyclerView list = device.view(R.id.recyclerview);
		View container = device.view(R.id.toolbar_container);
		// The container moves by minus the scroll. Scrolling 30 gives -30. Another 200 would reach
		// -230, but the translation is clamped to minus the toolbar's height. Scrolling back 230
		// lands at or above 0 and is clamped to 0.
		list.scrollBy(0, 30);
		assertEquals(-30, container.getTranslationY(), 0);
		list.scrollBy(0, 200);
		assertEquals(-device.view(R.id.toolbar).getHeight(), container.getTranslationY(), 0);
		list.scrollBy(0, -230);
		assertEquals(0, container.getTranslationY(), 0);
	}

	@Test
	public void backWithNoInterstitialLoadedGoesBack() {
		Device device = new Device();
		// A full back press, both down and up. With no interstitial loaded, the activity finishes.
		device.main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(device.main().isFinishing());
	}

	@Test
	public void pauseUnbindsAndStopsListeningResumeRedoesBothDestroyReleasesPlayback() {
		Device device = new Device();
		device.search("harbor");
		((RecyclerView) device.view(R.id.recyclerview)).getChildAt(0).performClick();
		device.view(R.id.panel_play_button).performClick();
		device.idle();
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		String music = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_MUSIC;

		// Paused, the activity keeps no binding. A completion broadcast then starts no scan, so
		// its receiver is off too.
		device.activity.pause();
		assertEquals(0, shadowOf(device.app).getBoundServiceConnections().size());
		Device.scanned.clear();
		device.app.sendBroadcast(complete);
		device.idle();
		assertTrue(Device.scanned.isEmpty());

		// Resuming binds again and listens again, and the same broadcast now leads to a scan of
		// the Music folder.
		device.activity.resume();
		assertEquals(1, shadowOf(device.app).getBoundServiceConnections().size());
		device.app.sendBroadcast(complete);
		device.waitFor(() -> Device.scanned.contains(music));

		assertTrue(device.player.get().isPlayerExist());
		// Destroying the activity releases the service's player.
		device.activity.pause().stop().destroy();
		device.idle();
		assertTrue(!device.player.get().isPlayerExist());
	}

	@Test
	public void emptyQueryAndQueryWhileSearchingAreIgnored() {
		Device device = new Device();
		// An empty query does not start a search.
		device.submit("");
		assertEquals(View.GONE, device.view(R.id.loading_progress).getVisibility());
		device.submit("harbor");
		// Submitted while the "harbor" search runs, so it is ignored. The title stays HARBOR, with
		// its three rows.
		device.submit("velvet");
		device.waitForSearch();
		assertEquals("HARBOR", device.main().getSupportActionBar().getTitle());
		assertEquals(3, device.rows().size());
	}

	@Test
	public void noRowsToastNoResultsAndAFailedCallToastsNetworkError() {
		Device device = new Device();
		device.search("no such song anywhere");
		assertEquals("No results", ShadowToast.getTextOfLatestToast());
		ProxySelector online = ProxySelector.getDefault();
		// Routes every connection through a proxy that cannot be resolved, so the service calls
		// fail. The finally block restores the old selector so that later tests can connect.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Arrays.asList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("offline.invalid", 8080)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			device.search("harbor");
		} finally {
			ProxySelector.setDefault(online);
		}
		assertEquals("Network error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rejectedTokenIsRenewedAndTheSearchRepeatedOnce() throws Exception {
		Device device = new Device();
		// mToken is static, hence the null receiver. It is set to a value the service refuses, and
		// the search renews it and tries once more.
		Field token = Device.field(ZaycevSearchEngine.class, "mToken");
		token.set(null, "expired");
		device.search("silver road");
		assertEquals("Northern Lights | Silver Road | 3:45 | 5.15 Mb | 320 kbps", device.rows().get(0));
		assertNotEquals("expired", token.get(null));
		// The zaycev search keeps refusing a one-letter query, so the pleer search answers.
		device.search("o");
		assertEquals("Harbor Lights | Low Tide | 3:34 | 8.16 Mb | 320 kbps", device.rows().get(0));
	}
}
