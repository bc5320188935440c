/*
 * Shows a settings form for the server host, the phone-number login and the user's name, all kept
 * in the "taxi" shared preferences. onCreate fills the three fields from stored values, using the
 * device's line number as the login only when no login is stored yet. onEnterClick checks the
 * login and name, saves all three fields with a blocking commit and then closes the screen. The
 * other lifecycle overrides only log.
 */
package abix.taxic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class prefActivity extends Activity  {
	SharedPreferences prefs;
	String name="";
  	String login="";
  	String host="";
  	Integer nopass=0; 
  	Button enter;
  	EditText etText;
  	CheckBox ch1;
  	String TAG="passAct";
  	Context context;
	
	public void onDestroy() {
    	super.onDestroy();
        Log.d(TAG, "onDestroy "+this.toString());
    }
    public void onPause() {
    	super.onPause();
        Log.d(TAG, "onPause");
    }
    public void onStop() {
    	super.onStop();
        Log.d(TAG, "onStop");
    }
    public void onRestart() {
    	super.onRestart();
        Log.d(TAG, "onRestart");
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref);
        prefs = getSharedPreferences("taxi",MODE_PRIVATE);
        context=getApplicationContext();
        	TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
         	// getLine1Number can return null when the number is unknown, so the next line turns it
         	// into an empty string before its length is read.
         	String mPhoneNumber = tMgr.getLine1Number();
         if(mPhoneNumber==null) mPhoneNumber="";
         // keep only the last 10 digits of the number
         if(mPhoneNumber.length()>10) mPhoneNumber=mPhoneNumber.substring(mPhoneNumber.length()-10);

         host = prefs.getString("taxi_host","server.example:3410");
  	   	// A stored login always wins, and the phone-derived value only applies on first use.
  	   	login = prefs.getString("taxi_login",mPhoneNumber);
        name = prefs.getString("taxi_name","");

        Log.d(TAG, "onCreate "+this.toString());
       // One etText field is reused to look up each EditText in turn.
       etText = (EditText) findViewById(R.id.taxi_host);
       etText.setText(host);
       etText = (EditText) findViewById(R.id.taxi_login);
       etText.setText(login);
       etText = (EditText) findViewById(R.id.taxi_name);
       etText.setText(name);
    }
	
	public void onClick(View view) {
		
	}

	public void nexView(){	
        finish();
	}

	public void onEnterClick(View view) {
    	etText = (EditText) findViewById(R.id.taxi_host);
   	    String host=etText.getText().toString();
    	etText = (EditText) findViewById(R.id.taxi_login);
   	    String login=etText.getText().toString().trim();
    	etText = (EditText) findViewById(R.id.taxi_name);
   	    String name=etText.getText().toString().trim();
	    // String.matches needs the whole string to fit, so "12345678901" fails. Surrounding spaces
	    // are trimmed first, and the host is saved as typed.
	    if(!login.matches("\\d{10}")){
	   		Toast.makeText(this, "Номер телефона должен содержать 10 цифр!", Toast.LENGTH_SHORT).show();
	    }else if(!name.matches("[а-яА-ЯёЁa-zA-Z ]{2,}")){
	   		Toast.makeText(this, "Имя должно быть минимум 2 символа и состоять из букв!", Toast.LENGTH_SHORT).show();
	    }else{
	        SharedPreferences.Editor ed=prefs.edit();
	        ed.putString("taxi_host",host);
	        ed.putString("taxi_login",login);
	        ed.putString("taxi_name",name);
	    	// commit writes synchronously, so the values are on disk before finish returns to the
	    	// caller.
	    	ed.commit();
	   	    nexView();  
	    }
	}

    protected void onResume() {
    	super.onResume();
        Log.d(TAG, "onResume");
    }
}
