/*
 * Checks Song's conversions between seconds and "m:ss" text, with 185 seconds as "3:05", and zero
 * for text that is not a number. It also checks that clone gives a separate, equal copy.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class SongTest {

	@Test
	public void secToMinMinToSecAndClone() {
		assertEquals("3:05", Song.secToMin(185));
		assertEquals("3:05", Song.secToMin("185"));
		assertEquals(185, Song.minToSec("3:05"));
		Song song = new Song();
		song.setTitle("Low Tide");
		song.setUrl("http://pleer.com/files/2001.mp3");
		song.setDurationSec(214);
		Song clone = song.clone();
		assertNotSame(song, clone);
		assertEquals(song, clone);
		assertEquals("Low Tide", clone.getTitle());
		assertEquals(214, clone.getDurationSec());
		// An equal but separate URL string keeps the songs equal, so the URL is compared by value.
		clone.setUrl(new String("http://pleer.com/files/2001.mp3"));
		assertEquals(song, clone);
	}

	@Test
	public void minToSecGivesZeroForANonNumber() {
		assertEquals(0, Song.minToSec("3:xx"));
	}
}
