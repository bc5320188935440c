/*
 * Supplies a dropdown of street suggestions that are fetched from a server for the text typed so
 * far. The filter's performFiltering runs on a worker thread and calls findBooks. findBooks sends
 * a JSON request through Config.ws, then waits on the webActivity's getStreets2sem monitor for up
 * to two seconds for the reply to appear in wa.getStreets2. The parsed Book rows go to
 * publishResults, which swaps them into mResults and refreshes the list. Config.ws and Config.dlg1
 * must be set before filtering starts.
 */
package abix.taxic;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BookAutoCompleteAdapter extends BaseAdapter implements
		Filterable {

	webActivity wa;
	private static final int MAX_RESULTS = 10;
	private final Context mContext;

	private List<Book> mResults;

	/**
	 * The Activity must be a webActivity, or the cast throws; findBooks reads and writes its
	 * getStreets2 fields.
	 */
	public BookAutoCompleteAdapter(Activity act) {

		wa = ((webActivity) act);
		Log.v("BACA", "WA="+wa);
		mContext = act.getBaseContext();
		mResults = new ArrayList<Book>();
	}


	@Override
	public int getCount() {
		return mResults.size();
	}

	@Override
	public Book getItem(int index) {
		return mResults.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.simple_dropdown_item_2line, parent, false);
		}

		Book book = getItem(position);

		((TextView) convertView.findViewById(R.id.text1)).setText(book.name);
		((TextView) convertView.findViewById(R.id.text2)).setText(book.address);

		return convertView;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint yields a count of 0, which publishResults handles by
				// invalidating without replacing mResults.
				if (constraint != null) {
					List<Book> books = findBooks(constraint.toString());
					filterResults.values = books;
					filterResults.count = books.size();
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				if (results != null && results.count > 0) {
					mResults = (List<Book>) results.values;
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	private List<Book> findBooks(String mask) {

		List<Book> blist = new ArrayList<Book>();
		int city_id = Config.dlg1.getCity();
		// JSONObject.quote escapes quotes and backslashes typed by the user, so the mask cannot
		// break the request.
		String js = "{\"act\":\"getStreets2\", \"city_id\" : \""+city_id+"\", \"park_id\" : \"9\", \"mask\":" + JSONObject.quote(mask)
				+ "}";
		// "*" marks the reply as pending; if the value is still "*" or empty after the wait, an
		// empty list is returned.
		wa.getStreets2 = "*";
		Config.ws.send(js);

		// Wait up to 2 seconds for the server response
		synchronized (wa.getStreets2sem) {
        	try {
        		// wait releases the monitor and returns when another thread calls notify on
        		// getStreets2sem or after 2000 ms, whichever comes first.
        		wa.getStreets2sem.wait(2000);
        	} catch (Exception ex) {
        		Log.v("BACA", "Ex: "+ex);
        	}			
		}
		
		if (wa.getStreets2.equals("") || wa.getStreets2.equals("*")) return blist;
		
		try {
 		   // Example: text "12\tLenina (Center)\n15\tMira" yields Book("Lenina","Center",12) and
 		   // Book("Mira","",15). A line without a tab or with a non-numeric id throws, so the rows
 		   // parsed so far are returned without the blank tail.
 		   JSONObject js1 = new JSONObject(wa.getStreets2);
 		   String js2 = js1.getString("text");
 		   String[] s = js2.split("\n");
 		   int dom=0,i;
 		   String name, address;
 		   for (i=0; i<s.length; i++) {
 			   String[] s2 = s[i].split("\t");
 			   dom = Integer.valueOf(s2[0]);
 			   address = "";
 			   name = s2[1];
 			   if (name.contains("(")) {
 				   String[] tmp = name.split("[(]");
 				   name = tmp[0].trim();
 				   address = tmp[1].replace(')', ' ').trim();
 			   }
 			   blist.add(new Book(name, address, dom));
 		   }
 		   // Trailing empty entries
 		   blist.add(new Book("", "", 0));
 		   blist.add(new Book("", "", 0));
 		   blist.add(new Book("", "", 0));
 		   blist.add(new Book("", "", 0));
 		   blist.add(new Book("", "", 0));
		} catch(Exception ex) {
			Log.v("BACA", "EX: "+ex);
		}
	    
		return blist;
	}

}
