package abix.taxic;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// README's start command: launches MainActivity as the launcher does, with no prefs set, and prints what
// the screen shows: each visible view's id and text.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	MainActivity a;

	@Test
	public void start() {
		a = Robolectric.setupActivity(MainActivity.class);
		System.out.println("== " + a.getTitle() + " ==");
		print(a.findViewById(android.R.id.content));
	}

	void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String id = v.getId() == View.NO_ID ? "-" : a.getResources().getResourceEntryName(v.getId());
			System.out.println(v.getClass().getSimpleName() + " " + id + ": \"" + t.getText() + "\""
					+ (t.getHint() == null ? "" : " (" + t.getHint() + ")"));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
