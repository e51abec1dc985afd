/*
 * Settings screen backed by the shared preferences file. Each list and checkbox listener updates
 * the row summary and pushes the new value straight into static fields or setters of the radar
 * service, so the running service reacts without rereading preferences. Sound choices load samples
 * into the service's sound pool, either from bundled assets or, for the "own" choice, from a file
 * the user picks, whose result comes back through onActivityResult. On resume the backup row is
 * wired to an export task, and a preference-file listener broadcasts an action when the
 * auto-backup checkbox changes.
 */
package brarovia.d_jit.com;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import brarovia.d_jit.com.backup.ExportDatabaseFileTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BraroviaPreferencesActivity
extends PreferenceActivity
implements 	SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Vibrator patterns alternate wait and vibrate times in milliseconds: warn waits 0, buzzes
     * 500, pauses 200, buzzes 500; pass buzzes once for 800. Both are played with repeat index -1,
     * so only once.
     */
    public static final long[] warnVibroPattern=new long[] {0L,500L,200L,500L};
    public static final long[] passVibroPattern=new long[] {0L,800L};
    private ListPreference sound,soundPass,dist,speed;
    private CheckBoxPreference vibro,vibroPass,listPublic,listPrivate,warnGeyger;
    private Preference.OnPreferenceChangeListener soundPrefListener,distPrefListener,speedPrefListener,checkBoxPrefListener;
    /**
     * Request codes that tell onActivityResult which sound row launched the file picker.
     */
    private final int CUSTOM_WARN_SOUND=1;
    private final int CUSTOM_PASS_SOUND=2;
    /**
     * Sent when the auto-backup checkbox changes, so a receiver registered for this action can
     * reschedule the backup.
     */
    private final String AUTO_BACKUP_BROADCAST_ACTION="brarovia.d_jit.action.autobackup";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the screen reads and writes the shared file.
        getPreferenceManager().setSharedPreferencesName(BraroviaSharedPrefs.PREFS_NAME);
        addPreferencesFromResource(R.xml.prefs);
        dist=(ListPreference)findPreference("warnDistance");
        // Shows the stored choice's label before the user changes anything.
        dist.setSummary(dist.getEntry());
        distPrefListener=new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
                ListPreference p=(ListPreference)findPreference(preference.getKey());
                // The summary is built from newValue because the stored value is only updated
                // after this listener returns true.
                p.setSummary(BraroviaPreferencesActivity.this.entryForValue(p,(String)newValue));
            	// Entry values of this list must parse as a long, or Long.valueOf throws
            	// NumberFormatException.
            	ARService.warnDistance=Long.valueOf((String)newValue);
                return true;
            }
        };
	    dist.setOnPreferenceChangeListener(distPrefListener);
        vibro=(CheckBoxPreference)findPreference("warnVibro");
        vibroPass=(CheckBoxPreference)findPreference("warnVibroPass");
        listPublic=(CheckBoxPreference)findPreference("listPublic");
        listPrivate=(CheckBoxPreference)findPreference("listPrivate");
        warnGeyger=(CheckBoxPreference)findPreference("warnGeyger");
        checkBoxPrefListener=new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
                String key=preference.getKey();
                if(key.equals("warnVibro")){
                    // Checkbox values arrive as Boolean, so equals(true) compares against the
                    // autoboxed value; turning vibration on plays the pattern once as a preview.
                    if(newValue.equals(true)){
                    	ARService.warnVibro=true;
                        ARService.vibro.vibrate(warnVibroPattern,-1);
                    }else{
                    	ARService.warnVibro=false;
                    }
                }else if(key.equals("warnVibroPass")){
                    if(newValue.equals(true)){
                    	ARService.warnVibroPass=true;
                        ARService.vibro.vibrate(passVibroPattern,-1);
                    }else{
                    	ARService.warnVibroPass=false;
                    }
                }else if(key.equals("listPublic")){
                    ARService.setListPublic(newValue.equals(true));
                }else if(key.equals("listPrivate")){
                    ARService.setListPrivate(newValue.equals(true));
                }else if(key.equals("warnGeyger")){
                    ARService.setWarnGeyger(newValue.equals(true));
                }
                return true;
            }
        };
        // One listener serves all five checkboxes and branches on the key, so a new checkbox needs
        // both a branch above and a registration here.
        vibro.setOnPreferenceChangeListener(checkBoxPrefListener);
        vibroPass.setOnPreferenceChangeListener(checkBoxPrefListener);
        listPrivate.setOnPreferenceChangeListener(checkBoxPrefListener);
        listPublic.setOnPreferenceChangeListener(checkBoxPrefListener);
        warnGeyger.setOnPreferenceChangeListener(checkBoxPrefListener);

        speed=(ListPreference)findPreference("warnSpeed");
        speed.setSummary(speed.getEntry());
        speedPrefListener=new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
                ListPreference p=(ListPreference)findPreference(preference.getKey());
                p.setSummary(BraroviaPreferencesActivity.this.entryForValue(p,(String)newValue));
            	ARService.warnSpeed=Long.valueOf((String)newValue);
                return true;
            }
        };
	    speed.setOnPreferenceChangeListener(speedPrefListener);

        sound=(ListPreference)findPreference("warnSound");
        sound.setSummary(sound.getEntry());
        soundPass=(ListPreference)findPreference("warnSoundPass");
        soundPass.setSummary(soundPass.getEntry());
        soundPrefListener=new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
                ListPreference p=(ListPreference)findPreference(preference.getKey());
                p.setSummary(BraroviaPreferencesActivity.this.entryForValue(p,(String)newValue));
                // The load-complete listener is replaced on each change. It plays a sample as soon
                // as the pool reports status 0, meaning success, which gives an audible preview of
                // the new choice, including samples loaded later in onActivityResult.
                ARService.spool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
                        if(status==0){
                            soundPool.play(sampleId,1,1,1,0,1);
                        }
                    }
                });
                // Any value other than "nosound" and "own" names a bundled asset: value x loads
                // asset x.mp3.
                if(!(newValue.equals("nosound") || newValue.equals("own") )){
                    AssetManager assetManager=getAssets();
                    if(preference.getKey().equals("warnSound")){
                        try{
                            // The previous sample is unloaded first so the pool does not keep
                            // every past choice; an id above 0 marks a loaded sample.
                            if(ARService.warnSoundId > 0)ARService.spool.unload(ARService.warnSoundId);
                            AssetFileDescriptor afd=assetManager.openFd((String)newValue+".mp3");
                            // load is asynchronous and returns the id at once; playback waits for
                            // the listener set above.
                            ARService.warnSoundId=ARService.spool.load(afd,1);
                            afd.close();
                        }catch(IOException e){}
                    }else if(preference.getKey().equals("warnSoundPass")){
                        try{
                            if(ARService.passSoundId > 0)ARService.spool.unload(ARService.passSoundId);
                            AssetFileDescriptor afd=assetManager.openFd((String)newValue+".mp3");
                            ARService.passSoundId=ARService.spool.load(afd,1);
                            afd.close();
                        }catch(IOException e){}
                    }
                }else if(newValue.equals("own")){
                    // Lets the user pick any audio file; the request code routes the result to the
                    // matching sound row.
                    Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("audio/*");
                    if(p.getKey().equals("warnSound")){
                        startActivityForResult(intent,CUSTOM_WARN_SOUND);
                    }else if(p.getKey().equals("warnSoundPass")){
                        startActivityForResult(intent,CUSTOM_PASS_SOUND);
                    }
                }
                // Returning true stores "own" now; onActivityResult resets it to "nosound" if the
                // pick is cancelled.
                return true;
            }
        };
		sound.setOnPreferenceChangeListener(soundPrefListener);
		soundPass.setOnPreferenceChangeListener(soundPrefListener);
    }
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
	    // Any other request code keeps the placeholder key "foo".
	    String prefName="foo";
	    if(requestCode==CUSTOM_WARN_SOUND){
	        prefName="customWarnSound";
	    }else if(requestCode==CUSTOM_PASS_SOUND){
	        prefName="customPassSound";
	    }
	    ListPreference p=(ListPreference)findPreference(prefName);
		// Any code but RESULT_CANCELED is treated as a picked file.
		if(resultCode!=RESULT_CANCELED){
			Uri path=data.getData();
			SharedPreferences.Editor ed;
			// When the key has no Preference on this screen, the URI string is written directly to
			// the shared file instead.
			if(p==null){
				SharedPreferences SP=getSharedPreferences(BraroviaSharedPrefs.PREFS_NAME,MODE_PRIVATE);
				ed=SP.edit();
			}else ed=p.getEditor();
			ed.putString(prefName,path.toString());
			ed.commit();
            if(requestCode==CUSTOM_WARN_SOUND){
                try{
                    if(ARService.warnSoundId>0)ARService.spool.unload(ARService.warnSoundId);
                    // The picked URI is opened through the content resolver because it points at
                    // content from the picker, not at this app's assets.
                    AssetFileDescriptor afd=getContentResolver().openAssetFileDescriptor(path,"r");
                    ARService.warnSoundId=ARService.spool.load(afd,1);
                    afd.close();
                }catch(IOException e){}
            }else if(requestCode==CUSTOM_PASS_SOUND){
                try{
                    if(ARService.passSoundId>0)ARService.spool.unload(ARService.passSoundId);
                    AssetFileDescriptor afd=getContentResolver().openAssetFileDescriptor(path,"r");
                    ARService.passSoundId=ARService.spool.load(afd,1);
                    afd.close();
                }catch(IOException  e){}
            }
		}else{
		    // A cancelled pick rolls the row back to "nosound" and unloads the sample; setValue
		    // saves without calling the change listener, so no new picker opens.
		    if(requestCode==CUSTOM_WARN_SOUND){
			    ListPreference p1=(ListPreference)findPreference("warnSound");
			    p1.setSummary(entryForValue(p1,"nosound"));
			    p1.setValue("nosound");
			    if(ARService.warnSoundId>0)ARService.spool.unload(ARService.warnSoundId);
	        }else if(requestCode==CUSTOM_PASS_SOUND){
			    ListPreference p1=(ListPreference)findPreference("warnSoundPass");
			    p1.setSummary(entryForValue(p1,"nosound"));
			    p1.setValue("nosound");
			    if(ARService.passSoundId>0)ARService.spool.unload(ARService.passSoundId);
            }
		}
        super.onActivityResult(requestCode,resultCode,data);
    }
