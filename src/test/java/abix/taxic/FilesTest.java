/*
 * Tests BrowsePicture's static file and bitmap helpers, chatClass loading a contact from its
 * folder, Config.log appending, and lxClient.enc escaping. Files go under Config.appDataPath.
 * Missing files show what each reader returns on absent input.
 */
package abix.taxic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	@Test
	public void fileHelpersRoundTripAndMissingFilesReadEmpty() throws Exception {
		String text = Config.appDataPath + "text.txt", bin = Config.appDataPath + "data.bin";
		BrowsePicture.saveStringToFile("Привет\nмир", text);
		assertEquals("Привет\nмир", BrowsePicture.readTextFile(text));
		// readTextFile3 adds a newline after every line, including the last; readTextFile returns
		// the text as written.
		assertEquals("Привет\nмир\n", BrowsePicture.readTextFile3(text));
		// Base64.DEFAULT ends the encoding with a line break, so the helper's output must match
		// that form exactly.
		assertEquals(Base64.encodeToString("Привет\nмир".getBytes(UTF_8), Base64.DEFAULT), BrowsePicture.file2base64(text));
		byte[] bytes = {0, 1, -1, 42};
		BrowsePicture.saveFile(bin, bytes);
		assertArrayEquals(bytes, BrowsePicture.readFile(bin));
		// saveBytesToFile replaces the four bytes instead of appending to them.
		BrowsePicture.saveBytesToFile(new byte[] {7}, bin);
		assertArrayEquals(new byte[] {7}, BrowsePicture.readFile(bin));

		String missing = Config.appDataPath + "missing.txt";
		// Missing files read as empty strings, except that readFile returns null.
		assertEquals("", BrowsePicture.readTextFile(missing));
		assertEquals("", BrowsePicture.readTextFile3(missing));
		assertEquals("", BrowsePicture.file2base64(missing));
		assertNull(BrowsePicture.readFile(missing));

		BrowsePicture a = Robolectric.setupActivity(BrowsePicture.class);
		// Mode 0 is MODE_PRIVATE. readTextFile2 reads by name from the app's private files and
		// returns only the first line.
		FileOutputStream out = a.openFileOutput("first.txt", 0);
		out.write("first\nsecond".getBytes(UTF_8));
		out.close();
		assertEquals("first", a.readTextFile2("first.txt"));
		assertEquals("", a.readTextFile2("missing.txt"));
	}

	@Test
	public void scalingKeepsOrIgnoresProportions() {
		Bitmap wide = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
		// With the proportional flag, 800x400 capped at 256 becomes 256x128.
		Bitmap down = BrowsePicture.scaleDown(wide, 256, true);
		assertEquals("256x128", down.getWidth() + "x" + down.getHeight());
		String src = Config.appDataPath + "wide.jpg", dst = Config.appDataPath + "square.jpg";
		BrowsePicture.scaleBitmap(wide, 800, 400, src);
		// scaleImage stretches to exactly 32x32 and ignores the 2:1 source shape.
		BrowsePicture.scaleImage(src, 32, 32, dst);
		Bitmap square = android.graphics.BitmapFactory.decodeFile(dst);
		assertEquals("32x32", square.getWidth() + "x" + square.getHeight());
	}

	@Test
	public void contactLoadsFromItsFolder() {
		// The folder name is the id with ':' replaced by '-'.
		String dir = Config.appDataPath + "00-11-22-33-44-55/";
		new File(dir).mkdirs();
		BrowsePicture.saveStringToFile("Пётр", dir + "name.txt");
		BrowsePicture.saveStringToFile("В пути", dir + "status.txt");
		chatClass c = new chatClass();
		// load returns 1 when the folder exists, setting img to avaMedium.jpg and ico to
		// avaSmall.jpg there. It returns 0 for an unknown id.
		assertEquals(1, c.load("00:11:22:33:44:55"));
		assertEquals("Пётр|В пути|" + dir + "avaMedium.jpg|" + dir + "avaSmall.jpg", c.name + "|" + c.status + "|" + c.img + "|" + c.ico);
		assertEquals(0, new chatClass().load("99:99"));
	}

	@Test
	public void logAppendsLines() {
		// Deleted first, because log appends and would keep earlier lines.
		new File(Config.appDataPath + "log.txt").delete();
		Config.log("первая");
		Config.log("вторая");
		assertEquals("первая\nвторая\n", BrowsePicture.readTextFile(Config.appDataPath + "log.txt"));
	}

	@Test
	public void encEscapesCyrillicAndDropsAboveBrace() {
		assertEquals("\\u0410\\u044f {x}", new lxClient(null, null, null).enc("Ая {x}~ё"));
	}
}
