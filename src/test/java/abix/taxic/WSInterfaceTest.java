/*
 * Tests the WebView's "WS" JavaScript interface against a TaxiServer built from
 * stubs/taxiserver/data.txt. Callbacks are observed as the javascript: URLs the interface loads
 * into the page. Before each test, preferences are pointed at the server and a webActivity is set
 * up; after each test the server is closed. The tests cover framed socket messages and
 * reconnecting, waiting for a partial frame, reading the one-shot message, dialing and sharing,
 * APK update, the address dialog's street suggestions and house checks, and sendKey's HTTP call.
 */
package abix.taxic;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = WSInterfaceTest.WorkerFilter.class)
public class WSInterfaceTest {
	// Robolectric filters on the calling thread; the street search waits for a reply that the main thread
	// delivers, so it runs here on Filter's own worker thread as on a device.
	@Implements(Filter.class)
	public static class WorkerFilter {
		/**
		 * The Filter instance this shadow stands in for.
		 */
		@RealObject Filter real;

		@Implementation
		protected void filter(CharSequence constraint, Filter.FilterListener listener) {
			// Runs Filter's own code through @Direct rather than any shadow, so the work goes to
			// Filter's worker thread instead of running inline.
			reflector(FilterReflector.class, real).filter(constraint, listener);
		}
	}

	@ForType(Filter.class)
	interface FilterReflector {
		@Direct
		void filter(CharSequence constraint, Filter.FilterListener listener);
	}

	SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("taxi", 0);
	TaxiServer server;
	webActivity a;
	WSInterface ws;

	@Before
	public void start() throws Exception {
		// The ports in use are read back from server.frames and server.http.
		server = new TaxiServer(0, 0, "stubs/taxiserver/data.txt");
		// Written before the activity is set up; the tests read them back through getParams.
		prefs.edit().putString("taxi_host", "127.0.0.1:" + server.frames.getLocalPort())
				.putString("taxi_login", "9001234567").putString("taxi_name", "Иван").putString("password", "77").commit();
		a = Robolectric.setupActivity(webActivity.class);
		ws = (WSInterface) shadowOf(a.cfg.wv).getJavascriptInterface("WS");
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	// Runs the main looper until the page is handed a javascript: URL containing the text
	void await(String text) throws InterruptedException {
		// Runs up to 250 rounds of 20 ms, about 5 s, running the main looper each time because
		// callbacks reach the page through it. It fails with the last URL as the message.
		for (int i = 0; i < 250 && !shadowOf(a.cfg.wv).getLastLoadedUrl().contains(text); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(shadowOf(a.cfg.wv).getLastLoadedUrl(), shadowOf(a.cfg.wv).getLastLoadedUrl().contains(text));
	}

	@Test
	public void talksToServerOverFrames() throws Exception {
		// getParams gives host~login~password~name.
		String[] p = ws.getParams().split("~");
		assertEquals("9001234567~77~Иван", p[1] + "~" + p[2] + "~" + p[3]);
		ws.connect("ws://" + p[0]);
		await("javascript:_ws._onConnect();");
		lxClient first = ws.WS;
		ws.connect("ws://" + p[0]);
		// A second connect must close the first client. This waits up to 5 s for the old client to
		// drop and the new one to connect.
		for (int i = 0; i < 250 && (first.isConnected() || !ws.WS.isConnected()); i++) Thread.sleep(20);
		assertFalse(first.isConnected());
		// Points are city;street;house;entrance;flat. The reply shows cities 1 and 2 as Сургут and
		// Нижневартовск, and omits the zero fields of the second point.
		ws.send("{\"act\":\"order\",\"login\":\"9001234567\",\"name\":\"Иван\",\"from\":\"1;Ленина;5;2;12\",\"to\":\"2;Автовокзал;0;0;0\"}");
		await("javascript:_ws._onMessage('{\"act\":\"order\",\"text\":\"Заказ принят: Иван (9001234567), от Сургут, Ленина, д. 5, кв. 12 до Нижневартовск, Автовокзал\"}');");
		server.close();
		// With the server gone, the client reports code 0 and reason EOF.
		await("javascript:_ws._onDisconnect(0,'EOF');");
		// Quotes and the backslash must survive escaping into the JS string; jsArg decodes the
		// argument back.
		ws.onMessage("say \"it's\" \\ ok".getBytes(UTF_8));
		await("say");
		assertEquals("say \"it's\" \\ ok", WebActivityTest.jsArg(shadowOf(a.cfg.wv).getLastLoadedUrl()));
	}

	@Test
	public void waitsForRestOfFrameWithoutSpinning() throws Exception {
		// A loopback socket with backlog 1 plays the server, so the test controls how each byte
		// arrives.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ws.connect("ws://127.0.0.1:" + peer.getLocalPort());
			Socket s = peer.accept();
			// Sends only the first three bytes of a frame. Its payload 'hi' and closing '*' come
			// later.
			s.getOutputStream().write(new byte[] {'#', 2, 0});
			Thread.sleep(200);
			// The reader thread is found by a stack frame of the anonymous class lxClient$1.
			Thread reader = Thread.getAllStackTraces().entrySet().stream()
					.filter(e -> Arrays.toString(e.getValue()).contains("lxClient$1")).findFirst().get().getKey();
			ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
			long t0 = cpu.getThreadCpuTime(reader.getId());
			Thread.sleep(250);
			s.getOutputStream().write(new byte[] {0, 0, 'h'});
			Thread.sleep(250);
			// Over 250 ms of waiting the reader may use under 100 ms of CPU (100_000_000 ns), so
			// it must block rather than poll.
			assertTrue(cpu.getThreadCpuTime(reader.getId()) - t0 < 100_000_000L);
			s.getOutputStream().write(new byte[] {'i', '*'});
			// Finishing the frame delivers 'hi' to the page.
			await("_onMessage('hi')");
		}
	}

	@Test
	public void paramsComeFromChosenServerEntryAndMessageIsReadOnce() {
		prefs.edit().putString("msg", "Машина подана").commit();
		assertEquals("Машина подана", ws.getMsg());
		// The message is cleared after the first read, and to_open becomes -1.
		assertEquals("", ws.getMsg());
		assertEquals(-1, prefs.getInt("to_open", 0));
		Intent entry = new Intent(a, webActivity.class).putExtra("taxi_server", "127.0.0.1:3499")
				.putExtra("taxi_login", "demo").putExtra("taxi_password", "secret");
		a = Robolectric.buildActivity(webActivity.class, entry).setup().get();
		// The interface fetched earlier now reports the new entry's server, login and password,
		// while the name still comes from preferences.
		assertEquals("127.0.0.1:3499~demo~secret~Иван", ws.getParams());
	}

	@Test
	public void deviceActions() throws Exception {
		ws.call("9001234567");
		Intent dial = shadowOf(a).getNextStartedActivity();
		// call opens the dialer with the number, not a direct call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:9001234567", dial.getDataString());
		ws.share("Еду");
		assertEquals("Еду", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Serves a 3-byte file on a free loopback port.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/taxic.apk", ex -> {
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write(new byte[] {1, 2, 3});
			ex.close();
		});
		http.start();
		try {
			// update returns 1 when the download succeeds and 0 for a bad URL.
			assertEquals(1, ws.update("http://127.0.0.1:" + http.getAddress().getPort() + "/taxic.apk"));
		} finally {
			http.stop(0);
		}
		File apk = new File(a.getExternalFilesDir("download"), "taxic.apk");
		assertEquals(3, Files.readAllBytes(apk.toPath()).length);
		// After saving the download as taxic.apk in the external "download" folder, update starts
		// an install intent for that file with the APK MIME type.
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals(0, ws.update("no such url"));

		ws.exit();
		assertTrue(a.isFinishing());
	}

