package musicbox.one.material.blue.music.mp3.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part of running the app under Robolectric, shared by the start and the tests: the
 * LiveStreamPlayer service built and bound, each started intent delivered to it, every stream
 * playable, MainActivity launched through its lifecycle. It waits for the music services first.
 */
public class Device {
	/** How long every stream plays. */
	public static final int						TRACK_MS	= 200000;

	public final Application					app			= RuntimeEnvironment.getApplication();
	public final ServiceController<LiveStreamPlayer>	player;
	public final ActivityController<MainActivity>	activity;
	/** The stream player that the service made last. */
	public MediaPlayer							media;
	/** Each path that the media scanner was asked to scan. */
	public static final List<String>			scanned		= new CopyOnWriteArrayList<>();
	private int									startId;

	public Device() {
		waitForServices();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> media = player);
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		player = Robolectric.buildService(LiveStreamPlayer.class).create();
		Intent bind = new Intent(app, LiveStreamPlayer.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, LiveStreamPlayer.class), player.get().onBind(bind));
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
	}

	public MainActivity main() {
		return activity.get();
	}

	public <T extends View> T view(int id) {
		return (T) main().findViewById(id);
	}

	/** Runs what is due on the main thread and hands each started intent to the service. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			player.withIntent(started).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Lets the device's clock follow real time until done holds, while background work (searches,
	 * lookups, images) runs.
	 */
	public void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		idle();
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			idle();
		}
	}

	/** Lets time pass frame by frame, drawing the window each frame as a screen would. */
	public void pass(Duration time) {
		View window = main().getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		for (long ms = 0; ms < time.toMillis(); ms += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			window.draw(canvas);
		}
		idle();
	}

	/** Opens the search field, types the query and submits it, then waits for the search to end. */
	public void search(String query) {
		submit(query);
		waitForSearch();
	}

	/** Searches, taps the first row and lets the player panel slide in. */
	public void pick(String query) {
		search(query);
		((RecyclerView) view(R.id.recyclerview)).getChildAt(0).performClick();
		pass(Duration.ofSeconds(1));
	}

	public void submit(String query) {
		MenuItem item = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.search);
		MenuItemCompat.expandActionView(item);
		((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
	}

	public void waitForSearch() {
		View progress = view(R.id.loading_progress);
		waitFor(() -> progress.getVisibility() == View.GONE);
	}

	/** Each row on screen as "artist | title | duration | size | bitrate". */
	public List<String> rows() {
		RecyclerView list = view(R.id.recyclerview);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(text(row, R.id.artist_title) + " | " + text(row, R.id.track_title) + " | "
					+ text(row, R.id.track_duration) + " | " + text(row, R.id.track_size) + " | "
					+ text(row, R.id.track_bitrate));
		}
		return rows;
	}

	/** A private field of the app's code, made readable and writable. */
	public static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void waitForServices() {
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("pleer.com", 80)) {
				return;
			} catch (Exception e) {
				sleep(100);
			}
		}
		throw new AssertionError("the music services do not answer");
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The device's media provider, as far as the media scanner uses it. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			return new Bundle();
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
