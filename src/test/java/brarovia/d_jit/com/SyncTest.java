/*
 * Tests of camera syncing against a sync server that runs as a separate Java process from
 * stubs/SyncServer.java. A second device posts a camera to the server over HTTP, then the app's
 * automatic and menu-driven syncs are checked through the server's log, the progress dialog, the
 * toasts and the rows of the camera table. The server's output is read into serverLog on a daemon
 * thread, and the tests wait on its size; @After stops the process.
 */
package brarovia.d_jit.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8, against the stand-in sync server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	Process server;
	final List<String> serverLog = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void device() {
		// Gives this phone the id device-1, which the server names in its log.
		Settings.System.putString(Phone.app().getContentResolver(), Settings.System.ANDROID_ID, "device-1");
	}

	void startServer() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// Starts the Java launcher of the JDK running the tests with the single source file.
		server = new ProcessBuilder(java, "stubs/SyncServer.java").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Waits for the server's first line, so nothing is posted before it listens.
		assertTrue(out.readLine().contains("listening"));
		Thread reader = new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null; ) serverLog.add(line);
			} catch (Exception e) {
			}
		});
		// As a daemon, the reader cannot keep the test JVM alive; an exception, as when the stream
		// closes, ends the loop.
		reader.setDaemon(true);
		reader.start();
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// Waits until the process has ended, before the next test starts.
			server.waitFor();
		}
	}

	/** Another phone reports a camera: the road north, 1.5 km on. */
	void otherDeviceAdds(double lat, double lon) throws Exception {
		// The second point lies 100 m south of the first; maxId 0 is in the same request as the
		// add.
		String xml = "<info id=\"device-2\"><add lat=\"" + lat + "\" lng=\"" + lon + "\" lat2=\"" + Phone.north(lat, -100)
				+ "\" lng2=\"" + lon + "\" type=\"c\"/><sync maxId=\"0\"/></info>";
		// No port is given, so the post goes to the default HTTP port on this machine.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/ARS/Update").openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			// The XML is sent form-encoded as the value of the key foo.
			o.write(("foo=" + URLEncoder.encode(xml, "UTF-8")).getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	String row(String where) {
		try (Cursor c = Phone.cameras("type, public_id, ignored, notified", where)) {
			// Null columns come out as the text "null", which is what the expected strings compare
			// with.
			return c.moveToFirst() ? c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getString(3) : null;
		}
	}

	@Test
	public void syncSendsOwnAndIgnoredCamerasAndStoresTheAnswer() throws Exception {
		startServer();
		double lat = 55.0, lon = 37.0;
		otherDeviceAdds(Phone.north(lat, 1500), lon);

		ARService s = Phone.startService(new Intent(Phone.app(), ARService.class));
		ActivityController<Controls> controls = Phone.openControls();
		// the database holds only its seed row, so Controls syncs by itself
		Phone.await(() -> serverLog.size() == 2);
		Dialog exchange = ShadowDialog.getLatestDialog();
		assertEquals("Exchanging data with the server…", shadowOf((ProgressDialog) exchange).getMessage().toString());
		assertTrue(exchange.isShowing());
		Phone.later(3000);
		assertFalse(exchange.isShowing());
		assertTrue(ShadowToast.showedToast("New cameras: 1"));
		// The other device's camera is stored with public id 1.
		assertEquals("1,1,null,null", row("public_id = 1"));

		s.gpsOn();
		lat = Phone.drive(lat, lon, 20);
		s.addCam();
		Phone.drive(lat, lon, 25);
		assertEquals(ARService.STATUS_DETECT, s.getStatus());
		// The car at the 900 m mark is warned of the camera at 1500 m, so it is this camera,
		// public id 1, that gets ignored.
		s.ignoreCam();

		// Clears older toasts, so the check below sees only those of this sync.
		ShadowToast.reset();
		assertTrue(Phone.menu(controls.get(), R.id.sync));
		Phone.await(() -> serverLog.size() == 3);
		Phone.later(3000);
		assertTrue(serverLog.get(2), serverLog.get(2).startsWith("sync from device-1: 1 added, 1 ignored, maxId 1"));
		assertTrue(ShadowToast.showedToast("New cameras: 1"));
		// The own camera is sent and marked notified; public id 1 is marked both ignored and
		// notified, and the server returns the own camera as public id 2.
		assertEquals("2,null,null,t", row("type = '2'"));
		assertEquals("1,1,t,t", row("public_id = 1"));
		assertTrue(row("public_id = 2").startsWith("1,2,null,"));
	}

	@Test
	public void syncWithoutServerSaysConnectionError() throws Exception {
		Phone.startService(new Intent(Phone.app(), ARService.class));
		Phone.openControls();
		// No server is started, so the sync that Controls runs by itself fails with a toast.
		Phone.await(() -> ShadowToast.showedToast("Connection error"));
		assertTrue(ShadowToast.showedToast("Connection error"));
	}
}
