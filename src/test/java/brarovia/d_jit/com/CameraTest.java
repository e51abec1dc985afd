/*
 * Robolectric tests that drive a simulated car along a meridian near 55° N 37° E, one GPS fix a
 * second, through ARService and the Controls screen, and check the status, the button image, the
 * sounds, the vibration and the notification that a camera on the road produces. Most tests turn
 * monitoring on with start(), record a camera on a first pass, then come back from 3 km south and
 * use driveUntil to stop at a given status. Sounds are read from the shadow of ARService.spool,
 * where SoundDevice keys each asset by its "fd:" path. The last two tests call Poi and Course
 * directly, without the service.
 */
package brarovia.d_jit.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Button;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** Trace, adding, warning and ignoring: jobs 4 to 7, and the rules the warning rests on. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * Every drive keeps LON fixed, so all movement is north or south and metres() needs only the
	 * two latitudes.
	 */
	static final double LAT = 55.0, LON = 37.0;
	ARService service;
	Controls controls;

	/** Starts the service and the screen, and turns monitoring on with the button. */
	void start() {
		// The service must run before the screen opens, because Phone.startService is what lets
		// Controls bind to it.
		service = Phone.startService(new Intent(Phone.app(), ARService.class));
		controls = Phone.openControls().get();
		// With the service off, this first tap turns monitoring on and the status becomes
		// STATUS_START.
		ControlsTest.tap(controls);
	}

	/** The first pass: 400 m north from LAT, then a camera added there (at the 300 m mark). */
	void firstPassAddingCamera() {
		start();
		// Twenty fixes at 20 m/s end at the 400 m mark; the camera that addCam stores lies 100 m
		// behind the car, at the 300 m mark, with its second point at 200 m.
		Phone.drive(LAT, LON, 20);
		service.addCam();
	}

	/** Drives on, a fix a second, until the service reports the status; returns where. */
	double driveUntil(double lat, int direction, String status) {
		// Each step is one fix, so direction 1 drives north and -1 south; the cap of 200 fixes (4
		// km) ends a drive whose status never comes, and the caller's assertion then fails.
		for (int i = 0; i < 200 && !service.getStatus().equals(status); i++) lat = Phone.drive(lat, LON, direction);
		return lat;
	}

	/**
	 * Signed distance in metres from lat1 to lat2, negative when lat2 lies south; metres(lat,
	 * camera) < 0 therefore means the car has passed the camera.
	 */
	static float metres(double lat1, double lat2) {
		float[] d = new float[1];
		Location.distanceBetween(lat1, LON, lat2, LON, d);
		return lat2 < lat1 ? -d[0] : d[0];
	}

	static String asset(String name) throws Exception {
		// Builds the same "fd:" + offset key that SoundDevice stored when the service loaded this
		// asset, so its playbacks can be looked up.
		return SoundDevice.path(Phone.app().getAssets().openFd(name));
	}

	static ShadowSoundPool sounds() {
		return shadowOf(ARService.spool);
	}

	@Test
	public void traceGetsReadyOnceAPointLies300mBehind() {
		start();
		// Drive moves before each fix, so the first fix is at 20 m; after 15 fixes the car is at
		// 300 m and that first point is only 280 m behind, which is not yet enough.
		double lat = Phone.drive(LAT, LON, 15);
		assertEquals(ARService.STATUS_START, service.getStatus());
		// The 16th fix, at 320 m, puts the first point 300 m behind, and the trace is ready.
		Phone.drive(lat, LON, 1);
		assertEquals(ARService.STATUS_READY, service.getStatus());
		assertEquals(R.drawable.green_off, ControlsTest.image(controls));
	}

	@Test
	public void tapInReadyAddsTheCameraAfterTheCountdownAndCancelStopsIt() {
		start();
		double lat = Phone.drive(LAT, LON, 20);
		// A tap in READY opens the countdown dialog instead of adding the camera at once.
		ControlsTest.tap(controls);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		Phone.later(2000);
		// a sync's answer arriving meanwhile leaves the countdown to Cancel
		Phone.app().sendBroadcast(new Intent(Dbh.STATUS).putExtra(Dbh.STATUS, Dbh.STATUS_NEW).putExtra(Dbh.STATUS_NEW, "0"));
		// Delivers the broadcast while the dialog is still open.
		Phone.idle();
		Button cancel = dialog.findViewById(R.id.cancelButton);
		cancel.performClick();
		// By now the countdown's full time has passed; after Cancel no camera may appear beyond
		// the seed row, which has _id 1.
		Phone.later(3000);
		assertFalse(dialog.isShowing());
		assertFalse(Phone.cameras("_id", "_id > 1").moveToFirst());

		ControlsTest.tap(controls);
		// Without a Cancel, the countdown ends on its own and the camera is added.
		Phone.later(4000);
		assertTrue(ShadowToast.showedToast("Camera added"));
		assertEquals(ARService.STATUS_READY, service.getStatus());
		Cursor c = Phone.cameras("lat, lon, lat2, lon2, type", "_id > 1");
		assertTrue(c.moveToFirst());
		// The camera lies about 100 m and its second point about 200 m behind where the tap
		// happened; 20 m of slack is one fix's travel.
		assertEquals(-100, metres(lat, c.getDouble(0)), 20);
		assertEquals(-200, metres(lat, c.getDouble(2)), 20);
		assertEquals(LON, c.getDouble(1), 1e-9);
		assertEquals("2", c.getString(4));
		assertFalse(c.moveToNext());
	}

	@Test
	public void approachingACameraWarnsAndPassingItEndsTheWarning() throws Exception {
		// The preferences are written before firstPassAddingCamera starts the service.
		Phone.prefs("warnVibro", true);
		Phone.prefs("warnVibroPass", true);
		Phone.prefs("warnGeyger", true);
		Phone.prefs("warnLight", true);
		firstPassAddingCamera();
		double camera = Phone.north(LAT, 300);
		// The car jumps 3 km south of the start and drives north until the camera at the 300 m
		// mark is detected.
		double lat = driveUntil(Phone.north(LAT, -3000), 1, ARService.STATUS_DETECT);
		assertEquals(ARService.STATUS_DETECT, service.getStatus());
		// Detection must come between 500 m and 1000 m before the camera.
		assertTrue(metres(lat, camera) < 1000 && metres(lat, camera) > 500);
		assertEquals(R.drawable.yellow_off, ControlsTest.image(controls));
		assertEquals(1, sounds().getPathPlaybacks(asset("photo.mp3")).size());
		Vibrator vibrator = (Vibrator) Phone.app().getSystemService(Phone.app().VIBRATOR_SERVICE);
		assertArrayEquals(BraroviaPreferencesActivity.warnVibroPattern, shadowOf(vibrator).getPattern());
		NotificationManager notifications = (NotificationManager) Phone.app().getSystemService(Phone.app().NOTIFICATION_SERVICE);
		// The warning's notification, id 11, has to ask for the lights.
		assertTrue((shadowOf(notifications).getNotification(11).flags & Notification.FLAG_SHOW_LIGHTS) != 0);

		// the geyger: every 1200 ms over 500 m away, every 400 ms under 200 m; it takes the next fix
		String ping = asset("ping.mp3");
		// Gives the geyger the next fix it needs before it starts to beep.
		lat = Phone.drive(lat, LON, 1);
		Thread.sleep(900);
		// 900 ms of real time fits at most one beep at a 1200 ms interval, so exactly one is
		// expected.
		int far = sounds().getPathPlaybacks(ping).size();
		// The cast applies to the distance less 150 before the integer division; at 700 m this
		// gives 27 fixes, 540 m, which leaves the car 160 m short, inside the 400 ms range.
		lat = Phone.drive(lat, LON, (int) (metres(lat, camera) - 150) / 20);
		// Counting from here leaves out the beeps of the far range.
		int before = sounds().getPathPlaybacks(ping).size();
		Thread.sleep(900);
		int near = sounds().getPathPlaybacks(ping).size() - before;
		assertTrue(far + " beeps far, " + near + " near", far == 1 && near >= 2);

		assertEquals(ARService.STATUS_DETECT, service.getStatus());
		ARService.setWarnGeyger(false); // switched off in the settings while it beeps
		// Driving on until READY means the camera has been passed.
		lat = driveUntil(lat, 1, ARService.STATUS_READY);
		assertTrue(metres(lat, camera) < 0);
		assertEquals(1, sounds().getPathPlaybacks(asset("echo.mp3")).size());
		assertArrayEquals(BraroviaPreferencesActivity.passVibroPattern, shadowOf(vibrator).getPattern());
		// The pass cancels notification 11.
		assertNull(shadowOf(notifications).getNotification(11));
		int beeps = sounds().getPathPlaybacks(ping).size();
		Thread.sleep(900);
		assertEquals("the geyger stops with the pass", beeps, sounds().getPathPlaybacks(ping).size());
		assertEquals(R.drawable.green_off, ControlsTest.image(controls));
	}

	@Test
	public void tapInDetectIgnoresTheCameraAndTheWarningMovesOn() throws Exception {
		firstPassAddingCamera();
		// A second pass from the 400 m mark to the 800 m mark adds a second camera, 100 m behind,
		// at the 700 m mark.
		Phone.drive(Phone.north(LAT, 400), LON, 20);
		service.addCam();
		// two cameras, at the 300 m and 700 m marks: both are warned of, in turn
		double lat = driveUntil(Phone.north(LAT, -3000), 1, ARService.STATUS_DETECT);
		// Twenty-five more fixes, 500 m, bring the car close to the first camera while it is still
		// warned of.
		lat = Phone.drive(lat, LON, 25);
		ControlsTest.tap(controls);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Phone.later(5000);
		// The dialog's countdown ends after 5 s and the camera being warned of is marked as
		// ignored.
		assertTrue(ShadowToast.showedToast("Camera ignored"));
		Cursor c = Phone.cameras("ignored", "_id > 1");
		assertTrue(c.moveToFirst());
		// Only the first camera, the one the warning was about, is marked "t"; the second stays
		// null.
		assertEquals("t", c.getString(0));
		assertTrue(c.moveToNext());
		assertNull(c.getString(0));
		// The status stays DETECT because the warning moves on to the camera at the 700 m mark.
		assertEquals(ARService.STATUS_DETECT, service.getStatus());

		lat = driveUntil(lat, 1, ARService.STATUS_READY);
		assertTrue(metres(lat, Phone.north(LAT, 700)) < 0);
		// Over both cameras the pass sound is heard once.
		assertEquals(1, sounds().getPathPlaybacks(asset("echo.mp3")).size());
	}

	/** Approaches the camera of the first pass from 3 km south and drives 300 m past it; returns the warnings heard. */
	int warningsOnApproach() throws Exception {
		int before = sounds().getPathPlaybacks(asset("photo.mp3")).size();
		// 180 fixes cover 3600 m, from 3 km south to 600 m north, which is 300 m past the camera
		// at the 300 m mark.
		Phone.drive(Phone.north(LAT, -3000), LON, 180);
		return sounds().getPathPlaybacks(asset("photo.mp3")).size() - before;
	}

	@Test
	public void cameraIsWarnedOfOnlyWhenApproachedOnAnEnabledListAboveTheSpeedSetting() throws Exception {
		firstPassAddingCamera();
		int before = sounds().getPathPlaybacks(asset("photo.mp3")).size();
		// Driving north from the 400 m mark moves away from the camera at the 300 m mark.
		Phone.drive(Phone.north(LAT, 400), LON, 100);
		// From 1500 m the car drives 3 km south, crossing the camera against the direction it was
		// recorded in.
		Phone.drive(Phone.north(LAT, 1500), LON, -150);
		assertEquals("driven away from, or against its direction", before, sounds().getPathPlaybacks(asset("photo.mp3")).size());

		ARService.setListPrivate(false);
		assertEquals("own cameras' list disabled", 0, warningsOnApproach());
		ARService.setListPrivate(true);
		// The car drives at 20 m/s, which is 72 km/h; a 90 km/h setting is above that and 60 km/h
		// is below.
		ARService.warnSpeed = 90;
		assertEquals("slower than the speed setting", 0, warningsOnApproach());
		ARService.warnSpeed = 60;
		assertEquals(1, warningsOnApproach());
	}

	static Location at(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(20);
		return l;
	}

	/** A camera's first reckoning on a road heading north, or on its mirror image across the equator heading south. */
	static Poi firstFixTowards(int north) {
		// Multiplying the latitudes by north mirrors the whole scene across the equator, while the
		// longitudes stay the same.
		Poi poi = new Poi(at(north * 0.0100, 0), at(north * 0.0095, 0.0002), 9, 1, null, "c");
		// The car's two fixes are one second apart on the clock, 0.00018° north and 0.00002° west
		// of each other: about 20.2 m, or 72 km/h, heading atan(0.00002/0.00018) ≈ 6.3° west of
		// north.
		Poi.move(at(0, 0.00001));
		SystemClock.sleep(1000);
		Poi.move(at(north * 0.00018, -0.00001));
		// Works out the camera's values from the two fixes.
		poi.recalc();
		return poi;
	}

	@Test
	public void cameraAnglesAreTheSameHeadingSouthAsNorthFromTheFirstFix() {
		Poi north = firstFixTowards(1), south = firstFixTowards(-1);
		assertEquals(72, north.relspeed, 10);
		assertEquals(north.relspeed, south.relspeed, 0.1);
		assertEquals(north.BAD, south.BAD, 1e-4);
		// the road heads 6.3° west of north, the camera's segment 21.8°
		assertEquals(Math.toRadians(21.8 - 6.3), north.ACE.get(), 0.01);
		assertEquals(north.ACE.get(), south.ACE.get(), 1e-4);
	}

	@Test
	public void courseTellsTheTurnAcrossPlusMinus180() {
		// Course.test takes two headings in degrees; going from 170 to -170 is a 20° right turn
		// across ±180, not a 340° left one.
		assertEquals(Course.is.RIGHT, Course.test(10, 20));
		assertEquals(Course.is.LEFT, Course.test(10, -10));
		assertEquals(Course.is.RIGHT, Course.test(170, -170));
		assertEquals(Course.is.LEFT, Course.test(-170, 170));
		assertEquals(Course.is.STRAIGHT, Course.test(45, 45));
	}
}
