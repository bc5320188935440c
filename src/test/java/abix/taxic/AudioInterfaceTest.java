/*
 * Robolectric tests for the AudioInterface that webActivity registers on its WebView under the
 * name "AndAud". The first test drives one MediaPlayer through loading, play, pause, stop, volume,
 * mute and a toast alert. The second checks that a missing file leaves the status at 0 and the
 * error text readable.
 */
package abix.taxic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioInterfaceTest {
	@Test
	public void playsPausesStopsAndMutes() {
		webActivity a = Robolectric.setupActivity(webActivity.class);
		AudioInterface au = (AudioInterface) shadowOf(a.cfg.wv).getJavascriptInterface("AndAud");
		Uri ring = Uri.parse("file:///sdcard/taxi/ring.mp3");
		// Gives the shadow player a 5000 ms duration and no preparation delay for this URI, so
		// load can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, ring), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer player = shadowOf(au.mp);
		// ASSERT makes the shadow throw on any call made in a wrong player state, so the sequence
		// below also checks the order of player calls.
		player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

		assertEquals("ok", au.load(ring.toString(), true));
		// A second setDataSource outside the idle state would throw under ASSERT, so this passes
		// only if load returns the player to a state that takes a new source.
		assertEquals("ok", au.load(ring.toString(), true));
		assertEquals(1, au.getStat());
		au.play();
		assertEquals(3, au.getStat());
		assertEquals(true, player.isReallyPlaying());
		au.pause();
		assertEquals(2, au.getStat());
		au.play();
		player.setCurrentPosition(1200);
		au.stop();
		// The stop result is checked only after the main looper runs, so part of stopping is
		// posted there.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, au.getStat());
		assertEquals(0, player.getCurrentPositionRaw());

		au.setVolume(0.3f, 0.4f);
		au.setMute(true);
		// Mute sets the volume to 0 but keeps 0.3/0.4, which unmuting restores.
		assertEquals(0f, player.getLeftVolume(), 0);
		au.setMute(false);
		assertEquals(0.3f, player.getLeftVolume(), 0);
		assertEquals(0.4f, player.getRightVolume(), 0);

		au.alert("Машина подана");
		assertEquals("Машина подана", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void badSourceLeavesNothingLoaded() {
		webActivity a = Robolectric.setupActivity(webActivity.class);
		AudioInterface au = (AudioInterface) shadowOf(a.cfg.wv).getJavascriptInterface("AndAud");
		String err = au.load("file:///sdcard/taxi/none.mp3", false);
		assertNotEquals("ok", err);
		assertEquals(err, au.getErr());
		// Status 0 means nothing is loaded, compared with 1 loaded, 2 paused and 3 playing above.
		assertEquals(0, au.getStat());
	}
}
