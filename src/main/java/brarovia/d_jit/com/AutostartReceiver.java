/*
 * Runs on each broadcast it receives. After boot, it starts the radar service by action name when
 * the "autostart" preference is set. Then, whatever the action, it schedules or cancels a daily
 * backup alarm based on the "backup_auto.key" flag, which it reads from the shared preferences
 * file.
 */
package brarovia.d_jit.com;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import brarovia.d_jit.com.backup.ExpImpDatabaseIntentService;

import java.util.Calendar;

public class AutostartReceiver extends BroadcastReceiver
{
    public void onReceive(Context context,Intent intent) {
        Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
        Intent i=new Intent();
		// Both conditions must hold; any other broadcast skips the service start but still reaches
		// the backup step below.
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && context.getSharedPreferences(BraroviaSharedPrefs.PREFS_NAME,Context.MODE_PRIVATE).getBoolean("autostart",false)) {
	        i.setAction("brarovia.d_jit.com.ARService");
	        context.startService(i);
        }
        autoBackup(context);
    }
    private void autoBackup(Context context){
        boolean isStart = context.getSharedPreferences(BraroviaSharedPrefs.PREFS_NAME,Context.MODE_PRIVATE).getBoolean("backup_auto.key",false);
        Intent service = new Intent(context,ExpImpDatabaseIntentService.class);
        // The fixed request code and the same target intent make this pending intent match the one
        // scheduled earlier, so the cancel in the else branch removes that alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context,6543,service,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //set alarm
        Calendar cal_day=Calendar.getInstance();
        cal_day.setTimeInMillis(System.currentTimeMillis());
        // 3 часа ночи
        cal_day.set(Calendar.HOUR_OF_DAY,3);
        cal_day.set(Calendar.MINUTE,0);
        cal_day.set(Calendar.SECOND,0);
        // Today's 03:00 is used even when it has already passed; the code does not move it to the
        // next day.
        long start_time=cal_day.getTimeInMillis();
        if(isStart){
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,start_time,AlarmManager.INTERVAL_DAY,pendingIntent);
        }else{
            alarmManager.cancel(pendingIntent);
        }
    }
}
