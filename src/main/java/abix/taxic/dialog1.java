/*
 * A DialogFragment that collects one route point: a city from a spinner, an address from a delayed
 * autocomplete field, and the dom, pod and kv fields, and hands them to the host activity as one
 * semicolon-separated string. Callers must run setCity before the fragment attaches, because
 * onAttach or link builds the spinner adapter from the city array, and setData before it starts,
 * because onStart splits that string to prefill the fields. Picking an autocomplete item shows or
 * hides the dom, pod and kv fields. The button validates them, calls onComplete with
 * "cityId;address;dom;pod;kv" and then dismisses the dialog.
 */
package abix.taxic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

public class dialog1 extends DialogFragment implements View.OnClickListener {
	final String LOG_TAG = "DIALOG1";
	private OnCompleteListener mListener;
	Activity activ;
    EditText dom=null;
    EditText pod;
    EditText kv;
    DelayAutoCompleteTextView ac;
    Spinner  sp;
    /**
     * Set by setData; any value above 0 keeps pod and kv hidden, so they are neither shown nor
     * checked by onClick.
     */
    int idx=0;
    /**
     * Semicolon-separated prefill string from setData, read by onStart; it must be non-null by
     * then because it is split unconditionally.
     */
    String data;
    ArrayAdapter<String> adapter;
	/**
	 * Parallel to city_id: spinner position i shows city[i] and stands for city_id[i].
	 */
	String city[];
	int    city_id[];


    public dialog1() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	Log.d(LOG_TAG, "createView");
        getDialog().setTitle("Укажите точку маршрута");
        View v = inflater.inflate(R.layout.dialog1, null);
        v.findViewById(R.id.btnYes).setOnClickListener(this);
        	dom= (EditText) v.findViewById(R.id.dom);
        	pod= (EditText) v.findViewById(R.id.pod);
        	kv= (EditText) v.findViewById(R.id.kv);
        	ac= (DelayAutoCompleteTextView) v.findViewById(R.id.addr);
            sp = (Spinner) v.findViewById(R.id.city);
		
		// Visibility is reset here because the same fragment instance may build a new view after
		// fields were hidden the last time it was shown.
		dom.setVisibility(View.VISIBLE);
		pod.setVisibility(View.VISIBLE);
		kv.setVisibility(View.VISIBLE);
		if (idx>0) {
			pod.setVisibility(View.INVISIBLE);
			kv.setVisibility(View.INVISIBLE);
		}
        
        
        // activ is assigned in onAttach, which the fragment lifecycle runs before onCreateView.
        ac.setAdapter(new BookAutoCompleteAdapter(activ));
        ac.setLoadingIndicator((ProgressBar) v.findViewById(R.id.progress_bar));
        ac.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Book book = (Book) adapterView.getItemAtPosition(position);
                
