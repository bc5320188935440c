/*
 * Tests the password screen. On first run, with no password stored, the password must be typed
 * twice and then settings open. Later runs show one field, check it, then open webActivity and
 * finish. With nopass 1 the entry fields are hidden and webActivity opens after 2 s. Start-up also
 * stores a GCM registration id with the app version.
 */
package abix.taxic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("taxi", 0);

	/**
	 * Fills both password fields and presses enter.
	 */
	void enter(MainActivity a, String pass1, String pass2) {
		((EditText) a.findViewById(R.id.pass1)).setText(pass1);
		((EditText) a.findViewById(R.id.pass2)).setText(pass2);
		a.findViewById(R.id.enter).performClick();
	}

	/**
	 * Fails with a NullPointerException if no activity was started.
	 */
	String next(MainActivity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunSavesConfirmedPasswordAndOpensSettings() {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		enter(a, "77", "78");
		assertEquals("Пароль подтвержден неверно!", ShadowToast.getTextOfLatestToast());
		// A mismatched confirmation stores nothing.
		assertEquals("", prefs.getString("password", ""));
		enter(a, "77", "77");
		assertEquals("77", prefs.getString("password", ""));
		assertEquals(prefActivity.class.getName(), next(a));
	}

	@Test
	public void laterRunChecksPasswordThenOpensWebScreen() {
		prefs.edit().putString("password", "77").putString("taxi_login", "9001234567")
				.putString("taxi_host", "127.0.0.1:3410").commit();
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// Once a password is stored, the confirmation field is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.pass2).getVisibility());
		enter(a, "7", "");
		assertEquals("Не верный пароль", ShadowToast.getTextOfLatestToast());
		// A wrong password starts no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
		enter(a, "77", "");
		assertEquals(webActivity.class.getName(), next(a));
		assertTrue(a.isFinishing());
	}

	@Test
	public void noPasswordGoesOnAfterTwoSeconds() {
		prefs.edit().putString("password", "77").putInt("nopass", 1).putString("taxi_login", "9001234567")
				.putString("taxi_host", "127.0.0.1:3410").commit();
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		assertEquals(View.GONE, a.findViewById(R.id.pass1).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.enter).getVisibility());
		// Nothing has started yet; the move to webActivity waits for the 2 s delay.
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(webActivity.class.getName(), next(a));
	}

	@Test
	public void registersGcmIdWithAppVersion() throws Exception {
		Robolectric.setupActivity(MainActivity.class);
		// Registration runs off the main thread, so the id is polled for up to 100 × 50 ms = 5 s.
		for (int i = 0; i < 100 && prefs.getString(MainActivity.PROPERTY_REG_ID, "").isEmpty(); i++) Thread.sleep(50);
		assertTrue(!prefs.getString(MainActivity.PROPERTY_REG_ID, "").isEmpty());
		assertEquals(1, prefs.getInt("appVersion", 0));
	}
}
