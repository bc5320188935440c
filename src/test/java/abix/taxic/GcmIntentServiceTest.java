/*
 * Tests push handling end to end. A broadcast with the C2DM RECEIVE action reaches
 * GcmBroadcastReceiver, which starts GcmIntentService. The test then runs onHandleIntent itself
 * and checks the stored message, the notification that opens MainActivity, and the vibration. A
 * second test covers an empty message and a send error.
 */
package abix.taxic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void soundPlays() {
		// Every media source reports 700 ms with no preparation delay, so the notification sound
		// can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(700, 0));
	}

	@Test
	public void pushMessageIsStoredAndOpensAppFromNotification() throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Машина подана"));
		// Delivers the pending broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records the started service, so the next line creates it and calls
		// onHandleIntent by hand.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);

		SharedPreferences prefs = app.getSharedPreferences("taxi", 0);
		// to_open 1 marks that a message is waiting; WSInterface.getMsg later sets it to -1.
		assertEquals(1, prefs.getInt("to_open", 0));
		assertEquals("Машина подана", prefs.getString("msg", ""));
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Северный Экспресс", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Машина подана", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNotNull(n.contentIntent);
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration starts on another thread, so the pattern is polled for up to 100 × 20 ms = 2
		// s.
		for (int i = 0; i < 100 && shadowOf(v).getPattern() == null; i++) Thread.sleep(20);
		assertEquals(4, shadowOf(v).getPattern().length);
	}

	@Test
	public void sendErrorPostsItsOwnTextAndEmptyPostsNothing() {
		GcmIntentService s = Robolectric.buildService(GcmIntentService.class).create().get();
		// Intent extras with no message post no notification.
		s.onHandleIntent(new Intent().putExtras(new Bundle()));
		assertEquals(0, shadowOf(nm).size());
		// A send_error message posts a notification of its own, whose text begins "Send error: ".
		s.onHandleIntent(new Intent().putExtra("message_type", "send_error").putExtra("error", "x"));
		String text = shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith("Send error: "));
	}
}