                // An item with an empty name clears the field and leaves dom, pod and kv as they
                // were.
                if (book.name.equals("")) {
                	ac.setText("");                	
                } else {
                	// For example, name "Station" with address "Main St" shows "Station (Main
                	// St)", and an empty address shows just "Station".
                	ac.setText(book.name + (book.address.equals("")?"":(" ("+book.address+")")));
                	// When dom is 1 the fields are shown and cleared for entry; with idx > 0, pod
                	// and kv stay hidden but hold "0" so they still give a value in the result.
                	if (book.dom==1) {
                		Log.v("****","VISIBLE");
                		dom.setVisibility(View.VISIBLE);
                		pod.setVisibility(View.VISIBLE);
                		kv.setVisibility(View.VISIBLE);
                		dom.setText("");
                		pod.setText("");
                		kv.setText("");
                		if (idx>0) {
                			pod.setVisibility(View.INVISIBLE);
                			kv.setVisibility(View.INVISIBLE);
                			pod.setText("0");
                			kv.setText("0");
                		}
                	} else {
                		Log.v("****","HIDDEN");
                		// All three fields are hidden and filled with "0", which lets the
                		// empty-dom check in onClick pass and sends "0" for each of them.
                		dom.setVisibility(View.INVISIBLE);
                		pod.setVisibility(View.INVISIBLE);
                		kv.setVisibility(View.INVISIBLE);
                		dom.setText("0");
                		pod.setText("0");
                		kv.setText("0");                		
                	}
                }               
            }
        });
        
        
        return v;
    }
    
    
    
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        activ = activity;
    	Log.d(LOG_TAG, "ATTACH: " + activity);
    	Log.d(LOG_TAG, "1111111111111 : activity="+activity+" lay="+android.R.layout.simple_spinner_item+" city="+city);
        // Built from city, so this throws or shows nothing useful unless setCity ran first; the
        // spinner gets the adapter later, in onStart.
        adapter  = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, city);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
   
		try {
			// The host activity must implement OnCompleteListener; otherwise attaching fails with
			// a ClassCastException that names the activity.
			mListener = (OnCompleteListener)activity;
    	}
    	catch (ClassCastException e) {
	    	Log.d(LOG_TAG, "ATTACH FAIL: " + e);
    		throw new ClassCastException(activity.toString() 
    				+ " must implement OnCompleteListener");
    	}
    }    

    /**
     * Does the same setup as onAttach for a caller that binds the fragment to an activity itself.
     */
    public void link(Activity activity) {
    	super.onAttach(activity);
        activ = activity;
    	Log.d(LOG_TAG, "LINK: " + activity);
        adapter  = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, city);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);        
   
		try {
			mListener = (OnCompleteListener)activity;
    	}
    	catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString() 
    				+ " must implement OnCompleteListener");
    	}
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	Log.v("DIALOG","ONSTART");
    	// Set here rather than in onAttach because sp exists only after onCreateView has inflated
    	// the layout.
    	sp.setAdapter(adapter);
    	sp.setSelection(0);
        ac.setText("");
        dom.setText("");
        pod.setText("");
        kv.setText("");
        // For example, with data "5;Main St;12;0;0" and idx 0, the spinner moves to city id 5, dom
        // shows "12", and pod and kv are hidden because they are "0"; with fewer than five parts
        // all fields stay empty.
        String l2[]=data.split(";");
        if (l2.length>=5) {
        	Log.v("********",data+", "+idx);
            // l2[0] must be a number, otherwise Integer.valueOf throws; an unknown id gives
            // position -1 from findCityPos.
            sp.setSelection(findCityPos(Integer.valueOf(l2[0])));       	
            ac.setText(l2[1]);
            dom.setText(l2[2]);
            pod.setText(l2[3]);
            kv.setText(l2[4]);
        	// Each of "", " ", "0" and "undefined" counts as no value. This block only hides
        	// fields; it never shows any that are already hidden.
        	if (l2[2].equals("") || l2[2].equals(" ") || l2[2].equals("0") || l2[2].equals("undefined") ) dom.setVisibility(View.INVISIBLE);
        	if (l2[3].equals("") || l2[3].equals(" ") || l2[3].equals("0") || l2[3].equals("undefined") || (idx!=0)) pod.setVisibility(View.INVISIBLE);
        	if (l2[4].equals("") || l2[4].equals(" ") || l2[4].equals("0") || l2[4].equals("undefined") || (idx!=0)) kv.setVisibility(View.INVISIBLE);
        }
    }
    
    public void setData(int id,String dt) {
    	idx=id;
    	data=dt;
    }
    
    public void setCity(String data) {
		// Expects lines of the form "id:name"; for example, "5:North\n7:South" gives city_id {5,
		// 7} and city {"North", "South"}. A line without ':' or with a non-numeric id throws.
		String c1[]=data.split("\n");
		city=new String[c1.length];
		city_id=new int[c1.length];
		for (int i=0; i<c1.length; i++) {
			String c2[]=c1[i].split(":");
			city_id[i]=Integer.valueOf(c2[0]);
			city[i]=c2[1];
		}
    }
    
    public int findCityPos(int id) {
		// Linear search for the position of the id; returns -1 when no entry has it.
		for (int i=0; i<city_id.length;i++) if (city_id[i]==id) return i;
    	return -1;
    }
    
    public int getCity() {
    	int idx=sp.getSelectedItemPosition();
    	// A negative position, meaning nothing is selected, falls back to the first city.
    	if (idx<0) idx=0;
    	return city_id[idx];
    }
    
    public void onClick(View v) {
    	Log.d(LOG_TAG, "Dialog 1: " + ((Button)v).getText());
        String s0="";
        // The result string starts with the id of the selected city; the other parts are appended
        // only after validation.
        s0+=city_id[sp.getSelectedItemPosition()];       
                
        //Проверка наличия номера дома
        if (dom.getText().toString().equals("")) {
        	// The alert only stops the submission; the route dialog stays open so dom can be
        	// filled in.
        	AlertDialog.Builder builder = new AlertDialog.Builder(activ);
        	builder.setTitle("Ошибка!")
        	       .setMessage("Не указан номер дома.")
        	       .setCancelable(false)
        	       .setNegativeButton("\u041e\u041a",
        	    		   new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        	
        } else  if ((kv.getVisibility()==View.VISIBLE)&&(kv.getText().toString().equals(""))) {
       //Проверка наличия номера квартиры
        	AlertDialog.Builder builder = new AlertDialog.Builder(activ);
        	// This check is reached only when dom is filled, and it applies only while kv is
        	// visible, so a kv hidden by idx or by the chosen item is never checked.
        	builder.setTitle("Ошибка!")
        	       .setMessage("Не указан номер квартиры.")
        	       .setCancelable(false)
        	       .setNegativeButton("\u041e\u041a",
        	    		   new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	                dialog.cancel();
        	           }
        	});
        	AlertDialog alert = builder.create();
        	alert.show();
        	
        //Нет ошибок - выдаем данные
        } else {
        	// For example, city 5, address "Main St", dom "12", pod "1", kv "3" give "5;Main
        	// St;12;1;3", the same layout that setData and onStart read.
        	s0+=";"+ac.getText().toString();
        	s0+=";"+dom.getText().toString(); 
        	s0+=";"+pod.getText().toString();
        	s0+=";"+kv.getText().toString();

        	// The listener gets the string before the dialog is dismissed.
        	mListener.onComplete(s0);
        	dismiss();
        }

    }
    
    
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(LOG_TAG, "Dialog 1: onDismiss");
    }

    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(LOG_TAG, "Dialog 1: onCancel");
    }


    /**
     * Implemented by the host activity to receive the validated route point string.
     */
    public interface OnCompleteListener {
        public void onComplete(String dt);
    }
}
