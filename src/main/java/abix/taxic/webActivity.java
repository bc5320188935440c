package abix.taxic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class webActivity extends Activity  implements dialog1.OnCompleteListener{

    private static final String TAG = "WebView";
    private WebView webView;
    
    BluetoothAdapter mBluetoothAdapter = null;
  	BluetoothChatService mChatService = null;
  	
	final int MENU_PASS = 4;
	final int MENU_IMG = 5;
    Config cfg=null;
    public String getStreets2="*";
    Object getStreets2sem = new Object();
    
    @Override
    public void onBackPressed() {
    	cfg.wv.loadUrl("javascript:backPressed()");
    }
    public void onBackPressed2() {
    	super.onBackPressed();
    	try{
    		Config.au.pause();
    	}catch(Exception e){}
    	finish();
    }
    public void onPause() {
    	super.onPause();
        Log.d(TAG, "onPause");
    }
    public void onResume() {
    	super.onResume();
    	try{
    	    Config.au.setMute(false);
    	}catch(Exception e){}
        Log.d(TAG, "onResume");
    }
    public void onRestart() {
    	super.onRestart();
        Log.d(TAG, "onRestart");
    }
    public void onStart() {
    	super.onStart();
        Log.d(TAG, "onStart");
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.webLayout);
        rl.removeAllViews();
        rl.addView(cfg.wv,new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        cfg.wv.loadUrl("javascript:resizePans();");
    }
    public void onStop() {
    	super.onStop();
        Log.d(TAG, "onStop");
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.webLayout);
        rl.removeAllViews();
    }
    public void onDestroy() {
    	super.onDestroy();
        Log.d(TAG, "onDestroy "+this.toString());

    	SharedPreferences prefs = getSharedPreferences("taxi",MODE_PRIVATE);
      	SharedPreferences.Editor ed=prefs.edit();
      	ed.putInt("to_open", -1);
    	ed.putString("msg", "");
    	ed.commit();
    }
    public Object onRetainNonConfigurationInstance() {
        return cfg;
    }    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        	
        Log.d(TAG, "onCreate "+this.toString());

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.web);
        // reuse the WebView kept across configuration changes
        cfg=(Config) getLastNonConfigurationInstance();
        if(cfg == null){
        	cfg=new Config();
        	Config.log("Config object created");
        	cfg.wv = new WebView(this);
        	cfg.wv.setWebViewClient(new HelloWebViewClient());
        	cfg.wv.getSettings().setJavaScriptEnabled(true);
        	cfg.wv.setBackgroundColor(0x00000000);
        	Config.log("WebView object created");
        	if(Config.dlg1 == null){
        		Config.dlg1 = new dialog1();
        	}
        	if(Config.au == null){
        		Config.au = new AudioInterface(this);
        	}else{
        		Config.au.link(this);
        	}
        	cfg.wv.addJavascriptInterface(Config.au, "AndAud");
    		Config.log("Audio object created");
        	if(Config.st == null){
        		Config.st = new StorageInterface(this);
        	}else{
        		Config.st.link(this);
        	}
        	cfg.wv.addJavascriptInterface(Config.st, "AndStorage");
    		Config.log("Storage object created");
        	if(Config.ws == null){
        		Config.ws = new WSInterface(this,mHandler);
        	}else{
        		Config.ws.link(this,mHandler);
        	}
        	cfg.wv.addJavascriptInterface(Config.ws, "WS");
    		Config.log("Storage object created");
        	Log.d(TAG,"aud: "+Config.au.toString());
        	Config.log("Near to load screen");
	        String customHtml = "<html><body style=\"background:#000000; color:#009900;\"><br /><br /><br /><center>Loading...</center></body></html>";
	        cfg.wv.loadData(customHtml, "text/html", "UTF-8");
	        cfg.wv.loadUrl("file:///android_asset/c.htm");
        	Config.log("Screen loaded");
        }
        
        Config.log("Handlers for messages - ok");
    }

    public String addSlashes(String text) {
        return text
        	.replace("\\", "\\\\")
        	.replace("\"", "\\\"")
        	.replace("'", "\\u0027")
        	.replace("\n", "\\n")
        	.replace("\r", "\\r");
     }
    
	public void toJS(String act,String data,int from){
		String cmd;
		cmd="{\"act\":\""+addSlashes(act)+"\", \"data\":\""+addSlashes(data)+"\", \"from\":\""+from+"\"}";
		Log.d("taxi","toJS: "+cmd);
        cfg.wv.loadUrl("javascript:java2js('" + addSlashes(cmd) + "');");
	}
	
	public void call(String num){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+num));
        startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  menu.add(0, MENU_PASS, 0, "Сменить пароль");
	  menu.add(1, MENU_IMG, 1, "Параметры соединения");
	  return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	    case MENU_PASS:
  			Intent intent = new Intent(this, passActivity.class);
  			startActivityForResult(intent, 1);
	      break;
	    case MENU_IMG:
			    Intent intent2 = new Intent(this, prefActivity.class);
			    startActivityForResult(intent2, 1);
		  break;
	  }
	  return super.onOptionsItemSelected(item);
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("WV","LOAD: "+url);
			return true;
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view,int errorCode,String description,String failingUrl) {
			Log.i("WV","ERROR: "+errorCode+" : "+description+" URL: "+failingUrl);
	        String customHtml = "<html><body style=\"background:#000000; color:#009900;\"><br /><br /><br /><center>Service unavailable</center></body></html>";
	        view.loadData(customHtml, "text/html", "UTF-8");
		}
	}
	
	

	@Override
	public void onComplete(String data) {
		Log.d(TAG, "javascript:setwaypoint('"+data+"');");
        cfg.wv.loadUrl("javascript:setwaypoint('"+addSlashes(data)+"');");
	}

	public void showDialogAddress(int N,String data){
	     Log.d(TAG, "showDialog");
	     dialog1 d1=Config.dlg1;
	     Log.v(TAG,"dialog = "+d1);
	     d1.setData(N,data);
	     Config.dlg1.show(getFragmentManager(), "dlg1");
	     if (d1.ac != null) d1.ac.setText("****");
	}
	public void setCities(String data){
	     Log.d(TAG, "setCities");
	     Config.dlg1 = new dialog1();
	     Config.dlg1.setCity(data);
	}

	public void share(String mess){
	  Intent sendIntent = new Intent();
	  sendIntent.setAction(Intent.ACTION_SEND);
	  sendIntent.putExtra(Intent.EXTRA_TEXT, mess);
	  sendIntent.setType("text/plain");
	  Log.v(TAG,"SHARE: "+mess);
	  startActivity(sendIntent);
	}

	public int update(String apkurl){
		try{
            URL url = new URL(apkurl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            File fp=getExternalFilesDir("download");
            File outputFile = new File(fp, "taxic.apk");
            FileOutputStream fos = new FileOutputStream(outputFile);

            InputStream is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }
            fos.close();
            is.close();
            // hand the downloaded package to the installer
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
    		startActivity(intent);
		}catch(Exception e){
			Log.v(TAG,"UPDATE EX: "+e);
			return 0;
		}
		return 1;
	}

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
	            case WSInterface.CONNECTED:
	                Log.i(TAG,"MESSAGE_STATE_CHANGE: " + msg.arg1);
	                cfg.wv.loadUrl("javascript:_ws._onConnect();");
	                break;
	            case WSInterface.DISCONNECTED:
	                Log.i(TAG,"MESSAGE_STATE_CHANGE: " + msg.arg1);
	                String readBuf = (String) msg.obj;
	                cfg.wv.loadUrl("javascript:_ws._onDisconnect("+msg.arg1+",'"+addSlashes(readBuf)+"');");
	                break;
	            case WSInterface.ERROR:
	                Log.i(TAG,"MESSAGE_STATE_CHANGE: " + msg.arg1);
	                readBuf = (String) msg.obj;
	                cfg.wv.loadUrl("javascript:_ws._onError('"+addSlashes(""+readBuf)+"');");
	                break;
	            case WSInterface.MESSAGE:
	                Log.i(TAG,"MESSAGE_STATE_CHANGE: " + msg.arg1);
	                readBuf = (String) msg.obj;
	                // street list replies go to the thread waiting on getStreets2sem
	                if(readBuf.contains("getStreets2")){
	                	synchronized (getStreets2sem) {
	                		getStreets2=readBuf.replace("\\\\", "\\");
		                	getStreets2sem.notify();
						}
	                }else{
			            cfg.wv.loadUrl("javascript:_ws._onMessage('" + readBuf.replace("'","\\'")+ "');");
	                }
	                break;
	            case WSInterface.MESSAGE2:
	                Log.i(TAG,"MESSAGE_STATE_CHANGE: " + msg.arg1);
	                readBuf = new String((byte[]) msg.obj);
	                cfg.wv.loadUrl("javascript:_ws._onMessage('" + addSlashes(readBuf)+ "');");
	                break;
	            default:
	                break;
            }
        }
    };
}
