/*
 * An activity where the user sets an app password and a "nopass" flag, both kept in the private
 * SharedPreferences file "taxi" under "password" and "nopass". On creation both password fields
 * are prefilled with the stored password and the checkbox with the flag. onEnterClick saves the
 * entry only when the two fields match and then finishes; otherwise it shows a toast and stays
 * open. The other lifecycle overrides only log.
 */
package abix.taxic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class passActivity extends Activity {
    EditText etText;
    Button enter;
    CheckBox ch1;
    SharedPreferences prefs;
    Context context;
    String password = "";
    /**
     * Stored as an int: 1 when the checkbox is checked, 0 otherwise.
     */
    Integer nopass = 0;
    String TAG = "passAct";
    
    
	
	@Override
	public void onDestroy() {
	      super.onDestroy();
	      Log.d(TAG, "onDestroy " + toString());
	    };

	    @Override
	    public void onPause() {
	      super.onPause();
	      Log.d(TAG, "onPause");
	    };

	    @Override
	    public void onStop() {
	      super.onStop();
	      Log.d(TAG, "onStop");
	    };

	    @Override
	    public void onRestart() {
	      super.onRestart();
	      Log.d(TAG, "onRestart");
	    };


	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pass);
		prefs = getSharedPreferences("taxi", MODE_PRIVATE);
		// With nothing saved yet, the password is an empty string and nopass is 0.
		password = prefs.getString("password", "");
		nopass = prefs.getInt("nopass", 0);
	    Log.d(TAG, "onCreate " + toString());
        
        
        context = getApplicationContext();
        etText = (EditText) findViewById(R.id.pass1);
        etText.setText(password);
        // etText is reused for both fields and ends up pointing at pass2.
        etText = (EditText) findViewById(R.id.pass2);
        etText.setText(password);
        ch1 = (CheckBox) findViewById(R.id.checkBox1);
        ch1.setChecked(nopass == 1);

    }

    
    public void onClick(View view) {
    }
    
    public void nexView() {
    	finish(); 
	}
	
    public void onEnterClick(View view) {
    	etText = (EditText) findViewById(R.id.pass1);
    	String pass1=etText.getText().toString(); // получаем текст из поля ввода
    	etText = (EditText) findViewById(R.id.pass2);
    	String pass2=etText.getText().toString(); // получаем текст из поля ввода
    	ch1 = (CheckBox) findViewById(R.id.checkBox1);
    	// The checkbox is read on every click, so its state is saved together with a matching
    	// password.
    	nopass=(ch1.isChecked() ? 1:0);

    	// Matching is exact and case-sensitive; two empty fields also match, so an empty password
    	// is stored.
    	if (pass1.equals(pass2)) {
    		SharedPreferences.Editor ed=prefs.edit();
    		ed.putString("password", pass1);
    		ed.putInt("nopass", nopass);
    		// commit writes synchronously, so the new values are in storage before the activity
    		// finishes.
    		ed.commit();
    		nexView();
    	} else {
    		Toast.makeText(this, "Пароль подтвержден неверно!", Toast.LENGTH_SHORT).show();
    	}
    }
    

	@Override
	protected void onResume() {
	  super.onResume();
	  Log.d(TAG, "onResume");
	}
	
	
}
