/*
 * Shows the start screen, checks an optional local password, and registers the device for cloud
 * messaging before handing off to the web screen. onCreate loads the saved state from the "taxi"
 * preferences and hides the password fields to match it. It may also call onClick, at once or
 * after two seconds. onClick and onEnterClick both lead to nexView. nexView opens the settings
 * screen when no login is saved; otherwise it sends the server, login and registration id through
 * sendKey, starts webActivity and finishes. The registration id and app version are kept in that
 * same "taxi" store, since TAG is "taxi".
 */
package abix.taxic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint({
    "NewApi", "HandlerLeak"
})
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
	static final String TAG = "taxi";
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	boolean gpapi=false;
    String SENDER_ID = "YOUR_PROJECT_ID";
    
    String PROJECT_NUMBER="YOUR_GCM_SENDER_ID";
	
	GoogleCloudMessaging gcm;
	SharedPreferences prefs;
	Context context;
	String regid;
	
    
    // Name of the connected device
    private String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Layout Views
    private EditText mOutEditText;
    private Button mSendButton;
    
    
    // App's params
    String login="";
    String password="";
    // Read from the "to_open" preference in onCreate; any value of 0 or more makes onCreate go
    // straight on through onClick.
    int to_open=-1;
    // When 1, the password step is skipped and onClick is allowed to move on to the next screen.
    int nopass=0;
    // Re-entry guard for nexView; it is set back to 0 in both branches before the next screen is
    // started.
    int busy=0;
    AtomicInteger msgId = new AtomicInteger();
    
    EditText etText;
    Button enter;
    
    public AudioInterface au=null;
    public StorageInterface st=null;
    
	@Override
    public void onDestroy()  
    {  
        super.onDestroy();  
        Log.d(TAG, "onDestroy "+this.toString());  
    }
	@Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

	@Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }
	@Override
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_main);



	        prefs = getSharedPreferences("taxi", Context.MODE_PRIVATE);
	        to_open = prefs.getInt("to_open",-1);
	        login = prefs.getString("taxi_login","");
	        password = prefs.getString("password","");
	        nopass = prefs.getInt("nopass",0);
	        Log.d(TAG, "password loaded");
	        Log.d(TAG, "nopass "+nopass+" toop="+to_open);
	        // A saved password means the confirmation field is not needed. With nopass also set,
	        // the password field and the enter button are hidden too.
	        if (!"".equals(password)) {
	        	Log.d(TAG, "password empty");
	        	     etText = (EditText)findViewById(R.id.pass2);
	        	     etText.setVisibility(View.GONE);
	        	if (nopass==1){
	        		Log.d(TAG, "nopass ");
	        	     etText = (EditText)findViewById(R.id.pass1);
	        	  	 etText.setVisibility(View.GONE);
	        	  	 enter = (Button)findViewById(R.id.enter);
	        	  	 enter.setVisibility(View.GONE);
	        	}
	        }
	        Log.d(TAG, "onCreate "+this.toString());
	        // GCM init

	        context = getApplicationContext();
	        // Check device for Play Services APK. If check succeeds, proceed with
	        //  GCM registration.
	        if (checkPlayServices()) {
	            // An empty result covers both "never registered" and "app version changed", so
	            // both cases lead to a fresh registration.
	            regid = getRegistrationId(context);

	            if (regid.equals("")) {
	                registerInBackground();
	            }
	            Log.i(TAG, "Got a key: " + regid);
	        } else {
	            Log.i(TAG, "No valid Google Play Services APK found.");
	        }
	        // Example: nopass=1 and to_open=-1 gives an automatic continue after 2000 ms.
	        // to_open=2 calls onClick at once, but that only moves on if nopass is also 1.
	        if ((nopass==1)&&(to_open==-1)){
	        	Handler handler = new Handler(); 
	        	handler.postDelayed(new Runnable() { 
	        		public void run() { 
	        			MainActivity.this.onClick(null);
	                } 
	        	}, 2000);
	        }
	        if (to_open>=0){
	        	onClick(null);
	        }
   }
	@Override
	public void onStart() {
		super.onStart();
		    Log.e(TAG, "++ ON START ++");
		    
	   	}
	    // Ignores taps unless nopass is 1. Users who enter a password reach nexView through
	    // onEnterClick instead.
	    public void onClick(View v) {
	    	if (nopass==1){
	    		nexView();
	    	};
	    }
	    public void nexView(){
	    	if (busy==1)
	    		return;
	    	busy=1;
	    	prefs = getSharedPreferences("taxi", Context.MODE_PRIVATE);
		    String login = prefs.getString("taxi_login","");
		    // Keeps only the part before the first colon, so "host:8080" becomes "host". An empty
		    // host setting gives "".
		    String server = prefs.getString("taxi_host","").split(":")[0];
		    if ("".equals(login)) {
		    	busy=0;
		    	Intent intent = new Intent(this, prefActivity.class);
		    	startActivityForResult(intent, 1);
		    }
		    else {
		    	busy=0;
		    	regid = getRegistrationId(context);
		    	Log.i(TAG, "!!!!!!!!!!!!!!!!!!! "+server+", "+login+", "+regid);
			    // regid may still be "" here if the background registration has not finished or
			    // has failed.
			    new sendKey(this).execute(server, login, regid);
		    	// CLEAR_TOP together with finish() leaves webActivity without this screen under it
		    	// in the back stack.
		    	Intent intent = new Intent(this, webActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	startActivity(intent);
		        finish();
		    }
	    }
	    public void onBackPressed2() {
	        super.onBackPressed();
	        finish();
	    }
	    // On first use (no saved password) the two fields must match, and the value is then saved.
	    // Later, the entry must equal the saved password. Either way a mismatch shows a toast and
	    // stops before nexView.
	    public void onEnterClick(View v) {
	    	etText = (EditText)findViewById(R.id.pass1);
	    	String pass1 = etText.getText().toString();
		        if ("".equals(password)) {
		    	    etText = (EditText)findViewById(R.id.pass2);
		    	    String pass2 = etText.getText().toString();
		    	    if (!pass1.equals(pass2)) {
		    	    	Toast.makeText(this, "Пароль подтвержден неверно!", Toast.LENGTH_SHORT).show();
		    	    	return;
		    	    }
		    	    SharedPreferences.Editor ed = prefs.edit();        
		    	    ed.putString("password", pass1);
		    	    ed.commit();
		    	    
		        } else {
		        	if (!pass1.equals(password)) {
		    	    	Toast.makeText(this, "Не верный пароль", Toast.LENGTH_SHORT).show();
		    	    	return;
		        	}
		        }
		        
	    	nexView();
	    }
	@Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

	// Returns gpapi, which is only set to true here and so stays false on failure. On failure the
	// Play Services error dialog is shown with request code 9000.
	private boolean checkPlayServices() {
        Log.i(TAG, "Let's check GP!");
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
        	gpapi = true;
            Log.i(TAG, "GooglePlay OK");
        } else {
            Log.i(TAG, "GooglePlay Fail");
            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
        return gpapi;
    }
	
	 private String getRegistrationId(Context context) {
	        final SharedPreferences prefs = getGCMPreferences(context);
	        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	        if (registrationId.equals("")) {
	            Log.i(TAG, "Registration not found.");
	            return "";
	        }
	        // Check if app was updated; if so, it must clear the registration ID
	        // since the existing regID is not guaranteed to work with the new
	        // app version.
	        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        int currentVersion = getAppVersion(context);
	        if (registeredVersion != currentVersion) {
	        	Toast.makeText(this, "App version changed.", Toast.LENGTH_SHORT).show();
	            Log.i(TAG, "App version changed.");
	            return "";
	        }
	        return registrationId;
	    }
	 
	 private SharedPreferences getGCMPreferences(Context context) {
	        // The registration ID is persisted in shared preferences.
	        return getSharedPreferences(TAG,
	                Context.MODE_PRIVATE);
	    }
	 
	 // Uses versionCode, so only a change to that number, not to the version name, drops the
	 // stored registration id.
	 private static int getAppVersion(Context context) {
	        try {
	            PackageInfo packageInfo = context.getPackageManager()
	                    .getPackageInfo(context.getPackageName(), 0);
	            return packageInfo.versionCode;
	        } catch (PackageManager.NameNotFoundException e) {
	            // should never happen
	            throw new RuntimeException("Could not get package name: " + e);
	        }
	    }
	 
	 // The blocking register call runs off the main thread. regid is written from that worker
	 // thread. On IOException nothing is stored, so the next onCreate finds "" and tries again.
	 private void registerInBackground() {
	        new AsyncTask<Object, Object, String >() {
	        	

				@Override
				protected String doInBackground(Object... params) {
					 String msg = "";
	                 try {
	                     if (gcm == null) {
	                         gcm = GoogleCloudMessaging.getInstance(context);
	                     }
	                     regid = gcm.register(PROJECT_NUMBER);
	                     msg = "Device registered, registration ID=" + regid;

	                     sendRegistrationIdToBackend();

	                     // Persist the regID - no need to register again.
	                     storeRegistrationId(context, regid);
	                 } catch (IOException ex) {
	                     msg = "Error :" + ex.getMessage();
	                 }
	                 return msg;
				}
	 
				@Override
	         protected void onPostExecute(String msg) {
	        		            }
	            }.execute(null, null, null);
	 }
	 
	 private void sendRegistrationIdToBackend() {
	        Log.i(TAG, "Send a key to server ");
	    }
	 // Saves the id together with the current versionCode, which is what getRegistrationId
	 // compares against later.
	 private void storeRegistrationId(Context context, String regId) {
	        final SharedPreferences prefs = getGCMPreferences(context);
	        int appVersion = getAppVersion(context);
	        Log.i(TAG, "Saving regId on app version " + appVersion);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString(PROPERTY_REG_ID, regId);
	        editor.putInt(PROPERTY_APP_VERSION, appVersion);
	        editor.commit();
	    }


	

}
