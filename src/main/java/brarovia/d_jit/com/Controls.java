/*
 * Shows one status button tied to a bound ARService and turns the service's status strings into
 * button images through manageStatus. Status arrives from three places: the connection callback, a
 * broadcast receiver, and a Messenger reply channel. Taps on the button become service calls
 * chosen by the cached status: GPS on or off, or adding or ignoring a camera after a cancellable
 * countdown dialog. onResume creates the binding, both receivers and the messenger registration,
 * and onPause undoes them, so those objects are rebuilt on every resume. A second receiver shows a
 * progress dialog during data exchange and closes it on new data or on error.
 */
package brarovia.d_jit.com;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;

public class Controls extends FragmentActivity {
	
	/**
	 * This is replaced whenever the controls layout is inflated again, so its listeners and image
	 * must be set again each time.
	 */
	private ImageView mBtn;
	private Button cancel;
	private ServiceConnection mConnection; 
	private BroadcastReceiver mStatusReceiver;
	private BroadcastReceiver mSynReceiver;
	private ARService mService;
	/**
	 * Holds the most recent add or ignore countdown; the Cancel handler reads this field, so a
	 * newer countdown replaces the one Cancel would stop.
	 */
	private CountDownTimer cdt;
	private ProgressDialog progress;
	/**
	 * Shared by the countdown's onFinish and the Cancel handler, both of which dismiss whatever
	 * dialog this field points to at that moment.
	 */
	private Dialog dialog;
	/**
	 * Cached copy of the last status shown; the click handler branches on it instead of asking the
	 * service, so it must match the image set by manageStatus.
	 */
	private String mStatus = ARService.STATUS_OFF;
	/**
	 * True while the info layout replaces the controls layout; onBackPressed reads it to restore
	 * the controls instead of leaving the activity.
	 */
	boolean infoShown = false;
	SharedPreferences sp;

	/**
	 * Passed as replyTo on every message to the service, so the service's replies arrive at
	 * IncomingMessageHandler on the thread that built this activity.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingMessageHandler());
	
	
	/**
	 * Stores the status before choosing an image, so a string matching none of the five branches
	 * is still cached while the button keeps its previous image.
	 */
	private void manageStatus(String status){
    	// Logs "class::method" taken from the top frame of a freshly created exception's stack
    	// trace; the same line opens most methods below.
    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		mStatus = status;
		if(status.equals(ARService.STATUS_OFF)){
        	mBtn.setImageResource(R.drawable.grey_off);
        } else if(status.equals(ARService.STATUS_START)){
        	mBtn.setImageResource(R.drawable.grey_on);
        } else if(status.equals(ARService.STATUS_READY)){
        	mBtn.setImageResource(R.drawable.green_off);
        } else if(status.equals(ARService.STATUS_DETECT)){
        	mBtn.setImageResource(R.drawable.yellow_off);
        } else if(status.equals(ARService.STATUS_ALARM)){
			mBtn.setImageResource(R.drawable.red);
        }
	}

	@Override
	protected void onStart() {
    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		super.onStart();
	}

