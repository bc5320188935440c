/*
 * An activity that edits the name, url, login and password of one server entry stored in the
 * private SharedPreferences file "taxi". The entry index comes from the launching intent, and each
 * field is kept under a key of the form "taxi_s<index>_<field>", so index 2 stores its url under
 * "taxi_s2_url". The fields are filled from storage on creation; the button saves them, shows a
 * toast and returns RESULT_OK to the caller.
 */
package abix.taxic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class formActivity extends Activity {
	int idx;
	SharedPreferences sPref;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras; getInt gives 0 when "taxi_serverIndex" is
        // missing, so the first entry is edited.
        idx = getIntent().getExtras().getInt("taxi_serverIndex");

    	setContentView(R.layout.form);
    	loadDev(idx);

    }
    
    public void onClick(View v) {
        // Saving happens before finish so the caller reads the new values when it gets RESULT_OK.
        saveDev(idx);
        Toast.makeText(this, "Информация сохранена", Toast.LENGTH_SHORT).show();
    	Intent intent = new Intent(this, slistActivity.class);
    	setResult(RESULT_OK, intent);
    	finish();
    }
    
    
    
    public void saveDev(int i) {
		sPref = getSharedPreferences("taxi", MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		EditText n=(EditText) findViewById(R.id.name);
		ed.putString("taxi_s"+i+"_name", n.getText().toString());
		n=(EditText) findViewById(R.id.url);
		ed.putString("taxi_s"+i+"_url", n.getText().toString());
		n=(EditText) findViewById(R.id.login);
		ed.putString("taxi_s"+i+"_login", n.getText().toString());
		n=(EditText) findViewById(R.id.password);
		ed.putString("taxi_s"+i+"_password", n.getText().toString());
		// commit writes synchronously, so the values are stored before the activity finishes.
		ed.commit();
    }
      
    public void loadDev(int i) {
    	sPref = getSharedPreferences("taxi", MODE_PRIVATE);
		EditText n;
		// A key that was never saved loads as an empty string.
		n=(EditText) findViewById(R.id.name);	n.setText(sPref.getString("taxi_s"+i+"_name", ""));
		n=(EditText) findViewById(R.id.url);	n.setText(sPref.getString("taxi_s"+i+"_url", ""));
		n=(EditText) findViewById(R.id.login);	n.setText(sPref.getString("taxi_s"+i+"_login", ""));
		n=(EditText) findViewById(R.id.password);	n.setText(sPref.getString("taxi_s"+i+"_password", ""));
    }

    /**
     * Fills the four fields with the fixed texts "1" to "4" without reading storage.
     */
    public void loadDev2(int i) {
		EditText n;
		n=(EditText) findViewById(R.id.name);	n.setText("1");
		n=(EditText) findViewById(R.id.url);	n.setText("2");
		n=(EditText) findViewById(R.id.login);	n.setText("3");
		n=(EditText) findViewById(R.id.password);	n.setText("4");
    }


}
