/*
 * Keeps the set of camera points near the current position and decides when to warn about them.
 * The constructor opens the database and builds both windows. Each location fix goes to move: when
 * the fix leaves the small hot window, both windows are recentred on it and updateList reloads
 * points. Every point then recomputes its geometry from Poi's static fixes, which Poi.move sets,
 * so that call must come first. alert then warns about or passes each point, and the other methods
 * write, ignore, count and log table rows.
 */
package brarovia.d_jit.com;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class HotSet{
	private ARService service;
	/**
	 * Reloading happens only when a fix leaves this window, so most fixes skip the database query.
	 */
	private GeoWindow hotWindow;
	/**
	 * Bounds both the query in updateList and the pruning of points already held.
	 */
	private GeoWindow coldWindow;
	private ArrayList<Poi> set;
	private static final int hotWindowWidth = 150;
	private static final int coldWindowWidth = 4400;
	private Dbh dbh;
	/**
	 * Compared with Location.distanceTo results, so this is in metres.
	 */
	private static final double duplicateRadius = 30.0;
	private static final int lightId = 11; // notification that only lights the phone's light
	
	private SQLiteDatabase db;
	
	
	public void sync(){
		// Each method first logs its own class and method name, read from the stack trace of a
		// fresh exception.
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		dbh.sync(db);
	}
	
	public Long getCamsQty(){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		return dbh.getCamsQty(db);
	}

	public HotSet(Context context, String dbName, String dbPath, ARService arservice){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		dbh = new Dbh(context, dbName);
		db = dbh.getReadableDatabase();
		coldWindow = new GeoWindow(coldWindowWidth);
		hotWindow = new GeoWindow(hotWindowWidth);
		set = new ArrayList<Poi>();
		service = arservice;
	}

	public void move(Location l){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		// Both windows share one centre, so a point loaded while the hot window holds stays inside
		// the cold window until the next recentring.
		if (!hotWindow.contains(l)){
			hotWindow.setCenter(l);
			coldWindow.setCenter(l);
			updateList();
		}
		// recalc does nothing until Poi holds a previous fix and speed exceeds 5 km/h.
		for (Poi poi : set) {
				poi.recalc();
		}
		alert();
	}
	
	private void alert(){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		boolean warn = false;
		boolean back = false;
		for (Poi poi : set) 
			if (!poi.ignore) {
				// Warns only when all of these hold: the point is approached, more than 20 m but
				// under the warning distance away, the angles are inside the danger limits, the
				// car is fast enough, and it closes in at over 70% of its own speed. For example,
				// at 60 km/h, relspeed must exceed 42 km/h.
				if (poi.ACE.get() < Poi.DangerACE
					&& poi.BAD < Poi.DangerBAD
					&& poi.DB < ARService.warnDistance
					&& poi.AB > poi.DB
					&& poi.DB > 20.0
					&& Poi.speed > ARService.warnSpeed
					&& poi.relspeed > (0.7 * Poi.speed)
					&& !poi.detected) {
						// A point that fails only this list filter stays undetected and is tested
						// again on the next fix.
						if ((ARService.isListPrivate() && poi.type == 2) || (ARService.isListPublic() && poi.type == 1)){
							warn = true;
							poi.detected = true;
							service.detected(poi);
						}
					}
				
				// Doubling both limits leaves a gap, so a point near the limits does not toggle
				// between warned and passed.
				if (poi.ACE.get() > (Poi.DangerACE * 2.0)
						&& poi.BAD > (Poi.DangerBAD * 2.0)
						&& poi.detected) {
					poi.detected = false;
					back = true;
					service.passed(poi);
				}else 	if (poi.AB < poi.DB && Poi.speed > 0.0 && poi.detected && poi.AB > 20.0) {
					poi.detected = false;
					back = true;
					service.passed(poi);
				}
			}
		
		// Sound and vibration play once per call, however many points passed or were warned in it.
		if(back) {
			// SoundPool arguments: full left and right volume, priority 10, no loop, normal rate;
			// vibrate with -1 does not repeat.
			ARService.spool.play(ARService.passSoundId, 1f, 1f, 10, 0, 1f);
			if (ARService.warnVibroPass)
				ARService.vibro.vibrate(BraroviaPreferencesActivity.passVibroPattern, -1);
			// The light goes out with the pass, even if the setting was switched off meanwhile.
			((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(lightId);
		}
		
		if(warn) {
			ARService.spool.play(ARService.warnSoundId, 1f, 1f, 10, 0, 1f);
			if (ARService.warnVibro)
				ARService.vibro.vibrate(BraroviaPreferencesActivity.warnVibroPattern, -1);
			if (ARService.warnLight) {
				// A notification with no icon and no text only flashes the phone's light, red, in
				// the rhythm of the warning vibration.
				Notification light = new Notification();
				light.ledARGB = Color.RED;
				light.ledOnMS = 500;
				light.ledOffMS = 200;
				light.flags |= Notification.FLAG_SHOW_LIGHTS;
				((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(lightId, light);
			}
		}
		
	}
	
	private synchronized void updateList(){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		// Drops points whose start left the cold window before loading, so the duplicate test only
		// checks points still in range.
		for (Iterator<Poi> it = set.iterator(); it.hasNext(); )
			if (!coldWindow.contains(it.next().B)) it.remove();
		
	    // Only the start point must lie strictly inside the window; the end point may lie outside
	    // it.
	    Cursor cur = db.rawQuery("select _id, lat, lon, lat2, lon2, type, ignored, type2 from foo where cast(lat as numeric) > ? and cast(lat as numeric) < ? and cast(lon as numeric) > ? and cast(lon as numeric) < ? ",
	    		new String[]{String.valueOf(coldWindow.minLat), String.valueOf(coldWindow.maxLat), String.valueOf(coldWindow.minLon), String.valueOf(coldWindow.maxLon)});
		boolean duplicate;
	    // Two Location objects are reused for every row, so each Poi gets its own copies.
	    Location A = new Location(LocationManager.GPS_PROVIDER), B = new Location(LocationManager.GPS_PROVIDER);
	    for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext()) {
			A.setLatitude(cur.getDouble(1));
			A.setLongitude(cur.getDouble(2));
			B.setLatitude(cur.getDouble(3));
			B.setLongitude(cur.getDouble(4));
			duplicate = false;
			for (Poi p : set)
				if (p.B.distanceTo(A) < duplicateRadius && p.E.distanceTo(B) < duplicateRadius) {duplicate = true; break;}
			if (!duplicate)
				set.add(new Poi(new Location(A), new Location(B), cur.getInt(0), cur.getInt(5), cur.getString(6), cur.getString(7)));
			
		}
	    cur.close();
	     
	}
	
	public synchronized void insert(Location a, Location b, String type, String type2){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		ContentValues values = new ContentValues();
		values.put("lat", a.getLatitude());
		values.put("lon", a.getLongitude());
		values.put("lat2", b.getLatitude());
		values.put("lon2", b.getLongitude());
		values.put("type", type);
		values.put("type2", type2);
		// The ignored column is not set here.
		db.insert(ARService.DbTable, null, values);
	}
	
	public synchronized void close(){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		db.close();
	}
	
	public synchronized void unIgnoreAll(){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		ContentValues values = new ContentValues();
		values.put("ignored", "");
		// Clears the column on every row, but points already held keep their ignore flag, because
		// updateList skips them as duplicates instead of reloading them.
		db.update(ARService.DbTable, values, null, null);
	}
	
	public synchronized void ignore(Poi poi){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		ContentValues values = new ContentValues();
		// Type 2 rows are also marked as notified.
		if (poi.type == 2) {
			values.put("notified", "t");
		}
		values.put("ignored", "t");
		db.update(ARService.DbTable, values, "_id=?", new String[]{String.valueOf(poi.id)});
		// Setting the flag in memory makes alert skip the point from the next fix on, without a
		// reload.
		poi.ignore = true;
	}
	
	public void clear(){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
	}
	
	public void logCount(){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		// The ord column keeps the two counts as separate rows in a fixed order: the total first,
		// the ignored count second.
		Cursor cur = db.rawQuery("select count(*), 1 as ord from foo" 
				+ " union select count(*), 2 as ord from foo" 
				+ " where ignored='t'"
				+ " order by ord", null);
		cur.moveToFirst();
		Log.v("Антирадар", db.getPath());
		Log.v("Антирадар", "Count: " + cur.getLong(0));
		cur.moveToNext();
		// Guards against a missing second row.
		if (!cur.isAfterLast()) Log.v("Антирадар", "Ignored: " + cur.getLong(0));
		cur.close();
	}
	
	public void logList(){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		Cursor cur = db.query(ARService.DbTable, 
		        new String[] { "_id", "lat", "lon", "type", "lat2", "lon2", "ignored", "notified", "public_id", "type2" }, 
		        null,
		        null,
		        null,
		        null,
		        null);
	    // Logs every row of the table, whichever window it lies in.
	    for(cur.moveToFirst();!cur.isAfterLast();cur.moveToNext())
	    	Log.v("Антирадар", "id-" 
	    			+ cur.getLong(0) + "; " 
	    			+ "cam-" 
	    			+ cur.getFloat(1) 
	    			+ "," 
	    			+ cur.getFloat(2) 
	    			+ "; " 
	    			+ "type-" 
	    			+ cur.getInt(3) 
	    			+ "; " 
	    			+ "ignored-" 
	    			+ cur.getString(6) 
	    			+ "; " 
	    			+ "trace-" 
	    			+ cur.getFloat(4) 
	    			+ "," 
	    			+ cur.getFloat(5) 
	    			+ ", " 
	    			+ "notified-" 
	    			+ cur.getString(7) 
	    			+ ", " 
	    			+ "public_id-" 
	    			+ cur.getInt(8) 
	    			+ ", " 
	    			+ "type2-" 
	    			+ cur.getString(9));
	    
	    
	    cur.close();
	     
	}
	
}
