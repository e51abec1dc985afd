package brarovia.d_jit.com;

import android.location.Location;
import android.util.Log;

public class Poi {
	public static long timeA = 0;
	public static long timeD = 0;
	public static final double DangerACE = Math.toRadians(25);  /* crossing */
	public static final double DangerBAD = Math.toRadians(15);  /* offset */

	public Location B;  // start point
	public Location E;  // end point
	public int id;
	public int type;
	public String type2;
	public boolean ignore = false;
	public Angle ACE;
	public Direction   direction  = Direction.UNDEF;
	public Course.is   course  = Course.is.UNDEF;
	public double relspeed = 0;
	public boolean cross = false;
	public boolean detected = false;
	public static Location   D;  // current location
	public static Location   A;  // previous location
	public static float      speed = 0;


	public double      BE = 0;  // length of the start-end segment
	public double      AB = 0; // previous distance to start
	public double      DB = 0; // current distance to start
	public double      BAN = 0;    // previous bearing to start
	public double      BDN = 0;    // current bearing to start
	public double      EAN = 0;     // previous bearing to end
	public double      EDN = 0;     // current bearing to end
	public double      BAD = 0;
	public double      ABD = 0;
	public double      ABE = 0;
	public double      DE = 0;
	public double      OE = 0;
	public double      OK = 0;
	public double      BK = 0;
	public double      KE = 0;
	public double      AE = 0;
	public double      AO = 0;
	public double      OD = 0;
	public double      AD = 0;
	public double      BAE = 0;
	public double      NBA = 0;
	public double      NBD = 0;

	/**
	 * Shared by every Poi. Must run for a fix before recalc so A, D and both times hold previous
	 * and current. Speed is converted from m/s to km/h, so 20 m/s becomes 72.
	 */
	public static void move(Location l) {
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		speed = l.getSpeed() * 3.6F;
		A = D;
		D = l;
		timeA = timeD;
		timeD = System.currentTimeMillis();
	}

	public void recalc(){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		// Nothing updates until two fixes exist and speed exceeds 5 km/h, so the "previous" fields
		// come from the last qualifying call; the first one takes them from the previous fix.
		if (A != null
			&& speed > 5
			){
		if (DB == 0) { DB = A.distanceTo(B); BDN = A.bearingTo(B); EDN = A.bearingTo(E); }
		
		NBA	= B.bearingTo(A);
		NBD	= B.bearingTo(D);

		AB        = DB; /* previous distance */
		DB     = D.distanceTo(B);
		// Metres per millisecond times 3600 gives km/h. Moving 10 m closer in 1000 ms gives 36.
		relspeed 			= (AB - DB) / (timeD - timeA) * 3600;

		BAN    = BDN;
		BDN     = D.bearingTo(B);

		EAN      = EDN;
		EDN       = D.bearingTo(E);

		// Bearings run from -180 to 180, so a difference over 180 is folded to 360 minus it.
		BAE = Math.abs(BAN - EAN);
		BAE = BAE < 180 ? Math.toRadians(BAE) : 2 * Math.PI - Math.toRadians(BAE);

		ABD = Math.abs(BDN - BAN);
		ABD = ABD < 180 ? Math.toRadians(ABD) : 2 * Math.PI - Math.toRadians(ABD);

		AD = A.distanceTo(D);
		OD = DB * Math.sin(ABD);
		// Angle between the movement A→D and the line to the start, from the sideways offset OD
		// over the step length AD.
		BAD = Math.asin(OD / AD);
		
		// Under 3° counts as straight.
		course = Math.toDegrees(BAD) < 3 ?
			Course.is.STRAIGHT : Course.test(NBA, NBD);

		AO = OD == 0 ?
				AD : Math.sqrt(AD * AD - OD * OD);
		AE = A.distanceTo(E);
		KE       = AE * Math.sin(BAE);
		BK            = Math.sqrt(BE * BE - KE * KE);
		OK             = AB > AE ? AB - AO - BK : AB - AO + BK;
		OE       = Math.sqrt(OK * OK + KE * KE);
		DE        = D.distanceTo(E);
		cross               = OE  > DE;
		ABE       = AB > AE ?
				Math.asin(KE / BE) : Math.PI - Math.asin(KE / BE) ;

		// let's check the crossing angle ...
		if (cross) ACE.push(ABE + BAD);

		// maybe he's not crossing, yet, but already pointing at the camera?
		else if (ABE > BAD) ACE.push(ABE - BAD);
		}
	}

	public Poi(Location start, Location end, int id, int type, String ignore, String type2){
		Log.v("Антирадар", new Exception().getStackTrace()[0].getClassName() + "::" + new Exception().getStackTrace()[0].getMethodName());
		B = new Location(start);
		E = new Location(end);
		this.id = id;
		this.type = type;
		this.type2 = type2;
		// Only "t" marks the entry ignored, and null does not.
		this.ignore = null != ignore && ignore.equals("t");
		BE   = B.distanceTo(E);
		ACE = new Angle();

	}
}
