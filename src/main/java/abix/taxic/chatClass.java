/*
 * Holds one paired device's display profile and connection flags, filled by load from a per-device
 * folder under Config.appDataPath.
 */
package abix.taxic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.File;

public class chatClass {
	String name = "myname", status = "unknown", img = "", ico = "", path;
	BluetoothDevice device = null;
	BluetoothSocket socket = null;
	int is_connected = 0, is_linked = 0, is_asked = 0, curr_uuid, is_inrange = 0, buflen=0;
	byte [] buffer = null;
	public int mState = 0;
	// load params from disk
	public int load(String addr) {
		Log.d("chatClass", "LOAD: "+addr);
		// Colons in the address become dashes for the folder name, so "AA:BB" becomes folder
		// "AA-BB/".
		addr=addr.replace(':','-');
		path = Config.appDataPath + addr + "/";
		ico = path + "avaSmall.jpg";
		img = path + "avaMedium.jpg";
		File dir = new File(path);
		// Returns 0 when the folder is absent. ico, img and path are already set, while name and
		// status keep their defaults.
		if (!dir.exists())
			return 0;
		name = BrowsePicture.readTextFile(path + "name" + ".txt");
		// Falls back to the Bluetooth device name, which needs device to be set before load is
		// called.
		if (name.equals(""))name = device.getName();
		status = BrowsePicture.readTextFile(path + "status" + ".txt");
		img = path + "avaMedium.jpg";
		return 1;
	}
}
