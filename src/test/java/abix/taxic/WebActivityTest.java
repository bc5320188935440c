package abix.taxic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;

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
		prefs.edit().putInt("to_open", 1).putString("msg", "Машина подана").commit();
		ActivityController<webActivity> c = Robolectric.buildActivity(webActivity.class).create();
		webActivity a = c.get();
		WebView wv = a.cfg.wv;
		ShadowWebView web = shadowOf(wv);
		assertEquals("file:///android_asset/c.htm", web.getLastLoadedUrl());
		c.start().resume().visible();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertSame(wv, ((android.view.ViewGroup) a.findViewById(R.id.webLayout)).getChildAt(0));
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
		assertSame(wv, c.get().cfg.wv);
		c.destroy();
		assertEquals(0, prefs.getInt("to_open", -1));
		assertEquals("", prefs.getString("msg", null));
	}

	@Test
	public void storageKeepsItemsInPrefs() {
		webActivity a = Robolectric.setupActivity(webActivity.class);
		StorageInterface st = (StorageInterface) shadowOf(a.cfg.wv).getJavascriptInterface("AndStorage");
		st.setItem("p0", "1;Ленина;5;2;12");
		assertEquals("1;Ленина;5;2;12", prefs.getString("taxi_st_p0", ""));
		assertEquals("1;Ленина;5;2;12", st.getItem("p0"));
		assertEquals("", st.getItem("p1"));
	}

	@Test
	public void toJsEscapesJson() {
		webActivity a = Robolectric.setupActivity(webActivity.class);
		a.toJS("msg", "It's \"5\" \\ ok", 3);
		assertEquals("javascript:java2js('{\"act\":\"msg\", \"data\":\"It\\'s \\\"5\\\" \\\\ ok\", \"from\":\"3\"}');",
				shadowOf(a.cfg.wv).getLastLoadedUrl());
	}
}
