/*
 * Robolectric tests of webActivity, which shares the "taxi" preferences file with these tests, so
 * they can seed values before create and read what the activity and its storage bridge wrote. The
 * tests drive a full lifecycle: the activity loads a bundled page into the WebView kept in its cfg
 * and attaches Config's three JavaScript bridges. It routes back presses to the page and menu
 * items to other activities, and keeps that WebView across recreate. On destroy it resets the
 * seeded preferences. The last test checks that text sent to the page arrives intact after
 * JavaScript and JSON escaping.
 */
package abix.taxic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("taxi", 0);

	@Test
	public void holdsPageWithBridgesAndMenu() {
		// The values are seeded so that the reset to -1 and "" checked after destroy differs from
		// both the seeded values and the defaults the getters fall back on.
		prefs.edit().putInt("to_open", 1).putString("msg", "Машина подана").commit();
		ActivityController<webActivity> c = Robolectric.buildActivity(webActivity.class).create();
		webActivity a = c.get();
		WebView wv = a.cfg.wv;
		ShadowWebView web = shadowOf(wv);
		// This is checked right after create and before start, so the page must be loaded during
		// onCreate.
		assertEquals("file:///android_asset/c.htm", web.getLastLoadedUrl());
		c.start().resume().visible();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertSame(wv, ((android.view.ViewGroup) a.findViewById(R.id.webLayout)).getChildAt(0));
		// assertSame requires the static objects held by Config themselves, so the page and the
		// app share one bridge instance.
		assertSame(Config.au, web.getJavascriptInterface("AndAud"));
		assertSame(Config.st, web.getJavascriptInterface("AndStorage"));
		assertSame(Config.ws, web.getJavascriptInterface("WS"));

		a.onBackPressed();
		assertEquals("javascript:backPressed()", web.getLastLoadedUrl());
		shadowOf(a).clickMenuItem(4);
		assertEquals(passActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(5);
		assertEquals(prefActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		c.recreate();
		// The recreated activity must hold the very same WebView object, not a new one.
		assertSame(wv, c.get().cfg.wv);
		c.destroy();
		assertEquals(-1, prefs.getInt("to_open", 0));
		assertEquals("", prefs.getString("msg", null));
	}

	@Test
	public void storageKeepsItemsInPrefs() {
		webActivity a = Robolectric.setupActivity(webActivity.class);
		StorageInterface st = (StorageInterface) shadowOf(a.cfg.wv).getJavascriptInterface("AndStorage");
		st.setItem("p0", "1;Ленина;5;2;12");
		// The item is stored under its name prefixed with "taxi_st_".
		assertEquals("1;Ленина;5;2;12", prefs.getString("taxi_st_p0", ""));
		assertEquals("1;Ленина;5;2;12", st.getItem("p0"));
		// An item that was never set reads as an empty string.
		assertEquals("", st.getItem("p1"));
	}

	// The string that the script's first quoted argument hands the page, read as JavaScript reads it
	static String jsArg(String url) throws JSONException {
		// A raw line break inside a quoted JavaScript literal is a syntax error, so newlines must
		// arrive escaped.
		assertFalse(url, url.contains("\n"));
		// JSONTokener reads a single-quoted literal with backslash escapes much as JavaScript
		// does, stopping at its closing quote.
		return (String) new JSONTokener(url.substring(url.indexOf('\''))).nextValue();
	}

	@Test
	public void toJsEscapesJson() throws JSONException {
		webActivity a = Robolectric.setupActivity(webActivity.class);
		// The apostrophe, double quotes, backslash and newline would each break either the
		// single-quoted script literal or the JSON inside it if not escaped.
		a.toJS("msg", "It's \"5\" \\ ok\nnext", 3);
		JSONObject cmd = new JSONObject(jsArg(shadowOf(a.cfg.wv).getLastLoadedUrl()));
		assertEquals("msg|It's \"5\" \\ ok\nnext|3", cmd.getString("act") + "|" + cmd.getString("data") + "|" + cmd.getString("from"));
	}
}
