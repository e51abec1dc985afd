package brarovia.d_jit.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The phone's part in the tests: what Android does around the app, and nothing of the app's. */
final class Phone {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void prefs(String key, Object value) {
		android.content.SharedPreferences.Editor e = app().getSharedPreferences(BraroviaSharedPrefs.PREFS_NAME, 0).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
		e.commit();
	}

	/** Starts the service the way the system does for a startService call, and lets clients bind it. */
	static ARService startService(Intent intent) {
		ARService service = Robolectric.buildService(ARService.class, intent).create().startCommand(0, 1).get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ARService.class), service.onBind(intent));
		idle();
		return service;
	}

	static ActivityController<Controls> openControls() {
		ActivityController<Controls> controls = Robolectric.buildActivity(Controls.class).setup();
		idle();
		return controls;
	}

	/** Rows of the app's camera table, as any reader of its database file sees them. */
	static android.database.Cursor cameras(String columns, String where) {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
				app().getDatabasePath("public").getPath(), null, 0);
		return db.rawQuery("select " + columns + " from foo where " + where + " order by _id", null);
	}

	static LocationManager gps() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/** One GPS fix a second after the last one, at the given speed in m/s. */
	static void fix(double lat, double lon, float speed) {
		SystemClock.sleep(1000);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps()).simulateLocation(l);
		idle();
	}

	/** Metres north of a latitude, near enough on a short road. */
	static double north(double lat, double metres) {
		return lat + metres / 111300.0;
	}

	/** Drives north along a meridian at 20 m/s (72 km/h), one fix a second; south for negative seconds. */
	static double drive(double lat, double lon, int seconds) {
		for (int i = 0; i < Math.abs(seconds); i++) {
			lat = north(lat, Math.signum(seconds) * 20);
			fix(lat, lon, 20);
		}
		return lat;
	}

	/** Runs the main looper until the condition holds, while background work (a sync) goes on. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Presses a menu item as the phone does: in the options menu that the activity filled. */
	static boolean menu(android.app.Activity activity, int id) {
		boolean done = activity.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, id, 0);
		idle();
		return done;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
