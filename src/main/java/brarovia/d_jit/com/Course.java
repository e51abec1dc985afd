/*
 * Decides which way to turn from the current bearing to a camera's bearing; exactly equal bearings
 * give STRAIGHT, and UNDEF is never returned.
 */
package brarovia.d_jit.com;

import android.util.Log;

public class Course {
	public enum is {RIGHT, LEFT, STRAIGHT, UNDEF};

	// Compares the current bearing with the camera bearing and tells the turn direction
	public static is test(double curBearing, double camBearing) {

    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		
		if(curBearing == camBearing ){
			return is.STRAIGHT;
		}
		if((curBearing > 0 && camBearing > 0) || (curBearing < 0 && camBearing < 0)){
			return curBearing > camBearing? is.LEFT : is.RIGHT;
		} else if(Math.abs(curBearing) + Math.abs(camBearing) < 180){
			return curBearing > camBearing? is.LEFT : is.RIGHT;			
		} else {
			return camBearing > curBearing? is.LEFT : is.RIGHT;			
		}
	}
}
