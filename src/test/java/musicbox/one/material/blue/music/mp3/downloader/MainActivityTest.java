package musicbox.one.material.blue.music.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(1, device.app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
	}
}
