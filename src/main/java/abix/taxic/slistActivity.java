/*
 * Lists up to five server entries stored as flat preference keys "taxi_s<i>_name", "_url",
 * "_login" and "_password", where an empty name marks slot i as free. Each used slot becomes a
 * clickable TextView whose view id is the slot plus 100. A tap, or "start" in the context menu,
 * passes that slot's URL, login and password to webActivity. "Edit" and "new" open formActivity
 * with a slot index, and "delete" blanks the slot's keys and rebuilds the list. A saved "to_open"
 * index launches its entry once at startup, and an empty list gets a demo entry in slot 0.
 */
package abix.taxic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class slistActivity extends Activity  implements View.OnClickListener  {
	  SharedPreferences sPref;
	  LinearLayout ll;
	  TextView tw;
	  View view;
	  final int MENU_START = 1;
	  final int MENU_EDIT = 2;
	  final int MENU_DELETE = 3;
	  final int MENU_PASS = 4;
	  final int MAX_DEV = 5;
	  /**
	   * Lowest empty slot, or -1 when all slots are used. createList recomputes it, and the "new"
	   * button depends on it.
	   */
	  int freeIdx;
	  /**
	   * Reset only in onCreate and read only right after the first createList, so later rebuilds
	   * just add to it.
	   */
	  int devCnt=0;
	  private ArrayAdapter<String> adapter;

	  public void onDestroy() {
	    	super.onDestroy();
	        Log.d("SlistActivity", "onDestroy "+this.toString());
	    }
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slist);
        Log.d("SlistActivity", "onCreate "+this.toString());

        sPref=getSharedPreferences("taxi", MODE_PRIVATE);
        // The default of -1 means nothing is pending, and resetting it after the launch keeps it
        // from firing on the next create.
        int to_open=sPref.getInt("to_open", -1);
        if(to_open>=0){
        	startWview(to_open);
        	 SharedPreferences.Editor ed = sPref.edit();
             ed.putInt("to_open", -1);
         	 ed.commit();
        }
        
        devCnt=0;
        createList();
        // The second createList picks up the demo entry just committed to slot 0.
        if(devCnt==0){
        	saveDemoDev();
        	createList();
        }
   }
	private void createList(){
		findViewById(R.id.nodev).setVisibility(View.GONE);
        ll = (LinearLayout) findViewById(R.id.items);
        ll.removeAllViews();
		// With slots 0 and 2 filled, the loop sets freeIdx to 1 and adds two views.
		freeIdx=-1;
		for(int i=0;i<MAX_DEV;i++){
        	String s=sPref.getString("taxi_s"+i+"_name", "");
        	if(s.equals("")){
        		if(freeIdx==-1) freeIdx=i;
         		continue;
        	}
		        tw = new TextView(this);
		        tw.setText(s);
		        tw.setBackgroundResource(R.drawable.gradient_list);
		        tw.setPadding(10, 10, 10, 10);
		        tw.setClickable(true);
		        tw.setOnClickListener(this);
		        // view id encodes the device slot index
		        tw.setId(i+100);
		        registerForContextMenu(tw);
		        ll.addView(tw);
		        devCnt++;
        }
	}
	public void startWview(int idx){
		String server=sPref.getString("taxi_s"+idx+"_url", "" );
		String login=sPref.getString("taxi_s"+idx+"_login", "" );
        // One registration id is shared by every slot, while the other three extras come from slot
        // idx.
        String regid=sPref.getString("registration_id", "" );
	    Intent intent = new Intent(this, webActivity.class);
        intent.putExtra("taxi_regid", regid);
        intent.putExtra("taxi_server", server);
        intent.putExtra("taxi_login", login);
        intent.putExtra("taxi_password", sPref.getString("taxi_s"+idx+"_password", "" ));
	    startActivity(intent);
	}
	   @Override
	    public void onClick(View v) {
           // Any id other than the "new" button is treated as a device view, so id 102 opens slot
           // 2.
           switch (v.getId()) {
           case R.id.newdev:
        	  if(freeIdx==-1){
        		  Toast.makeText(this, "Создано максимальное количество приборов.", Toast.LENGTH_SHORT).show();
        		  return;
        	  }
			  Intent intent = new Intent(this, formActivity.class);
			  intent.putExtra("taxi_serverIndex", freeIdx);
			  startActivityForResult(intent, 1);
        	  break;
           default: 
        	   {
        		   int idx=v.getId()-100;
        		   startWview(idx);
        	   }
           }
	   }

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			menu.add(0, MENU_PASS, 0, "Сменить пароль");
			return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		    case MENU_PASS:
      			Intent intent = new Intent(this, passActivity.class);
      			startActivityForResult(intent, 1);
		      break;
		  }
		  return super.onOptionsItemSelected(item);
		}
	   @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,
	            ContextMenu.ContextMenuInfo menuInfo) {
		  // Remembers the pressed entry, because onContextItemSelected gets only the menu item.
		  view=v; 
	      menu.add(0, MENU_START, 0, "Запустить");
	      menu.add(0, MENU_EDIT, 0, "Редактировать");
	      menu.add(0, MENU_DELETE, 0, "Удалить");
	    }
	   @Override
	    public boolean onContextItemSelected(MenuItem item) {
	    	int currIdx=view.getId()-100;
	      switch (item.getItemId()) {
	        case MENU_START:
	        	// Goes through onClick's default branch, which derives the slot from the view id.
	        	onClick(view);
	        	break;
	        case MENU_EDIT:{
	        		Intent intent = new Intent(this, formActivity.class);
	        		intent.putExtra("taxi_serverIndex", currIdx);
	        		startActivityForResult(intent, 1);
	        	}
	            break;
	        case MENU_DELETE:
	       	    SharedPreferences.Editor ed = sPref.edit();
            	// Blanking the name is what frees the slot, and createList then skips it and may
            	// pick it as freeIdx.
            	ed.putString("taxi_s"+currIdx+"_name", "");
            	ed.putString("taxi_s"+currIdx+"_url", "");
            	ed.putString("taxi_s"+currIdx+"_login", "");
            	ed.putString("taxi_s"+currIdx+"_password", "");
	       	    ed.commit();
	       	    createList();
	       	    Toast.makeText(this, "Запись "+currIdx+" удалена",Toast.LENGTH_SHORT).show();
	        	break;
	      }
	      return super.onContextItemSelected(item);
	    }

		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The list is rebuilt only when the result carries an Intent, and a null result leaves
			// the current views as they are.
			if(data!=null){
				createList();	
			}
		}

		/**
		 * Copies the four stored values of slot idx into the name, url, login and password fields
		 * of the current layout.
		 */
		public void loadDev(int idx){
            EditText etText = (EditText) findViewById(R.id.name);
            etText.setText(sPref.getString("taxi_s"+idx+"_name",""));
            etText = (EditText) findViewById(R.id.url);
            etText.setText(sPref.getString("taxi_s"+idx+"_url",""));
            etText = (EditText) findViewById(R.id.login);
            etText.setText(sPref.getString("taxi_s"+idx+"_login", ""));
            etText = (EditText) findViewById(R.id.password);
            etText.setText(sPref.getString("taxi_s"+idx+"_password", ""));
		}

	public void saveDemoDev(){
        // sPref is fetched again here, so the method also works before onCreate has assigned it.
        sPref=getSharedPreferences("taxi", MODE_PRIVATE);
   	    SharedPreferences.Editor ed = sPref.edit();
		ed.putString("taxi_s"+0+"_name", "Демо");
		ed.putString("taxi_s"+0+"_url", "203.0.113.10:89");
		ed.putString("taxi_s"+0+"_login", "demo");
		ed.putString("taxi_s"+0+"_password", "demo");
	    ed.commit();

	}
}
