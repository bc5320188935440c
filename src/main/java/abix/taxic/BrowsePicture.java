/*
 * Profile screen that loads an avatar and the name, status and info texts from files under
 * Config.homePath and lets the user pick a new picture from the gallery. On save it writes the
 * texts back, and if a picture was picked it also writes the avatar at three square sizes. The
 * changed flag links onActivityResult to savePref. The static helpers form a file layer:
 * scaleImage decodes a file or stream, scaleBitmap resizes and JPEG-encodes it, and
 * saveBytesToFile writes the bytes. readFile, readTextFile and file2base64 read files back.
 */
package abix.taxic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class BrowsePicture extends Activity {
    private static final int SELECT_PICTURE = 1;

    private String selectedImagePath;
    ImageView imageview;
    EditText txtName, txtStat, txtInfo;
    Button btn;

    String TAG = "BrImg";
    /**
     * Set only by a successful gallery pick, so the avatar files are rewritten only after the user
     * chose a new picture.
     */
    Boolean changed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.pref);

        imageview = (ImageView) findViewById(R.id.imageView1);
        imageview.setImageURI(Uri.parse(Config.homePath+"avaBig.jpg"));

        txtName = (EditText) findViewById(R.id.editMyName);
        // readTextFile returns "" when the file cannot be read, so a first launch shows empty
        // fields.
        txtName.setText(readTextFile(Config.homePath+"name.txt"));
        txtStat = (EditText) findViewById(R.id.editMyStatus);
        txtStat.setText(readTextFile(Config.homePath+"status.txt"));
        txtInfo = (EditText) findViewById(R.id.editMyInfo);
        txtInfo.setText(readTextFile(Config.homePath+"info.txt"));
    }

    public void onEnterClick(View v) {
 
    	Intent chooseImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(chooseImageIntent, SELECT_PICTURE);
 
    }

    public void savePref(View v) {
        // The drawing cache is enabled only in the SELECT_PICTURE branch, the same branch that
        // sets changed, so photo is used only when it was enabled.
        Bitmap photo = imageview.getDrawingCache();
        if (changed) {
        	// Each size is an exact square, so a non-square picture is stretched rather than
        	// cropped.
        	scaleBitmap(photo, 256, 256, Config.homePath+"avaBig.jpg");
        	scaleBitmap(photo, 64, 64, Config.homePath+"avaMedium.jpg");
        	scaleBitmap(photo, 32, 32, Config.homePath+"avaSmall.jpg");
        }
        saveStringToFile(txtName.getText().toString(),Config.homePath+"name.txt");
        saveStringToFile(txtStat.getText().toString(),Config.homePath+"status.txt");
        saveStringToFile(txtInfo.getText().toString(),Config.homePath+"info.txt");
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch(requestCode) { 
        // Request code 0 only displays the image without setting changed; this activity itself
        // starts only SELECT_PICTURE.
        case 0:
            if(resultCode == RESULT_OK){  
                Uri selectedImage = imageReturnedIntent.getData();
                imageview.setImageURI(selectedImage);
            }

            break; 
        case SELECT_PICTURE:
            if(resultCode == RESULT_OK){  
                Uri selectedImage = imageReturnedIntent.getData();
                imageview.setDrawingCacheEnabled(true);
                imageview.setImageURI(selectedImage);
                changed = true;
            }

            break;
        }
    }

     /** @param realImage Bitmap
      *  @param maxImageSize float
      *  @param filter bool filtering? 
      */  
     /**
      *  This method takes the bitmap you provide and scales it to fit a square
      *  rect of (maxImageSize x maxImageSize) retaining original aspect ratio and
      *  then returns the Bitmap. 
      */
     public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
            // Example: a 400x200 image with maxImageSize 100 gives ratio min(0.25, 0.5) = 0.25, so
            // the result is 100x50.
            float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
            int width = Math.round(ratio * realImage.getWidth());
            int height = Math.round(ratio * realImage.getHeight());
 
            Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height,
                   filter);
            return newBitmap;
     }

     public static boolean scaleImage(String fnameSrc, int x, int y, String fname) {
 		Bitmap photo = BitmapFactory.decodeFile(fnameSrc);
 		return scaleBitmap(photo, x, y, fname);
     }

     public static boolean scaleImage(InputStream is, int x, int y, String fname) {
 		Bitmap photo = BitmapFactory.decodeStream(is);
 		return scaleBitmap(photo, x, y, fname);
     }
     
     public static boolean scaleBitmap(Bitmap photo, int x, int y, String fname) {
    	 Log.d("BitMap resize", "FILE: "+fname);
 		// Unlike scaleDown, this ignores aspect ratio and produces exactly x by y, encoded as JPEG
 		// at quality 80.
 		Bitmap bitmap = Bitmap.createScaledBitmap(photo, x, y, false);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
         return saveBytesToFile(bytes.toByteArray(), fname);
     }
     
     public static boolean saveFile(String fname, byte[] bytes) {
    	 return saveBytesToFile(bytes, fname);
     }
     
     public static boolean saveBytesToFile(byte[] bytes, String fname) {
         boolean saved = true;
         try {
        	Log.d("SaveFile", "FILE: "+fname);
            File f = new File(fname);
            // createNewFile does nothing if the file exists. FileOutputStream then truncates it,
            // so the old content is replaced. A missing parent directory throws IOException,
            // reported as false.
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes);
            fo.close();
         } catch (IOException e) {
             e.printStackTrace();
             Log.d("SaveFile", "failed... ");
             saved = false;
         }
         return saved;
     }
     
     public static boolean saveStringToFile(String data, String fname) {
    	 // getBytes uses the platform default charset, the same one readTextFile decodes with, so
    	 // the two round-trip.
    	 return saveBytesToFile(data.getBytes(), fname);
     }
     
     public static String readTextFile(String fname) {
    	Log.d("ReadFile", fname);
    	byte[] buf = readFile(fname);
    	if (null == buf) return "";
    	else return new String(buf);
     }

     
     /**
      * Rebuilds the text line by line, so line endings become '\n' and non-empty files always end
      * with one; a read failure returns "".
      */
     public static String readTextFile3(String fname) {
    	 Log.d("ReadFile", fname);
    	 File file = new File(fname);

    	 StringBuilder text = new StringBuilder();

    	 try {
    	     BufferedReader br = new BufferedReader(new FileReader(file));
    	     String line;

    	     while ((line = br.readLine()) != null) {
    	         text.append(line);
    	         text.append('\n');
    	     }
    	     br.close();
    	 } catch (IOException e) {
			Log.d("ReadFile", "failed... "+e.toString());
			return "";
    	 }
		return text.toString();
     }
     
     /**
      * Reads the first line of a private app file.
      * @param fname
      * @return
      */
     public String readTextFile2(String fname) {
        // openFileInput resolves fname inside the app's private files directory, unlike the
        // absolute paths the static readers take; only the first line is kept.
        StringBuffer storedString = new StringBuffer();
		Log.d("ReadFile", fname);
        try {    
	          FileInputStream fis = openFileInput(fname);
	          DataInputStream dataIO = new DataInputStream(fis);

	          String strLine = dataIO.readLine();
	          if (strLine != null) storedString.append(strLine);

	          dataIO.close();
	          fis.close();    
        } catch (Exception e) {
        	Log.d("ReadFile", "failed... "+e.toString());
            return "";
        }
        return storedString.toString();
     }
     
     public static String file2base64(String fname) {
    	 byte[] buf = readFile(fname);
    	 // A missing file and an empty file both map to "". Base64.DEFAULT inserts line breaks in
    	 // the output.
    	 if (buf == null) return ""; 
    	 else if (buf.length==0) return "";
    	 else return Base64.encodeToString(buf, Base64.DEFAULT);
     }
     
     public static byte[] readFile(String fname) {
    	 Log.d("ReadFileB", fname);
    	 byte[] buf=null; 
    	 File fr = new File(fname);
    	 try {
			FileInputStream is = new FileInputStream(fr);
			// The buffer is sized from available(), which for a local file is its remaining
			// length, and is filled by a single read.
			int len = is.available();
			buf = new byte[len];
			is.read(buf);
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
    	 // buf stays null when opening or reading throws; readTextFile and file2base64 check for
    	 // that.
    	 return buf;
     }
     
}
