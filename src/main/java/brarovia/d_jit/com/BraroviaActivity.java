/*
 * Launcher step that starts the radar service if it is not running, then opens the Controls screen
 * and finishes itself so it does not stay on the back stack.
 */
package brarovia.d_jit.com;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class BraroviaActivity extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
        super.onCreate(savedInstanceState);
        boolean isRunning=false;
	    ActivityManager manager=(ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
	    // Compares each running service's class name with the radar service, so startService is
	    // only called when no match is found.
	    for(ActivityManager.RunningServiceInfo service:manager.getRunningServices(Integer.MAX_VALUE)) if(ARService.class.getName().equals(service.service.getClassName())) isRunning=true;
	    if(!isRunning){
			startService(new Intent(getApplicationContext(),ARService.class));
        }

		Intent controls=new Intent(getApplicationContext(),Controls.class);
		startActivity(controls);
        finish();
    }
}