// Возвращает отображаемое имя для значения ListPreference
	private String entryForValue(ListPreference lp,String newValue){
        Log.v("Антирадар",new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
	    // Pairs entry values with their labels by index: values {"a","b"} with entries {"A","B"}
	    // and newValue "b" give "B". Unequal or empty arrays give an empty string, and a value
	    // absent from the list gives null.
	    CharSequence[] keys=lp.getEntryValues();
	    int keysSize=keys!=null?keys.length:0;
	    CharSequence[] values=lp.getEntries();	    
	    int valuesSize=values!=null?values.length:0;
        String s="";
        if(keysSize==valuesSize){
            if(keysSize>0 && valuesSize>0){
                Map<CharSequence,CharSequence> list=new HashMap<CharSequence,CharSequence>();
                for(int i=0;i<keysSize;i++){
                    list.put(keys[i],values[i]);
                }
                s=(String)list.get(newValue);
            }
        }
		return	s;
	}
    protected void onResume(){
        super.onResume();
        // Registered on each resume so changes made while the screen is visible reach
        // onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        setBackupBtn();
    }
    
    private void setBackupBtn(){
        Preference myPref = findPreference("backup.key");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            // Each click starts a new export task; returning true marks the click as handled.
            new ExportDatabaseFileTask(BraroviaPreferencesActivity.this,1,false).execute();
            return true;
        }
        });
    }
    
    /**
     * This callback fires after the value is written, unlike the change listeners above, so the
     * broadcast goes out once the new auto-backup flag is already saved.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
        Preference pref = findPreference(key);
        if(pref instanceof CheckBoxPreference) {
            if (key.equals("backup_auto.key")){
                Intent intent = new Intent(AUTO_BACKUP_BROADCAST_ACTION);
                sendBroadcast(intent);
            }
        }
    }
}