	@Test
	public void addressDialogSuggestsStreetsAndChecksHouse() throws Exception {
		// Street suggestions come from the server, so the dialog is opened only once connected.
		ws.connect("ws://127.0.0.1:" + server.frames.getLocalPort());
		await("_onConnect");
		// Cities are "id:name" lines.
		ws.setCities("1:Сургут\n2:Нижневартовск");
		// Opens the dialog for point 0 with no address; the dialog is shown through the main
		// looper, hence the idle.
		ws.showDialogAddress(0, "");
		shadowOf(Looper.getMainLooper()).idle();
		dialog1 d = Config.dlg1;
		d.ac.setText("вокз");
		// Moves the main looper a full second on, so any delayed filter request fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListAdapter rows = d.ac.getAdapter();
		// Suggestions arrive from the worker thread; they are polled for up to 150 × 20 ms = 3 s.
		for (int i = 0; i < 150 && rows.getCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Book place = (Book) rows.getItem(0);
		// dom 0 marks a place that needs no house number.
		assertEquals("Вокзал|Центр|0", place.name + "|" + place.address + "|" + place.dom);

		View ok = d.getView().findViewById(R.id.btnYes);
		d.ac.setText("Ленина");
		// Ленина needs a house number, then a flat, and the alerts come in that order.
		ok.performClick();
		assertEquals("Не указан номер дома.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		d.dom.setText("5");
		ok.performClick();
		assertEquals("Не указан номер квартиры.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		d.pod.setText("2");
		d.kv.setText("12");
		ok.performClick();
		// Point 0 with city 1 is passed back as setwaypoint('city;street;house;entrance;flat').
		assertEquals("javascript:setwaypoint('1;Ленина;5;2;12');", shadowOf(a.cfg.wv).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		// Reopening with an address string fills the street field from it.
		ws.showDialogAddress(1, "2;Автовокзал;0;0;0");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Автовокзал", ((TextView) d.getView().findViewById(R.id.addr)).getText().toString());
	}

	@Test
	public void sendKeyReachesServer() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stub server prints what it received, so System.out is captured and restored in
		// finally.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The key holds a space and '&' to check URL encoding; the server prints the decoded
			// value.
			assertEquals("ok", new sendKey(a).execute("127.0.0.1:" + server.http.getAddress().getPort(), "9001234567", "id 1&2").get());
		} finally {
			System.setOut(out);
		}
		assertEquals("sendKey login=9001234567 key=id 1&2\n", new String(printed.toByteArray(), UTF_8));
	}
}
