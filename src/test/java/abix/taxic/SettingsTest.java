/*
 * Tests the connection settings screen (prefActivity) and the password screen (passActivity). It
 * also holds the type, text and click helpers that the other screen tests use. Each failed check
 * shows a toast and saves nothing. A successful save writes the preferences and finishes the
 * screen.
 */
package abix.taxic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("taxi", 0);

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	// Clicks the button labelled with the text, as its layout wires it
	static void click(Activity a, String label) {
		ArrayList<View> found = new ArrayList<>();
		// Matches views whose text contains the label, ignoring case, and clicks the first one.
		// With no match, get(0) throws.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void connectionSettingsCheckPhoneAndName() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM number +79001234567 gives a default login of its last ten digits, 9001234567.
		shadowOf(tm).setLine1Number("+79001234567");
		prefActivity a = Robolectric.setupActivity(prefActivity.class);
		assertEquals("server.example:3410", text(a, R.id.taxi_host));
		assertEquals("9001234567", text(a, R.id.taxi_login));

		type(a, R.id.taxi_host, "127.0.0.1:3410");
		// Nine digits are rejected.
		type(a, R.id.taxi_login, "900123456");
		type(a, R.id.taxi_name, "Иван");
		click(a, "Сохранить");
		assertEquals("Номер телефона должен содержать 10 цифр!", ShadowToast.getTextOfLatestToast());
		// Surrounding spaces are accepted and trimmed, as the saved value below shows.
		type(a, R.id.taxi_login, " 9001234567 ");
		// A one-letter name is rejected.
		type(a, R.id.taxi_name, "И");
		click(a, "Сохранить");
		assertEquals("Имя должно быть минимум 2 символа и состоять из букв!", ShadowToast.getTextOfLatestToast());
		// Nothing is saved while any check fails.
		assertFalse(prefs.contains("taxi_login"));
		type(a, R.id.taxi_name, "Иван");
		click(a, "Сохранить");
		assertEquals("127.0.0.1:3410|9001234567|Иван", prefs.getString("taxi_host", "") + "|"
				+ prefs.getString("taxi_login", "") + "|" + prefs.getString("taxi_name", ""));
		assertTrue(a.isFinishing());
	}

	@Test
	public void passwordChangeNeedsConfirmation() {
		prefs.edit().putString("password", "77").commit();
		passActivity a = Robolectric.setupActivity(passActivity.class);
		// The screen fills pass1 with the stored password.
		assertEquals("77", text(a, R.id.pass1));
		type(a, R.id.pass1, "55");
		click(a, "Сохранить");
		// pass2 is still empty, so the new password is not confirmed.
		assertEquals("Пароль подтвержден неверно!", ShadowToast.getTextOfLatestToast());
		assertEquals("77", prefs.getString("password", ""));
		type(a, R.id.pass2, "55");
		((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);
		click(a, "Сохранить");
		assertEquals("55", prefs.getString("password", ""));
		assertEquals(1, prefs.getInt("nopass", 0));
		assertTrue(a.isFinishing());
	}
}
