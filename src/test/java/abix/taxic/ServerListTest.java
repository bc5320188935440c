/*
 * Tests the server list. Entries are stored in the "taxi" preferences as taxi_s<i>_name,
 * taxi_s<i>_url and so on, with a demo entry at index 0. Tapping a row opens webActivity with that
 * entry's server, login and password. Context item 3 deletes the row. The new button opens
 * formActivity for a result with the next index, and the list refuses new entries once five exist.
 */
package abix.taxic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("taxi", 0);

	/**
	 * Joins the text of every row, each followed by ';'; an empty list gives "".
	 */
	static String names(slistActivity a) {
		LinearLayout items = a.findViewById(R.id.items);
		String s = "";
		for (int i = 0; i < items.getChildCount(); i++) s += ((TextView) items.getChildAt(i)).getText() + ";";
		return s;
	}

	@Test
	public void listsDemoEntryOpensAndDeletesIt() {
		slistActivity a = Robolectric.setupActivity(slistActivity.class);
		assertEquals("Демо;", names(a));
		TextView demo = (TextView) ((LinearLayout) a.findViewById(R.id.items)).getChildAt(0);
		demo.performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(webActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("demo|demo", web.getStringExtra("taxi_login") + "|" + web.getStringExtra("taxi_password"));
		// The server extra is whatever URL is stored for entry 0.
		assertEquals(prefs.getString("taxi_s0_url", null), web.getStringExtra("taxi_server"));

		demo.performLongClick();
		// Menu item id 3 deletes the entry that was long-clicked.
		a.onContextItemSelected(new RoboMenuItem(3));
		assertEquals("", names(a));
		assertEquals("Запись 0 удалена", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullListRefusesNewEntry() {
		// Names at indexes 0 to 4 fill all five slots.
		for (int i = 0; i < 5; i++) prefs.edit().putString("taxi_s" + i + "_name", "Сервер " + i).commit();
		slistActivity a = Robolectric.setupActivity(slistActivity.class);
		a.findViewById(R.id.newdev).performClick();
		assertEquals("Создано максимальное количество приборов.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void formSavesNewEntryAndListShowsIt() {
		slistActivity a = Robolectric.setupActivity(slistActivity.class);
		a.findViewById(R.id.newdev).performClick();
		ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
		// With only the demo at index 0, the new entry gets index 1.
		assertEquals(1, open.intent.getIntExtra("taxi_serverIndex", -1));

		formActivity f = Robolectric.buildActivity(formActivity.class, open.intent).setup().get();
		SettingsTest.type(f, R.id.name, "Город");
		SettingsTest.type(f, R.id.url, "127.0.0.1:3410");
		SettingsTest.type(f, R.id.login, "9001234567");
		SettingsTest.type(f, R.id.password, "77");
		SettingsTest.click(f, "Сохранить");
		assertEquals("Информация сохранена", ShadowToast.getTextOfLatestToast());
		assertTrue(f.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());

		// Returning the form's result makes the list reload, so the new row appears after the
		// demo.
		shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(f).getResultIntent());
		assertEquals("Демо;Город;", names(a));
		assertEquals("127.0.0.1:3410", prefs.getString("taxi_s1_url", ""));
	}
}