	/**
	 * mService must already be connected, since every handler calls it directly. This is called
	 * again whenever mBtn is looked up anew with the service connected, because a freshly inflated
	 * view carries no listeners.
	 */
	private void bindButton(){
		
		mBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
				// Each branch acts on the cached mStatus rather than on a fresh query of the
				// service.
				if(mStatus.equals(ARService.STATUS_OFF)){
					mService.gpsOn();
					mService.setStatus(ARService.STATUS_START);
				} else if(mStatus.equals(ARService.STATUS_START)){
					// A tap while starting only turns GPS off; the image changes when a new status
					// is reported.
					mService.gpsOff();
				} else if(mStatus.equals(ARService.STATUS_READY)){
					
					dialog = new Dialog(Controls.this);
					dialog.setContentView(R.layout.confirm);
					((ImageView) dialog.findViewById(R.id.confirmImage)).setImageResource(R.drawable.green_on);
					dialog.setTitle(getString(R.string.controls_add));
					cancel = (Button) dialog.findViewById(R.id.cancelButton);
						
					// With 4000 ms and a 1000 ms step, integer division shows whole seconds left
					// on Cancel; for example 2,980 ms left gives 2980 / 1000 = 2. The camera is
					// added only if Cancel does not stop the timer first.
					cdt = new CountDownTimer(4000, 1000) {
						
						public void onTick(long millisUntilFinished) {
					    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
							cancel.setText(getString(R.string.controls_no)+" ("+millisUntilFinished / 1000+")");
						}
						public void onFinish() {
					    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
							dialog.dismiss();
							mService.addCam();
							Toast.makeText(Controls.this.getApplicationContext(), getString(R.string.cam_added), Toast.LENGTH_SHORT).show();
							// Reads the status back from the service after addCam and redraws the
							// button, instead of assuming what the new status is.
							mStatus = mService.getStatus();
							manageStatus(mStatus);
						}
					}.start();
					
					cancel.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
					    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
						
							// The timer must be cancelled as well as the dialog dismissed, or
							// onFinish would still call addCam when the time runs out.
							cdt.cancel();
							dialog.dismiss();
							mStatus = mService.getStatus();
							manageStatus(mStatus);
						}
					});
				
					// The countdown is already running before the dialog appears, so the visible
					// window is slightly shorter than four seconds.
					dialog.show();
				} else if(mStatus.equals(ARService.STATUS_DETECT)){
	
					dialog = new Dialog(Controls.this);
					dialog.setContentView(R.layout.confirm);
					((ImageView) dialog.findViewById(R.id.confirmImage)).setImageResource(R.drawable.yellow_on);
					dialog.setTitle(getString(R.string.controls_ignore));
					dialog.show();
					cancel = (Button) dialog.findViewById(R.id.cancelButton);
						
					// Same pattern as the add branch, but with a five-second window, and on expiry
					// it calls ignoreCam.
					cdt = new CountDownTimer(5000, 1000) {
						
						public void onTick(long millisUntilFinished) {
		    				Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
							cancel.setText(getString(R.string.controls_no)+" ("+millisUntilFinished / 1000+")");
						}
						public void onFinish() {
		    				Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
							dialog.dismiss();
							mService.ignoreCam();
							Toast.makeText(Controls.this.getApplicationContext(), getString(R.string.cam_ignored), Toast.LENGTH_SHORT).show();
							mStatus = mService.getStatus();
							manageStatus(mStatus);
						}
					}.start();
					
					cancel.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
					    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
							cdt.cancel();
							dialog.dismiss();
							mStatus = mService.getStatus();
							manageStatus(mStatus);
						}
					});
				}
			}
		});
		
		// A long press turns GPS off whatever the status; returning true consumes the event, so
		// the click listener does not also run.
		mBtn.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
		    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
				mService.gpsOff();
				return true;
			}
		});

	}
    
	@Override
	protected void onStop() {
    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		super.onStop();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    setUpMapIfNeeded();
	    setScreenSleeping();
    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		// Built again on each resume because onPause unbinds the previous connection.
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
		    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		    	// Only the display is reset to OFF here; mService keeps its last reference.
		    	mStatus = ARService.STATUS_OFF;
		    	manageStatus(mStatus);
				
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
		    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		        // This cast requires the binder to be ARService's own ARBinder, which a local,
		        // same-process binding returns.
		        ARService.ARBinder binder = (ARService.ARBinder) service;
		        mService = binder.getService();
		        mStatus = mService.getStatus();
		        manageStatus(mStatus);
		        bindButton();
		        // Registers with the service's messenger, which answers with MSG_ONE and MSG_TWO.
		        sendToService(ARService.MSG_REGISTER_CLIENT);
		        // A sync is started only when the service reports exactly one camera.
		        if(mService.getCamsQty() == 1){
		        	mService.sync();
		        }
			}
		};
		
	    mStatusReceiver = new BroadcastReceiver() {
	    	
	    	@Override
	        public void onReceive(Context context, Intent intent) {
	        	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
	            Bundle bundle = intent.getExtras();
	            String newStatus = bundle.getString(ARService.STATUS);
	            manageStatus(newStatus);
	
	        }
	    };

	    mSynReceiver = new BroadcastReceiver() {
	    	
	    	@Override
	        public void onReceive(Context context, Intent intent) {
		    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
	            // The sync receiver branches on the Dbh status string: SYN opens a progress
	            // dialog, NEW and ERROR close it, and END does nothing.
	            String status = intent.getExtras().getString(Dbh.STATUS);
	            
	            if(status.equals(Dbh.STATUS_SYN)){
	            	
	                // A new dialog is created for each SYN broadcast, and the field keeps only the
	                // latest one.
	                progress = new ProgressDialog(Controls.this);
	                progress.setMessage(getString(R.string.controls_data_exchange));
	                progress.show();
			
	            } else if(status.equals(Dbh.STATUS_NEW)){
					// Its own timer: cdt belongs to the add or ignore countdown that Cancel stops.
					new CountDownTimer(3000, 1000) {
						
						public void onTick(long millisUntilFinished) {
						}
						// After a three-second delay the new-camera toast appears only if the
						// progress dialog is still showing; if onPause has already dismissed it,
						// nothing is shown.
						public void onFinish() {
							if(progress != null && progress.isShowing()){
								progress.dismiss();
								Toast.makeText(context, getString(R.string.new_cams)+" "+intent.getExtras().getString(Dbh.STATUS_NEW), Toast.LENGTH_LONG).show();
							}
						}
					}.start();
	            
	            } else if(status.equals(Dbh.STATUS_ERROR)){
	    	    	// On error the progress dialog is closed if one exists, and the connection
	    	    	// error toast is shown in every case.
	    	    	if(progress != null && progress.isShowing()){
	    	    		progress.dismiss();
	    	    	}
    				Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
	            } else if(status.equals(Dbh.STATUS_END)){
	
	            }
	        }
	    	
	    };
	
	    Intent intent = new Intent(this, ARService.class);
		// A flag value of 0 omits BIND_AUTO_CREATE, so this binding never creates the service;
		// onServiceConnected runs only once the service is running.
		bindService(intent, mConnection, 0);
	    
	    IntentFilter filter = new IntentFilter();
	    filter.addAction(ARService.STATUS);
	    // Status broadcasts with the action ARService.STATUS feed manageStatus directly, bypassing
	    // the service connection.
	    registerReceiver(mStatusReceiver, filter);

	    IntentFilter filter1 = new IntentFilter();
	    filter1.addAction(Dbh.STATUS);
	    registerReceiver(mSynReceiver, filter1);
	}

	@Override
	protected void onPause() {
    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		// Undoes what onResume registered. Unregistering from the messenger uses mService, so it
		// must come before unbindService.
		unregisterReceiver(mStatusReceiver);
		unregisterReceiver(mSynReceiver);
		if(mService != null) sendToService(ARService.MSG_UNREGISTER_CLIENT);
		unbindService(mConnection);
		// Dismissed here so no progress dialog stays attached to the paused activity.
		if(progress != null) progress.dismiss();
		super.onPause();
	}
	
	/**
	 * Sends a bare command code with this activity's messenger attached for replies. mService must
	 * be non-null, and a RemoteException is swallowed.
	 */
	private void sendToService(int what){
		Message msg = Message.obtain(null, what);
		msg.replyTo = mMessenger;
		try {
			mService.mMessenger.send(msg);
		} catch (RemoteException e) {
		}
	}
	
	@Override
	public void onBackPressed(){
    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		if (infoShown) {
	    	infoShown = false;
			// Inflating the controls layout again creates a fresh button view, so the old mBtn
			// reference no longer points at what is on screen.
			setContentView(R.layout.controls);
		    mBtn = (ImageView) findViewById(R.id.button);
		    mBtn.setLongClickable(true);
		    
		    // Before the service connects it stays unbound; onServiceConnected binds it then.
		    if (mService != null) bindButton();
		    // A fresh view does not carry the status image, so the cached status is applied again.
		    manageStatus(mStatus);
		}else {
	        super.onBackPressed();
	    }
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, or Android throws an exception.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    setContentView(R.layout.controls);
	    // Must be assigned before setUpMapIfNeeded and before onResume, because both read
	    // preferences through sp.
	    sp = this.getSharedPreferences(BraroviaSharedPrefs.PREFS_NAME, MODE_PRIVATE);
	    setUpMapIfNeeded();

	    mBtn = (ImageView) findViewById(R.id.button);
	    mBtn.setLongClickable(true);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());

	    getMenuInflater().inflate(R.menu.menu, menu);
	    // The preferences item works only through its attached intent, since no
	    // onOptionsItemSelected override handles it.
	    Intent prefsIntent = new Intent(getApplicationContext(), BraroviaPreferencesActivity.class);
	    MenuItem preferences = menu.findItem(R.id.preferences);
	    preferences.setIntent(prefsIntent);
	    MenuItem exit = menu.findItem(R.id.exit);
	    exit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
	    	@Override
			public boolean onMenuItemClick(MenuItem item) {
		    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		    	
		    	// Stops the service before finishing, so leaving through this item ends the
		    	// background work as well as the screen.
		    	stopService(new Intent(getApplicationContext(), ARService.class));
		    	finish();
				return true;
			}
		});

	    MenuItem sync = menu.findItem(R.id.sync);
	    sync.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
	    	@Override
			public boolean onMenuItemClick(MenuItem item) {
		    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		    	
		    	// Needs a connected service: mService is still null until onServiceConnected has
		    	// run, and till then the item does nothing.
		    	if (mService != null) mService.sync();
				return true;
			}
		});
	    
	    MenuItem info = menu.findItem(R.id.info);
	    info.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
	    	@Override
			public boolean onMenuItemClick(MenuItem item) {
		    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		    	// Sets the flag before swapping layouts, because the controls button is replaced
		    	// and only onBackPressed restores it.
		    	infoShown = true;
		    	
		    	setContentView(R.layout.info);
		    	TextView info = (TextView) findViewById(R.id.info);
		    	
		    	WebView instruction_web = (WebView) findViewById(R.id.instruction_web); 
		    	
		    	// Turns on JavaScript for the embedded instruction page and loads a fixed address.
		    	instruction_web.getSettings().setJavaScriptEnabled(true);
		    	instruction_web.loadUrl("http://www.google.com/gwt/x?wsc=fa&source=wax&u=http://docs.example/instr.htm&ei=woVhUei-GcSG_Ab_kYGACg&whp=3Atop");

		    	info.setMovementMethod(LinkMovementMethod.getInstance());
		    	
				return true;
			}
		});
	    
	    MenuItem feedback = menu.findItem(R.id.feedback);
	    feedback.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
	    	@Override
			public boolean onMenuItemClick(MenuItem item) {
		    	Log.v("\u0410\u043d\u0442\u0438\u0440\u0430\u0434\u0430\u0440", new Exception().getStackTrace()[0].getClassName()+"::"+new Exception().getStackTrace()[0].getMethodName());
		        // Opens a chooser for an outgoing mail with the contact address and the app name
		        // as subject.
		        Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        emailIntent.setType("plain/text");
		        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.contact_email)});
		        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		        startActivity(Intent.createChooser(emailIntent, getString(R.string.controls_send_mail)));	    	
		        
				return true;
			}
		});
	    
	    // Returning true lets the menu be displayed.
	    return true;
	}
	
	private void setUpMapIfNeeded() {
		setMapVisibility();
	}

	private void setUpMap() {
	}
	
	private void setMapVisibility(){
	    boolean isMapOn = sp.getBoolean("map.key", false);
	}
	
	/**
	 * Reads the "sleep.key" preference; true keeps the screen on. Because this runs on every
	 * resume, changes made in preferences apply on return.
	 */
	void setScreenSleeping(){
		boolean isScreenOn = sp.getBoolean("sleep.key", false);
		if(isScreenOn){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	private void groundOverlay(GoogleMap mMap) {
		LatLng latLng = new LatLng(0, 0);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(119, 255, 0, 0);

        GroundOverlayOptions groundOverlay = new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromBitmap(bitmap))
                .position(latLng, 8600000f, 6500000f)
                .zIndex(1);
        mMap.addGroundOverlay(groundOverlay);
    }
	
	/**
	 * Handles the service's replies on the activity's thread. MSG_ONE shows a toast and plays a
	 * pulse animation; MSG_TWO and MSG_THREE only show toasts; other codes go to the default
	 * Handler.
	 */
	private class IncomingMessageHandler extends Handler { 
		@Override
	    public void handleMessage(Message msg) {
			switch (msg.what) {
		    	case ARService.MSG_ONE:
		            Toast.makeText(Controls.this, "ONE", Toast.LENGTH_SHORT).show();
		    		
                
			        // Declared final so the animation listener below can use it.
			        final View pulse_view = findViewById(R.id.pulse_view);

	    			pulse_view.setVisibility(View.VISIBLE);
	    			
	    			Animation pulse = AnimationUtils.loadAnimation(Controls.this, R.anim.pulse);
	    			pulse.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
			    			pulse_view.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
			    			// The pulse view is visible only while the animation runs, and is
			    			// removed from layout again when it ends.
			    			pulse_view.setVisibility(View.GONE);
						}
					});
	    			
		    		pulse_view.startAnimation(pulse);

		    		break;
		    	case ARService.MSG_TWO:
		            Toast.makeText(Controls.this, "TWO", Toast.LENGTH_SHORT).show();
		            break;
		    	case ARService.MSG_THREE:
		            Toast.makeText(Controls.this, "THREE", Toast.LENGTH_SHORT).show();
		            break;
		        default:
		            super.handleMessage(msg);
			}		
		}
	}
}
