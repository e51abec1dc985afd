/*
 * Keeps a square latitude/longitude box of a given ground width in metres centred on a location
 * and tests whether points fall inside it. Every constructor and setter calls recalc, which
 * derives the public bounds from the centre and width.
 */
package brarovia.d_jit.com;

import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class GeoWindow {

    /**
     * Ground width in metres, used for both axes.
     */
    private int width;
    private Location center;
    /**
     * Outputs of recalc; writing them directly makes contains use the new values until the next
     * recalc.
     */
    public double maxLat, minLat, maxLon, minLon, latAng, lonAng;
    /**
     * Metres per degree of longitude at the equator; recalc scales it by the cosine of the
     * latitude.
     */
    private static final double lonFactor = 111526.53920243765;
    public GeoWindow(Location center, int width) {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        // A null centre becomes latitude 0, longitude 0, so recalc always has a location to read.
        if(center == null) {
            this.center = new Location(LocationManager.GPS_PROVIDER);
            this.center.setLatitude(0);
            this.center.setLongitude(0);
        }
        else {
            this.center = center;
        }
        this.width = width;
        recalc();
    }

    public GeoWindow(int width) {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        this.center = new Location(LocationManager.GPS_PROVIDER);
        this.center.setLatitude(0);
        this.center.setLongitude(0);
        this.width = width;
        recalc();
    }

    public void setCenter(Location center) {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        // No null check here; a null centre makes recalc throw.
        this.center = center;
        recalc();
    }

    public void setWidth(int width) {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        this.width = width;
        recalc();
    }

    public boolean contains(Location l) {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        // Strict comparisons, so a point exactly on an edge counts as outside.
        return (l.getLatitude() < maxLat && l.getLatitude() > minLat && l.getLongitude() < maxLon && l.getLongitude() > minLon);
    }
    private void recalc() {
        Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName() + "::" +
                new Exception().getStackTrace()[0].getMethodName());
        //TODO improve accuracy by Vincenty formulae or any other
        lonAng = width / (lonFactor * Math.cos(Math.toRadians(center.getLatitude())));
        // Copying the centre and moving the copy one degree north leaves the centre unchanged, and
        // distanceTo then gives metres per degree of latitude here; about 111 km per degree makes
        // 1000 m roughly 0.009 degrees.
        Location temp = new Location(center);
        temp.setLatitude(center.getLatitude() + 1);
        latAng = width / center.distanceTo(temp);
        // Half of each span goes on either side of the centre.
        maxLat = center.getLatitude() + latAng / 2.0;
        minLat = center.getLatitude() - latAng / 2.0;
        maxLon = center.getLongitude() + lonAng / 2.0;
        minLon = center.getLongitude() - lonAng / 2.0;
    }
}
