/*
 * Tests the profile screen. It reads name, status and info text files from Config.homePath and
 * writes them back on Save. Avatar files are written in three widths only after a picture is
 * picked. A newly opened screen then shows the saved avatar.
 */
package abix.taxic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowsePictureTest {
	static String home(String name) {
		return Config.homePath + name;
	}

	static int width(String fname) {
		return BitmapFactory.decodeFile(fname).getWidth();
	}

	@Test
	public void showsAndSavesProfile() {
		// Removes avatars left by earlier runs, so the check that none exists after a plain save
		// means something.
		for (String f : new String[] {"avaBig.jpg", "avaMedium.jpg", "avaSmall.jpg"}) new File(home(f)).delete();
		BrowsePicture.saveStringToFile("Иван", home("name.txt"));
		BrowsePicture.saveStringToFile("Свободен", home("status.txt"));
		BrowsePicture.saveStringToFile("Водитель", home("info.txt"));
		BrowsePicture a = Robolectric.setupActivity(BrowsePicture.class);
		assertEquals("Иван|Свободен|Водитель", a.txtName.getText() + "|" + a.txtStat.getText() + "|" + a.txtInfo.getText());

		a.txtStat.setText("Занят");
		SettingsTest.click(a, "Сохранить");
		assertEquals("Занят", BrowsePicture.readTextFile(home("status.txt")));
		// Saving without a picked picture writes no avatar.
		assertFalse(new File(home("avaBig.jpg")).exists());

		SettingsTest.click(a, "Выбрать фото");
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		String picture = Config.appDataPath + "picked.jpg";
		BrowsePicture.saveBytesToFile(new byte[0], picture);
		// Writes a 300x200 JPEG at the picked path to stand as the gallery image.
		BrowsePicture.scaleBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), 300, 200, picture);
		// Answers the pick request with the file URI, as the gallery would.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(picture))));
		// Result handling is finished on the main looper, so it is run before saving.
		shadowOf(Looper.getMainLooper()).idle();
		SettingsTest.click(a, "Сохранить");
		// From a 300-wide source, the saved avatars are 256, 64 and 32 pixels wide.
		assertEquals(256, width(home("avaBig.jpg")));
		assertEquals(64, width(home("avaMedium.jpg")));
		assertEquals(32, width(home("avaSmall.jpg")));

		assertNotNull(Robolectric.setupActivity(BrowsePicture.class).imageview.getDrawable());
	}
}
