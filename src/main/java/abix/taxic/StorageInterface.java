/*
 * Gives page script a string key-value store backed by the app's "taxi" preferences. The activity
 * it reads through can be swapped with link.
 */
package abix.taxic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public class StorageInterface {

	Activity activ;
	SharedPreferences sPref;
	public StorageInterface(Activity a){
		activ =a;
	}
	public void link(Activity a){
		activ =a;
	}
	@JavascriptInterface
	public void setItem(String key, String val) {
		sPref = activ.getSharedPreferences("taxi", Context.MODE_PRIVATE);
	  	SharedPreferences.Editor ed = sPref.edit();        
	  	// The "taxi_st_" prefix keeps script keys apart from the app's own settings in the same
	  	// store, so a script key "password" cannot overwrite the login password.
	  	ed.putString("taxi_st_"+key, val);
	  	ed.commit();
	}
	@JavascriptInterface
	public String getItem(String key) {
		sPref = activ.getSharedPreferences("taxi", Context.MODE_PRIVATE);
		// Missing keys come back as "", never null.
		return sPref.getString("taxi_st_"+key, "");
	 
	}
	
}
