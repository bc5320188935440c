package abix.taxic;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()}.
 */
public class GcmIntentService extends IntentService {
	/**
	 * A fixed id means each new notification replaces the one still shown.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
  	static final String TAG = "TaxiGCM";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty extras post nothing, but the wake lock below is still released.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; other message types are
             * ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Post notification of received message.
            	sendNotification(extras.getString("message"));
                Log.i(TAG, "Received: " + extras.getString("message"));
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Store the incoming message flag and text in shared prefs
        SharedPreferences prefs = getSharedPreferences("taxi",MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        // Written before the notification is posted. Each new message overwrites the stored msg
        // and sets to_open again. commit() writes synchronously.
        ed.putInt("to_open", 1);
        ed.putString("msg", msg);
        ed.commit();
        
        // Play sound
        Thread thread = new Thread() {
            // Sound and vibration run on their own thread so that posting the notification does
            // not wait for them.
            public void run() {
            	Context ctx = getApplicationContext();
            	MediaPlayer mp = MediaPlayer.create(ctx, R.raw.mix_07s);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer p) { p.release(); }
                });
                mp.start();
                // Vibrate
                Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern: wait 1000 ms, vibrate 500 ms, pause 200 ms, vibrate 1000 ms. Index -1
                // plays it once without repeating.
                long[] arr = {1000, 500, 200, 1000};
                v.vibrate(arr, -1);
              }
           };
           thread.start();

        // The collapsed view shows msg as content text, and BigTextStyle shows the full text when
        // expanded.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ico)
                .setContentTitle("Северный Экспресс")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);
        // Tapping the notification opens MainActivity through contentIntent and removes the
        // notification.
        mBuilder.setAutoCancel(true);
       
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        
        
    }
}
