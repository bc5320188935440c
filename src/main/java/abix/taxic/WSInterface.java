/*
 * Exposes device functions to page script and relays events from one lxClient socket back to the
 * UI. Script calls such as connect, send, sound, vibrate and share either act directly or are
 * handed to the linked webActivity. Socket callbacks are not handled here: each one is posted as a
 * Message to the Handler given at creation or in link, with one of the constants below as its what
 * code.
 */
package abix.taxic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import java.net.URI;

public class WSInterface implements lxClient.lxListener {
	/**
	 * Message.what codes posted to mHandler by the socket callbacks at the end of this class.
	 */
	public final static int CONNECTED = 1;
	public final static int DISCONNECTED = 2;
	public final static int ERROR = 3;
	public final static int MESSAGE = 4;
	public final static int MESSAGE2 = 5;
	lxClient WS=null;
	webActivity activ;
	private Handler mHandler;
	private String TAG="WSI";
	public WSInterface(webActivity a,Handler h){
		Log.d(TAG, "Create");
		activ =a;
		mHandler =h;
	}
	public void link(webActivity a, Handler h){
		activ =a;
		mHandler =h;
	}
    @JavascriptInterface
	public void connect(String url) {
   	 Log.d(TAG, "connect: "+url);
   	 // Closes any existing socket first, so at most one client is held in WS at a time.
   	 if (WS!=null)
   		 WS.disconnect();
		WS = new lxClient(URI.create(url), this,null);
        WS.connect();
	}
    @JavascriptInterface
   public void disconnect() {
   	 Log.d(TAG, "disconnect");
   	 if (WS!=null)
   		 WS.disconnect();
	}
    @JavascriptInterface
	public void sound(){
        // Player creation runs on its own thread. The completion listener releases each player
        // once playback ends.
        new Thread(){
            public void run(){
                MediaPlayer mp;
                mp = MediaPlayer.create(activ,R.raw.mix_07s);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer p){ p.release(); }
                });
                mp.start();
            }
        }.start();
   	}
    @JavascriptInterface
	public void vibrate(long millisec){
	    Vibrator v = (Vibrator) activ.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	    v.vibrate(millisec);
	}
    @JavascriptInterface
	public String getParams(){
    	SharedPreferences prefs = activ.getSharedPreferences("taxi", Context.MODE_PRIVATE);
    	String host = prefs.getString("taxi_host","");
    	String login = prefs.getString("taxi_login","");
    	String name = prefs.getString("taxi_name","");
    	String pass = prefs.getString("password","");
    	Intent in = activ.getIntent();
    	if (in.hasExtra("taxi_server")) {
    		host = in.getStringExtra("taxi_server");
    		login = in.getStringExtra("taxi_login");
    		pass = in.getStringExtra("taxi_password");
    	}
    	Log.d(TAG, "params: "+host+"~"+login+"~***~"+name);
    	return (host+"~"+login+"~"+pass+"~"+name);
 	}
    @JavascriptInterface
	public String getMsg(){
    	SharedPreferences prefs = activ.getSharedPreferences("taxi", Context.MODE_PRIVATE);
    	String msg = prefs.getString("msg","");
    	SharedPreferences.Editor ed = prefs.edit();
  		ed.putInt("to_open",-1);
  		ed.putString("msg","");
  		ed.commit();
    	Log.d(TAG, "msg: "+msg);
    	return msg;
 	}
    @JavascriptInterface
	public void openURL(String url){
    	Log.d(TAG, "tost: "+url);
    	activ.update(url);
	}
    @JavascriptInterface
	public void tost(String msg){
    	Log.d(TAG, "tost: "+msg);
	}
    @JavascriptInterface
	public void send(String data){
    	Log.d(TAG, "TRY TO sendws: "+data);
    	if (WS!=null)
    		WS.send(data);
	}
    @JavascriptInterface
	public void exit(){
    	Log.d(TAG, "exit ");
    	activ.finish();
	}
    @JavascriptInterface
	public void share(String mess){
		activ.share(mess);
    }
    @JavascriptInterface
	public int update(String apkurl){
		return activ.update(apkurl);
    }
    @JavascriptInterface
	public void call(String pn){
    	Log.d(TAG, "call "+pn);
		activ.call(pn);
    }
    @JavascriptInterface
	public void keyboard(){
		Log.d(TAG, "kbd ");
		InputMethodManager imm = (InputMethodManager) activ.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
		    // Forces the soft keyboard up for activ.cfg.wv.
		    imm.showSoftInput(activ.cfg.wv, InputMethodManager.SHOW_FORCED);
		}
	}
    @JavascriptInterface
	public void showDialogAddress(int key,String mess){
		Log.d(TAG, "showDialog");
		activ.showDialogAddress(key,mess);
	}
    @JavascriptInterface
	public void setCities(String mess){
		activ.setCities(mess);
	}
	
  
  @Override
  public void onConnect() {
	  Log.d( TAG, "ONconnect" );
	  mHandler.obtainMessage(CONNECTED, 1, -1,this)
      .sendToTarget();
  }

  @Override
  public void onMessage(String message) {
	  Log.d( TAG, "ONmessage: "+message );
	  // Backslashes are doubled before posting; for example a\b becomes a\\b.
	  mHandler.obtainMessage(MESSAGE, 1, -1, message.replace("\\", "\\\\"))
      .sendToTarget();
  }
  @Override
  public void onMessage(byte[] data) {
	  Log.d( TAG, "ONmessage2" );
	  mHandler.obtainMessage(MESSAGE2, 1, -1, data)
      .sendToTarget();
  }

  @Override
  public void onDisconnect(int code, String reason) {
	  Log.d( TAG, "ONdisconnect" );
	  // Unlike the other callbacks, arg1 carries the socket close code, and obj carries the
	  // reason.
	  mHandler.obtainMessage(DISCONNECTED, code, -1, reason)
      .sendToTarget();
  }

  @Override
  public void onError(Exception error) {
	  Log.d( TAG, "ONerror: "+error);
	  // obj is the exception's message text, which may be null for some exceptions.
	  mHandler.obtainMessage(ERROR, 1, -1, error.getMessage())
      .sendToTarget();
  }
	
}
