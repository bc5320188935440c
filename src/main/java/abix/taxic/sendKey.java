package abix.taxic;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Sends the login and the GCM registration id (server, login, regid) to the taxi server
public class sendKey extends AsyncTask<String, Void, String> {
	static final String TAG = "sendKey";

	// Built with the activity that starts it, which it needs nothing from
	public sendKey(Activity a) {
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			URL url = new URL("http://" + params[0] + "/sendKey?login=" + URLEncoder.encode(params[1], "UTF-8")
					+ "&key=" + URLEncoder.encode(params[2], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			String reply = in.readLine();
			in.close();
			Log.d(TAG, "reply: " + reply);
			return reply;
		} catch (Exception e) {
			Log.d(TAG, "failed: " + e);
			return null;
		}
	}
}
