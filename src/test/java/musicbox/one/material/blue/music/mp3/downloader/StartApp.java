package musicbox.one.material.blue.music.mp3.downloader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here: mvn -B test -Dtest=StartApp [-Dquery=...].
 * With a query, it is submitted as a user would, and the title and each row on screen (or the
 * toast) are printed. A screenshot of the window goes to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Device device = new Device();
		String query = System.getProperty("query");
		if (query != null && !query.isEmpty()) {
			device.search(query);
			System.out.println("Title: " + device.main().getSupportActionBar().getTitle());
			for (String row : device.rows())
				System.out.println("Row: " + row);
			if (ShadowToast.getTextOfLatestToast() != null)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		View window = device.main().getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
