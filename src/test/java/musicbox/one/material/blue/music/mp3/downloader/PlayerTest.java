/*
 * Plays songs through the app on a Device: covers, the sliding panel, buffering, pause and resume,
 * seeking, stopping, and the end of a track. Native graphics mode lets the tests read real pixel
 * colours from decoded covers. One test holds the stream-URL lookups inside a ProxySelector, using
 * latches, to force an answer to arrive late.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest {
	/**
	 * The centre colour of the placeholder shown when a song has no cover.
	 */
	private static final int	NO_COVER	= 0xFF9E9E9E;

	@Test
	public void rowsLoadCoversFromTheArtServiceAndASongItLacksKeepsThePlaceholder() throws Exception {
		Device device = new Device();
		device.search("northern lights");
		// Waits until the first row's cover centre matches the art colour within near's tolerance.
		device.waitFor(() -> near(0xFF3366CC, colour(cover(device, 0))));
		// The activity's static song list. The third song is the one the art service lacks.
		Song paperMoon = ((List<Song>) Device.field(MainActivity.class, "mSongsArray").get(null)).get(2);
		// The cover lookup runs in the background. "not_supported" marks a song without art, and
		// its row keeps the placeholder.
		device.waitFor(() -> paperMoon.getCoverURL() != null);
		assertEquals("not_supported", paperMoon.getCoverURL());
		assertEquals(NO_COVER, colour(cover(device, 2)));
	}

	@Test
	public void tappingARowShowsTheCollapsedPanelWithTitleArtistAndCover() {
		Device device = new Device();
		device.search("harbor");
		row(device, 0).performClick();
		// Draws one second of frames so that the panel's slide can run.
		device.pass(Duration.ofSeconds(1));
		assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED,
				((SlidingUpPanelLayout) device.view(R.id.sliding_layout)).getPanelState());
		assertEquals("Low Tide", ((TextView) device.view(R.id.panel_track_title)).getText().toString());
		assertEquals("Harbor Lights", ((TextView) device.view(R.id.panel_artist_title)).getText().toString());
		device.waitFor(() -> near(0xFF336699, colour(device.view(R.id.panel_album_cover))));
	}

	@Test
	public void playBuffersThenStreamsWithNotificationAndMovingSeekBar() {
		Device device = playing("harbor");
		assertEquals("Buffering…", ShadowToast.getTextOfLatestToast());
		// The stream is the pleer file URL of the first "harbor" row.
		assertEquals(DataSource.toDataSource("http://pleer.com/files/2001.mp3"), shadowOf(device.media).getDataSource());
		assertTrue(device.media.isPlaying());
		assertEquals("Harbor Lights",
				shadowOf(device.player.get()).getLastForegroundNotification().extras.getString("android.title"));
		assertBackground(R.drawable.ic_action_pause, device.view(R.id.panel_play_button));
		SeekBar seekBar = device.view(R.id.seekBar);
		assertTrue(seekBar.isEnabled());
		// Advances the clock eleven seconds so the seek-bar updates run. Progress is a percentage,
		// 5 here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(5, seekBar.getProgress());
	}

	@Test
	public void aZaycevSongGetsItsStreamUrlBeforePlayingAndALateUrlForTheSongBeforeIsDropped() throws Exception {
		CountDownLatch first = new CountDownLatch(1);
		CountDownLatch second = new CountDownLatch(1);
		CountDownLatch secondAsked = new CountDownLatch(1);
		ProxySelector direct = ProxySelector.getDefault();
		// select runs on the thread that is connecting, so it can hold the lookup for id 1001
		// until first opens. For 1002 it first signals secondAsked and then holds until second
		// opens.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (uri.toString().contains("download?id=1001"))
					await(first);
				if (uri.toString().contains("download?id=1002")) {
					secondAsked.countDown();
					await(second);
				}
				return direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {}
		});
		try {
			Device device = new Device();
			device.pick("northern lights");
			// Asks to play song 1001, whose lookup is held. The test then switches to the second
			// row and plays song 1002.
			device.view(R.id.player_play_button).performClick();
			row(device, 1).performClick();
			device.idle();
			device.view(R.id.player_play_button).performClick();
			// Lets 1001's answer arrive after 1002 was asked for. One second later nothing may be
			// playing, so the late answer was dropped.
			first.countDown();
			await(secondAsked);
			device.pass(Duration.ofSeconds(1));
			assertTrue(device.media == null || !device.media.isPlaying());
			// Once 1002's answer arrives, its URL is what plays.
			second.countDown();
			device.waitFor(() -> device.media != null && device.media.isPlaying());
			assertEquals(DataSource.toDataSource("https://zaycev.net/files/1002.mp3"), shadowOf(device.media).getDataSource());
		} finally {
			// Opens both latches so no connection thread stays blocked, and restores the selector.
			first.countDown();
			second.countDown();
			ProxySelector.setDefault(direct);
		}
	}

	@Test
	public void theSameButtonsPauseAndResume() {
		Device device = playing("harbor");
		// The player's play button pauses and the panel's play button resumes. Each one swaps the
		// icon.
		device.view(R.id.player_play_button).performClick();
		device.idle();
		assertFalse(device.media.isPlaying());
		assertBackground(R.drawable.ic_play, device.view(R.id.player_play_button));
		device.view(R.id.panel_play_button).performClick();
		device.idle();
		assertTrue(device.media.isPlaying());
		assertBackground(R.drawable.ic_pause, device.view(R.id.player_play_button));
	}

	@Test
	public void movingTheSeekBarSeeksTheStream() {
		Device device = playing("harbor");
		SeekBar seekBar = device.view(R.id.seekBar);
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		device.idle();
		// The position is 214000 × progress / 100, so seeking uses the song's listed 214 seconds
		// (3:34), not the stream's TRACK_MS.
		assertEquals(214000 * seekBar.getProgress() / 100, device.media.getCurrentPosition());
	}

	@Test
	public void stopReleasesThePlayerAndHidesThePanel() {
		Device device = playing("harbor");
		device.view(R.id.player_stop_button).performClick();
		device.pass(Duration.ofSeconds(1));
		assertFalse(device.player.get().isPlayerExist());
		assertTrue(shadowOf(device.player.get()).isForegroundStopped());
		assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN,
				((SlidingUpPanelLayout) device.view(R.id.sliding_layout)).getPanelState());
	}

	@Test
	public void trackEndResetsTheControlsAndReleases() {
		Device device = playing("harbor");
		// Moving the clock forward by the stream's full length lets playback complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Device.TRACK_MS));
		device.idle();
		SeekBar seekBar = device.view(R.id.seekBar);
		assertEquals(0, seekBar.getProgress());
		assertFalse(seekBar.isEnabled());
		assertBackground(R.drawable.ic_action_play, device.view(R.id.panel_play_button));
		assertFalse(device.player.get().isPlayerExist());
	}

	private static Device playing(String query) {
		Device device = new Device();
		device.pick(query);
		device.view(R.id.panel_play_button).performClick();
		device.idle();
		return device;
	}

	private static void await(CountDownLatch latch) {
		try {
			// Returns after 30 seconds even if the latch is still closed.
			latch.await(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static View row(Device device, int index) {
		return ((RecyclerView) device.view(R.id.recyclerview)).getChildAt(index);
	}

	private static ImageView cover(Device device, int index) {
		return (ImageView) row(device, index).findViewById(R.id.album_cover);
	}

	private static void assertBackground(int drawable, View button) {
		assertEquals(drawable, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	private static int colour(ImageView view) {
		// Takes the colour of the centre pixel of the shown bitmap.
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Covers decode as RGB_565, so each channel may be a few steps off. */
	private static boolean near(int expected, int actual) {
		// Each channel may differ by at most 7, so an expected 0x33 accepts 0x2C through 0x3A.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 8
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
	}
}
