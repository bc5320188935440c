/*
 * Holds process-wide static state: storage paths under external storage and the shared audio,
 * storage, Bluetooth, WS and dialog instances that other classes reach through Config. The static
 * initializer creates the home directory when the class first loads.
 */
package abix.taxic;

import android.os.Environment;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Config {
	static public final boolean D = true;
	static public String appDataPath = Environment.getExternalStorageDirectory()+File.separator+"taxi"+File.separator;
	static public String homePath = appDataPath+"home"+File.separator;
	static {
		new File(homePath).mkdirs();
	}

	static public AudioInterface au = null;
	static public StorageInterface st = null;
	static public BluetoothInterface bt = null;
	public static BluetoothChatService mChatService = null;
	public static WSInterface ws = null;
	static public dialog1 dlg1 = null;
	
	public WebView wv = null;
	
	public static void log(String data) {
		try {
        	String fname=Config.appDataPath+"log.txt";
        	File f = new File(fname);
        	if (!f.exists()) f.createNewFile();
			// Append mode, so each call adds one line to log.txt.
			FileWriter fo = new FileWriter(f, true);
			fo.append(data+"\n");
			fo.flush();
			fo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
}
