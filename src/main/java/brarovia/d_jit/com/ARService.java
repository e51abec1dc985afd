/*
 * Runs as a sticky foreground service that listens to GPS, keeps a trace of roughly the last 300 m
 * of positions in Trace, and hands each fix to Poi and the HotSet. Detected points queue in
 * detected, and only the head gets a running Geyger, which registers its own GPS listener and
 * beeps faster as the distance shrinks; passed and ignoreCam hand the beeping to the next point.
 * Every status change goes through setStatus, which broadcasts the new value, and Trace and the
 * GPS callbacks move status between OFF, START, READY and DETECT. onStartCommand has to run before
 * gpsOn, addCam, sync and the other calls, since it creates the trace, sound pool, listener and
 * HotSet they use; onDestroy releases them. Clients can also register a Messenger and get integer
 * and string messages back.
 */
package brarovia.d_jit.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ARService extends Service {

	/**
	 * When true, each method logs its class and method name at verbose level, read from the stack
	 * trace of a freshly created Exception.
	 */
	public final static boolean LOGNAMES = true;
	public static final float defaultTracelength = 300; // default length of the
														// kept trace in meters
	private final static float insertLocationGap = 100; // trace gap
	private final static float insertTraceLength = 100; // trace position after
														// adding camera
	public final static float minTraceableDistance = 10; // minimal distance
															// between stored
															// trace points

	private static boolean listPrivate; // use private list
	/**
	 * These settings are static and are refilled from shared preferences on every onStartCommand,
	 * so they outlive a service instance and hold the last loaded values.
	 */
	private static boolean listPublic; // use public list
	public static float warnSpeed; // speed setting for warning
	private static boolean warnGeyger; // use geyger warning
	public static float warnDistance; // distance when warning enabled
	public static boolean warnVibro; // vibrate at start
	public static boolean warnVibroPass; // vibrate at end
	public static boolean warnLight; // light setting for alert
	public static boolean autostart; // autostart setting
	public static boolean automon; // automatic monitoring setting
	/**
	 * SoundPool ids; when loading a sound fails, the id keeps whatever value it had before, which
	 * is 0 before any load.
	 */
	public static int warnSoundId; // Sound id to start warning
	public static int passSoundId; // Sound id to end warning
	private static int geygerSound; // Sound id to geyger effect
	/**
	 * Released and recreated on each onStartCommand, and released and set to null in onDestroy;
	 * the Geyger timer plays through it.
	 */
	public static SoundPool spool; // sound pool to play sounds
	public static Vibrator vibro; // vibrator to vibrate

	public static final String DbTable = "foo";
	private static final String PUB_DB_NAME = "public";
	/**
	 * Used both as the broadcast action and as the extra key that carries one of the STATUS_*
	 * values.
	 */
	public static final String STATUS = "brarovia.d_jit.com.ARService.STATUS";
	public static final String STATUS_START = "brarovia.d_jit.com.ARService.Status.START";
	public static final String STATUS_READY = "brarovia.d_jit.com.ARService.Status.READY";
	public static final String STATUS_DETECT = "brarovia.d_jit.com.ARService.Status.DETECT";
	public static final String STATUS_OFF = "brarovia.d_jit.com.ARService.Status.OFF";
	public static final String STATUS_ALARM = "brarovia.d_jit.com.ARService.Status.ALARM";

	private final IBinder mBinder = new ARBinder();
	private LocationListener GpsListener;
	private LocationManager locationManager;
	private Trace trace;
	private NotificationManager mNM;

	// detected cameras, the first one is the one being warned about
	private Vector<Poi> detected = new Vector<Poi>();
	/**
	 * One Geyger per detected point; only the one for the head of detected is started.
	 */
	private HashMap<Poi, Geyger> geygers = new HashMap<Poi, Geyger>();

	// Current status of work
	private String status = STATUS_OFF;

	private HotSet pubHS;

	/**
	 * Message codes exchanged with clients
	 */
	public static final int MSG_ONE = 1;
	public static final int MSG_TWO = 2;
	public static final int MSG_THREE = 3;
	/**
	 * Clients send these in msg.what with their own Messenger in replyTo; other codes go to
	 * Handler's default handling.
	 */
	public static final int MSG_REGISTER_CLIENT = 101;
	public static final int MSG_UNREGISTER_CLIENT = 202;
	public final Messenger mMessenger = new Messenger(new IncomingMessageHandler()); // Target
																				// we
																				// publish
																				// for
																				// clients
																				// to
																				// send
																				// messages
																				// to
																				// IncomingMessageHandler.
	private List<Messenger> mClients = new ArrayList<Messenger>(); // Keeps
																	// track of
																	// all
																	// current
																	// registered
																	// clients.

	/*********************************************
	 * What we bind on
	 */
	public class ARBinder extends Binder {
		/**
		 * Lets a client in the same process that binds through onBind call the service's methods
		 * directly.
		 */
		ARService getService() {
			if (ARService.LOGNAMES) {
				Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
			}
			return ARService.this;
		}
	}

	/**
	 * Synchronize camera records
	 */
	public void sync() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		// This and getCamsQty only delegate to the HotSet created in onStartCommand, so they need
		// a started service.
		pubHS.sync();
	}

	/**
	 * Return quantity of cameras
	 */
	public Long getCamsQty() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		return pubHS.getCamsQty();
	}

	/*********************************************
	 * Setter and getter for warnGeyger
	 */
	public synchronized static boolean isWarnGeyger() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		return ARService.warnGeyger;
	}

	public synchronized static void setWarnGeyger(boolean warnGeyger) {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		ARService.warnGeyger = warnGeyger;
	}

	/*********************************************
	 * Register detected camera and start its geyger if it is the first one
	 */
	public void detected(Poi d) {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		// A Geyger is made for every detected point but started only when the queue was empty, so
		// just the head of detected beeps and the others wait until passed promotes them.
		Geyger g = new Geyger(d);
		geygers.put(d, g);
		if (detected.isEmpty()) {
			g.start();
		}
		detected.add(d);
		// Status goes to DETECT on every detection, which also stops Trace.push from switching it
		// to READY.
		this.setStatus(STATUS_DETECT);
	}

	/*********************************************
	 * Stop warning for passed camera and switch to the next one
	 */
	public void passed(Poi p) {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		// The index is taken before removal: only when the passed point was the head does the next
		// one's Geyger need starting.
		int index = detected.indexOf(p);
		detected.remove(p);
		// Stopping cancels the beep timer and removes the Geyger's own GPS listener before it is
		// dropped from the map.
		geygers.get(p).stop();
		geygers.remove(p);
		if (!detected.isEmpty()) {
			if (index == 0) {
				geygers.get(detected.firstElement()).start();
			}
		} else {
			// With nothing left to warn about, status falls back to READY if the trace already
			// spans traceLength, otherwise to START.
			if (trace.isReady()) {
				this.setStatus(STATUS_READY);
			} else {
				this.setStatus(STATUS_START);
			}
		}
	}

	/*********************************************
	 * Setter and getter for listPrivate
	 */
	public static boolean isListPrivate() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		return listPrivate;
	}

	public static void setListPrivate(boolean listPrivate) {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		ARService.listPrivate = listPrivate;
	}

	/*********************************************
	 * Setter and getter for listPublic
	 */
	public static boolean isListPublic() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		return listPublic;
	}

	public static void setListPublic(boolean listPublic) {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		ARService.listPublic = listPublic;
	}

	/*********************************************
	 * Setter and getter for status of service
	 */
	public synchronized void setStatus(String s) {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		// Every call broadcasts, even when the value equals the current status.
		this.status = s;

		// broadcast the new status
		Intent statusIntent = new Intent();
		statusIntent.setAction(STATUS);
		statusIntent.putExtra(STATUS, s);
		this.sendBroadcast(statusIntent);
	}

	public synchronized String getStatus() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		return this.status;
	}

	/*********************************************
	 * Start gps observing
	 */
	public synchronized void gpsOn() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		// When GPS is off the user is sent to location settings, but the listener is registered
		// anyway, and its onProviderEnabled moves status to START once GPS is switched on.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			this.askGps();
		}
		// Zero minimum time and distance ask for every fix; Trace.push does its own 10 m thinning.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
				0, GpsListener);
		// Clearing sets START unless status is OFF, which is why onStartCommand sets START itself
		// after calling this.
		trace.clear();
	}

	/*********************************************
	 * Stop gps observing
	 */
	public synchronized void gpsOff() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		// setStatus(OFF) must come before trace.clear: clear leaves an OFF status alone but would
		// otherwise set START. Updates are removed in any status: a lost GPS signal sets OFF but
		// leaves the listener registered.
		locationManager.removeUpdates(GpsListener);
		if (!status.equals(STATUS_OFF)) {
			this.setStatus(STATUS_OFF);
		}
		trace.clear();
	}

	/*********************************************
	 * What we bind on
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		// Returns the local ARBinder, so binding clients get the service object itself.
		return mBinder;
	}

	/*********************************************
	 * Preparing
	 */
	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		super.onStartCommand(intent, flag, startId);

		// Each start command rebuilds the trace, sound pool and HotSet, releasing the old ones; the
		// listener is made once, so a registered one is never lost.
		trace = new Trace();

		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.speedcam_96;
		CharSequence tickerText = getResources().getText(R.string.app_name);
		long when = System.currentTimeMillis();

		// An ongoing, non-clearable notification that reopens Controls when tapped;
		// startForeground with id 10 keeps the service in the foreground while it monitors.
		Notification mNotification = new Notification(icon, tickerText, when);
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;

		CharSequence contentTitle = getResources().getText(R.string.app_name);
		CharSequence contentText = getResources().getText(R.string.startWarning);
		Intent notificationIntent = new Intent(this, Controls.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		mNotification.setLatestEventInfo(this, contentTitle, contentText,
				contentIntent);

		startForeground(10, mNotification);

		// spool for use with alarm (observing cams)
		if (spool != null) spool.release();
		// Up to 10 simultaneous streams on the music stream; the old pool is released first
		// because all its ids are replaced below.
		spool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

		SharedPreferences SP = getSharedPreferences(BraroviaSharedPrefs.PREFS_NAME,
				MODE_PRIVATE);
		String str;
		// sound to geyger beeping
		AssetManager assetManager = getAssets();
		AssetFileDescriptor afd0;
		try {
			// A failure to open an asset is swallowed, leaving the previous sound id in place.
			afd0 = assetManager.openFd("ping.mp3");
			ARService.geygerSound = spool.load(afd0, 1);
			afd0.close();
		} catch (IOException e) {
		}

		// sound to warning
		str = SP.getString("warnSound", "photo");
		// The value "own" selects a user-chosen content URI stored in customWarnSound; any other
		// value names an asset, so the default "photo" loads photo.mp3.
		if (!str.equals("own")) {
			try {
				AssetFileDescriptor afd = assetManager.openFd(str + ".mp3");
				ARService.warnSoundId = spool.load(afd, 1);
				afd.close();
			} catch (IOException e) {
			}
		} else {
			try {
				AssetFileDescriptor afd = this.getContentResolver()
						.openAssetFileDescriptor(
								Uri.parse(SP.getString("customWarnSound",
										"none")), "r");
				ARService.warnSoundId = spool.load(afd, 1);
				afd.close();
			} catch (IOException e) {
			}
		}

		// Same scheme for the pass-by sound: the default "echo" loads echo.mp3, while "own" reads
		// the URI in customPassSound.
		str = SP.getString("warnSoundPass", "echo");
		if (!str.equals("own")) {
			try {
				AssetFileDescriptor afd = assetManager.openFd(str + ".mp3");
				ARService.passSoundId = spool.load(afd, 1);
				afd.close();
			} catch (IOException e) {
			}
		} else {
			try {
				AssetFileDescriptor afd = this.getContentResolver()
						.openAssetFileDescriptor(
								Uri.parse(SP.getString("customPassSound",
										"none")), "r");
				ARService.passSoundId = spool.load(afd, 1);
				afd.close();
			} catch (IOException e) {
			}
		}

		// warnings
		warnDistance = Float.valueOf(SP.getString("warnDistance", "1000")); // distance
																			// to
																			// warn
		warnSpeed = Float.valueOf(SP.getString("warnSpeed", "0")); // speed
																	// setting
		// Vibro-alarm
		warnVibro = SP.getBoolean("warnVibro", false);
		// Vibro-pass-by
		warnVibroPass = SP.getBoolean("warnVibroPass", false);
		// Geyger
		warnGeyger = SP.getBoolean("warnGeyger", false);
		// Light
		warnLight = SP.getBoolean("warnLight", false);
		// Privacy of data
		listPrivate = SP.getBoolean("listPrivate", true);
		listPublic = SP.getBoolean("listPublic", true);
		// vibrator
		vibro = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); // register
																						// for
																						// location
		if (GpsListener == null) GpsListener = new LocationListener() {
			// Each fix is stored in the trace, then handed to Poi.move and to the HotSet.
			public void onLocationChanged(Location location) {
				if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
				trace.push(location);
				Poi.move(location);
				pubHS.move(location);
			}

			public void onStatusChanged(String s, int i, Bundle b) {
				if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
				// Losing the provider, for a while or entirely, sets OFF before clearing, so clear
				// leaves OFF in place instead of switching to START.
				if ((i == LocationProvider.TEMPORARILY_UNAVAILABLE)
						| (i == LocationProvider.OUT_OF_SERVICE)) {
					setStatus(ARService.STATUS_OFF);
					trace.clear();
				}
			}

			public void onProviderEnabled(String s) {
				if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
				// Re-enabling restarts from an empty trace in START; the trace becomes READY again
				// once it spans traceLength.
				setStatus(ARService.STATUS_START);
				trace.clear();
			}

			public void onProviderDisabled(String s) {
				if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
				setStatus(ARService.STATUS_OFF);
				trace.clear();
			}
		};

		// The previous HotSet is closed before a new one replaces it; the new one is given this
		// service.
		if (pubHS != null) pubHS.close();
		pubHS = new HotSet(getBaseContext(), PUB_DB_NAME, null, this);

		// With automon on, monitoring starts at once; setStatus START follows gpsOn because the
		// clear inside gpsOn leaves an OFF status unchanged.
		if (SP.getBoolean("automon", false)) {
			this.gpsOn();
			this.setStatus(ARService.STATUS_START);
		}

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again.
		return START_STICKY;
	}

	/*********************************************
	 * Release all resources
	 */
	@Override
	public void onDestroy() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };

		super.onDestroy();
		// iterate over a copy, entries are removed inside the loop
		for (Poi d : new Vector<Poi>(detected)) {
			// Each Geyger's timer and GPS listener are stopped before the main listener and the
			// sound pool go away.
			this.geygers.get(d).stop();
			this.geygers.remove(d);
			this.detected.remove(d);
		}

		locationManager.removeUpdates(GpsListener);
		// Cleared so that the next onStartCommand builds a new listener.
		GpsListener = null;
		ARService.spool.release();
		ARService.spool = null;

		pubHS.close();

		// Removes the ongoing notification posted in onStartCommand.
		mNM.cancelAll();
	}

	@Override
	public void onCreate() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		super.onCreate();
	}

	/*********************************************
	 * Request gps enabling
	 */
	private void askGps() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		Toast alert = Toast.makeText(ARService.this, this
				.getString(R.string.app_name)
				+ ":\n"
				+ this.getString(R.string.arservice_please_turn_gps),
				Toast.LENGTH_LONG);
		alert.show();
		// switch to options
		Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/*********************************************
	 * Add camera
	 */
	public void addCam() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		// Inserts the first trace points found more than 100 m and more than 200 m behind the
		// newest fix, e.g. with points every 30 m these are the ones 120 m and 210 m back; either
		// is null when the trace does not reach that far.
		pubHS.insert(this.trace.getPointAt(ARService.insertTraceLength),
				this.trace.getPointAt(2 * ARService.insertTraceLength), "2",
				"c");
		this.setStatus(ARService.STATUS_READY);
	}

	/*********************************************
	 * Ignore camera
	 */
	public void ignoreCam() {
		if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		// Only the head of detected, the point being warned about, can be ignored; an empty queue
		// makes this a no-op.
		if (!this.detected.isEmpty()) {
			Poi ignored = this.detected.firstElement();
			pubHS.ignore(ignored);
			// passed stops its Geyger and then either starts the next one or resets the status.
			this.passed(ignored);
		}
	}

	/**
	 * Trace of recent locations
	 */
	private class Trace {
		// trace of movings
		private Vector<Location> queue;

		private float traceLength; // length of the kept trace
		/**
		 * Becomes true once the oldest kept point lies at least traceLength from the current fix.
		 */
		private boolean ready;

		public boolean isReady() {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			return ready;
		}

		public Trace() {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			this.queue = new Vector<Location>();
			this.ready = false;
			this.traceLength = ARService.defaultTracelength;
		}

		public void push(Location location) {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			// A copy of the fix is stored only when the queue is empty or the fix is more than 10
			// m from the last stored point; every fix, stored or not, is still used below to
			// measure distances.
			if (queue.isEmpty()) {
				queue.add(new Location(location));
			} else if (queue.lastElement().distanceTo(location) > ARService.minTraceableDistance) {
				queue.add(new Location(location));
			}
			int qSize = queue.size();
			// With fewer than two points the trace cannot span anything, so readiness drops and a
			// ready trace falls back to START.
			if (qSize < 2) {
				if (ready) {
					ARService.this.setStatus(ARService.STATUS_START);
				}
				ready = false;
				return;
			}
			Object[] qArray = queue.toArray();
			int toRemove = 0;
			// Counts the oldest points lying at least traceLength from the current fix, stopping
			// at the first one that is closer.
			while (toRemove < qSize
					&& !(((Location) qArray[toRemove]).distanceTo(location) < traceLength)) {
				toRemove++;
			}
			// Example with traceLength 300: points at 350, 320, 250, 100 and 0 m from the fix give
			// toRemove 2, the trace turns READY, and only the 350 m point is dropped, so one point
			// at or beyond 300 m stays as the far end.
			if (toRemove > 0) {
				if (!ready) {
					// READY is not announced while a camera is detected, and ready stays false so
					// a later push tries again.
					if (!ARService.this.getStatus().equals(ARService.STATUS_DETECT)) {
						ARService.this.setStatus(ARService.STATUS_READY);
						ready = true;
					}
				}
				for (int i = 1; i < toRemove; i++) {
					queue.remove(0);
				}
			}
		}

		public synchronized void clear() {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			// An OFF status survives clear; any other status becomes START.
			if (!ARService.this.getStatus().equals(ARService.STATUS_OFF)) {
				ARService.this.setStatus(ARService.STATUS_START);
			}
			queue.clear();
			this.ready = false;
		}

		/**
		 * return last location from trace far from most actual on distance
		 */
		public synchronized Location getPointAt(float distance) {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			// Walks from the newest point backwards and returns the first one whose distance from
			// the newest exceeds distance, or null if none does; an empty queue makes lastElement
			// throw NoSuchElementException.
			Location base = queue.lastElement();
			Location location;
			int qSize = queue.size();
			for (int i = qSize - 1; i >= 0; i--) {
				location = queue.elementAt(i);
				if (base.distanceTo(location) > distance) {
					return location;
				}
			}
			return null;
		}
	}

	/**
	 * Beeps faster while approaching the target camera
	 */
	private class Geyger implements LocationListener {
		private Poi target;
		private float distance;
		private Timer timer;
		private TimerTask task;
		/**
		 * A band marker (100, 200 or 300), not the beep period; it starts at 0, which matches no
		 * band.
		 */
		private float interval;
		/**
		 * Tells whether timer holds a running schedule that has to be cancelled.
		 */
		private boolean alarm = false;

		public Geyger(Poi poi) {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			this.target = poi;
		}

		public synchronized void alarm(int frequency) {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			// A cancelled Timer cannot be rescheduled, so each change of band cancels the old one
			// and creates a new Timer whose task beeps at once and then every frequency ms.
			if (alarm) {
				timer.cancel();
			}
			timer = new Timer();
			task = new TimerTask() {
				public void run() {
					// Full volume on both channels, priority 10, no loop, normal rate.
					spool.play(ARService.geygerSound, 1, 1, 10, 0, 1);
				}
			};
			timer.schedule(task, 0, frequency);
			alarm = true;
		}

		public void onStatusChanged(String s, int i, Bundle b) {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		}

		public void onProviderEnabled(String s) {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		}

		public void onProviderDisabled(String s) {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
		}

		public void onLocationChanged(Location location) {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			// With warnDistance 1000: under 200 m it beeps every 400 ms, from 200 to 500 m every
			// 800 ms, and beyond 500 m every 1200 ms; the interval check reschedules only when the
			// band changes.
			distance = target.B.distanceTo(location);
			if (distance < ARService.warnDistance * 0.2 && interval != 100) {
				interval = 100;
				this.alarm(400);
			} else if (distance < ARService.warnDistance * 0.5
					&& distance > ARService.warnDistance * 0.2
					&& interval != 200) {
				interval = 200;
				this.alarm(800);
			} else if (distance > ARService.warnDistance * 0.5 && interval != 300) {
				interval = 300;
				this.alarm(1200);
			}
		}

		public void start() {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			// Without the geyger setting no listener is registered, and since alarm is only called
			// from onLocationChanged, this Geyger never beeps.
			if (ARService.isWarnGeyger()) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, this);
			}
		}

		public synchronized void stop() {
			if (ARService.LOGNAMES) { Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName()); };
			// Whatever the setting is now: it may have been switched off while this one beeps.
			if (alarm) {
				timer.cancel();
			}
			locationManager.removeUpdates(this);
			alarm = false;
		}
	}

	/**
	 * Handler of incoming messages from clients.
	 */
	private class IncomingMessageHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.d("IncomingMessageHandler", "handleMessage: " + msg.what);
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				// A newly registered client triggers value 1, which is sent to every registered
				// client, including the new one.
				mClients.add(msg.replyTo);
				sendMessageToUI(1);
				break;
			case MSG_UNREGISTER_CLIENT:
				mClients.remove(msg.replyTo);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Send data to registered UI
	 */

	private void sendMessageToUI(int intvaluetosend) {
		// Each client gets MSG_ONE with the value in arg1 and MSG_TWO with str1 in its data; for
		// example, value 1 gives "ab1cd".
		Iterator<Messenger> messengerIterator = mClients.iterator();
		while (messengerIterator.hasNext()) {
			Messenger mClient = messengerIterator.next();
			// A RemoteException means the client's process is gone; removing it through the
			// iterator lets the loop continue without a ConcurrentModificationException.
			try {
				// Send data as an Integer
				mClient.send(Message.obtain(null, MSG_ONE, intvaluetosend, 0));

				// Send data as a String
				Bundle bundle = new Bundle();
				bundle.putString("str1", "ab" + intvaluetosend + "cd");
				Message msg = Message.obtain(null, MSG_TWO);
				msg.setData(bundle);
				mClient.send(msg);

			} catch (RemoteException e) {
				// The client is dead. Remove it from the list.
				messengerIterator.remove();
			}
		}
	}
}
