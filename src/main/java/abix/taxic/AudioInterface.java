/*
 * Exposes one MediaPlayer to WebView JavaScript so page script can load, play, pause, stop, set
 * volume and mute audio. The load, play, pause, stop, setVolume and setMute calls catch player
 * exceptions, store "ok" or the exception text in err and return it, so getErr can report the last
 * outcome later. stat follows the player across calls: load must succeed before play works, and
 * onCompletion resets stat to ready when playback ends.
 */
package abix.taxic;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.IOException;

public class AudioInterface implements MediaPlayer.OnCompletionListener {
	//TAXIC API
	//load(String aud, boolean looping)
	//play()
	//pause()
	//stop()
 
	MediaPlayer mp;
	int stat = 0; // 0 not loaded, 1 ready, 2 paused, 3 playing
	boolean mute = false; 
    /**
     * Kept so that unmuting restores these levels; 0.7 applies until setVolume is first called.
     */
    float left = 0.7f;
	float right = 0.7f;
 	String err = "ok";
    Context mContext;
 
    //Constructor
    AudioInterface(Context c) {
        this.mContext = c;
        mp = new MediaPlayer();
 		mp.setOnCompletionListener(this);
    }
    
    /**
     * Only the context is replaced; the player and its loaded audio are kept.
     */
    public void link(Context c){
    	 this.mContext = c;
    }
    
    @JavascriptInterface
    public void alert(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }  
    
    //load audio
    @JavascriptInterface
    public String load(String aud, boolean looping){
		try {
			Log.i("MP",aud);
			Uri myUri = Uri.parse(aud); 
			// Reset returns the player to the idle state, which setDataSource requires. Stat is
			// cleared first, so a failure leaves it at 0. Pause and stop only where the player allows them.
			if (stat > 1) mp.pause();
			// Runs only after a successful load, so stop is called while the player is prepared,
			// paused or playing.
			if (stat > 0) mp.stop();			
			mp.reset();
			stat = 0;
			mp.setDataSource(mContext, myUri);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);	
			// Synchronous: the call returns only when the source is ready, so stat becomes 1 only
			// after a completed prepare.
			mp.prepare();
			mp.setLooping(looping);
			stat = 1;
			err = "ok";
		} catch (IllegalArgumentException e) {
			Log.i("MP",e.toString());
			e.printStackTrace();
			stat = 0;
			err = e.toString();
		} catch (IllegalStateException e) {
			Log.i("MP",e.toString());
			e.printStackTrace();
			stat = 0;
			err = e.toString();
		} catch (IOException e) {
			Log.i("MP",e.toString());
			e.printStackTrace();			
			stat = 0;
			err = e.toString();
		}
		return err;
    }
    
	@JavascriptInterface   	
    public String play() {
    	Log.i("MP","PLAY");
		try {
			// With nothing loaded (stat 0), this throws IllegalStateException, which is caught;
			// stat keeps its old value and err holds the message.
			mp.start();
			stat = 3;
			err = "ok";
		} catch (IllegalArgumentException e) {
			Log.i("MP",e.toString());
			e.printStackTrace();	
			err = e.toString();
		} catch (IllegalStateException e) {
			Log.i("MP",e.toString());
			e.printStackTrace();	
			err = e.toString();
		}
		return err;
    }
	
	@JavascriptInterface   
    public String pause(){
		try {
			mp.pause();
			stat = 2;
			err = "ok";
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			err = e.toString();
		} catch (IllegalStateException e) {
			e.printStackTrace();	
			err = e.toString();
		}
		return err;
    }
 
	@JavascriptInterface   	
    public String stop() {
		try {
			// Pausing and seeking to 0 keeps the player prepared, so play restarts from the
			// beginning without another load.
			mp.pause();
			mp.seekTo(0);		
			stat = 1;
			err = "ok";
		} catch (IllegalArgumentException e) {
			e.printStackTrace();	
			err = e.toString();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			err = e.toString();
		}
		return err;
    }
	
    @JavascriptInterface
    public String setVolume(float left,float right){
		try {
			mp.setVolume(left,right);
			// Stored only after the player accepts the levels, so a failure leaves the previous
			// values for unmuting.
			this.left = left;
			this.right = right;
			err = "ok";
		} catch (IllegalArgumentException e) {
			e.printStackTrace();	
			err = e.toString();
		} catch (IllegalStateException e) {
			e.printStackTrace();	
			err = e.toString();
		}
		return err;
    }
    
    @JavascriptInterface
    public String setMute(boolean mute){
		try {
			if (mute) {
				// Muting leaves left and right unchanged, so setMute(false) brings back the
				// earlier volume.
				mp.setVolume(0,0);
			} else {
				mp.setVolume(left,right);
			}
			this.mute = mute;
			err = "ok";
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			err = e.toString();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			err = e.toString();
		}
		return err;
    }    
    
	@JavascriptInterface   
    public int getStat() {
        return stat;
    }
	@JavascriptInterface   
    public String getErr() {
        return err;
    }
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Not called for looping audio, since it never reaches its end.
		stat = 1; //audio completed play
	}
    
}
