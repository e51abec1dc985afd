/*
 * Tests of the Controls screen bound to a running ARService: a tap turns monitoring and the GPS
 * listener on or off, the button image follows the service's status, a long press turns monitoring
 * off, and the menu opens settings, help, feedback and exit. Further tests cover a screen that
 * cannot bind, a disabled GPS, the keep-screen-on setting and the messenger exchange that makes
 * the pulse view animate. The @Before method starts the service and lets it bind, so every screen
 * the tests open connects to the same service.
 */
package brarovia.d_jit.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The one-button screen: jobs 3, 9, 11 and 15. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	ARService service;

	@Before
	public void startService() {
		service = Phone.startService(new Intent(Phone.app(), ARService.class));
	}

	static int image(Controls controls) {
		ImageView button = controls.findViewById(R.id.button);
		// Reads the resource id the button's drawable was created from, which shows which status
		// image is on display.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	static void tap(Controls controls) {
		controls.findViewById(R.id.button).performClick();
		// Runs the main looper so that work the click posts is done before the caller asserts.
		Phone.idle();
	}

	@Test
	public void buttonTurnsMonitoringOnAndOffAndFollowsTheStatus() {
		Controls controls = Phone.openControls().get();
		assertEquals(R.drawable.grey_off, image(controls));
		tap(controls);
		assertEquals(ARService.STATUS_START, service.getStatus());
		// Turning monitoring on registers a GPS listener, and turning it off removes it.
		assertFalse(shadowOf(Phone.gps()).getLocationUpdateListeners().isEmpty());
		assertEquals(R.drawable.grey_on, image(controls));
		tap(controls);
		assertEquals(ARService.STATUS_OFF, service.getStatus());
		assertTrue(shadowOf(Phone.gps()).getLocationUpdateListeners().isEmpty());
		assertEquals(R.drawable.grey_off, image(controls));

		String[] statuses = { ARService.STATUS_READY, ARService.STATUS_DETECT, ARService.STATUS_ALARM, ARService.STATUS_START };
		int[] images = { R.drawable.green_off, R.drawable.yellow_off, R.drawable.red, R.drawable.grey_on };
		for (int i = 0; i < statuses.length; i++) {
			// The status is set on the service directly; idling lets the change reach the screen
			// before its image is read.
			service.setStatus(statuses[i]);
			Phone.idle();
			assertEquals(images[i], image(controls));
		}
		service.setStatus(ARService.STATUS_READY);
		Phone.idle();
		// A long press turns monitoring off from READY, not only from START.
		controls.findViewById(R.id.button).performLongClick();
		Phone.idle();
		assertEquals(ARService.STATUS_OFF, service.getStatus());
		assertEquals(R.drawable.grey_off, image(controls));

		// a lost GPS shows OFF but keeps listening; the long press stops that too
		tap(controls);
		// Switching the GPS provider off while monitoring changes the image to grey_off, yet the
		// listener stays registered until the long press.
		shadowOf(Phone.gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Phone.idle();
		assertEquals(R.drawable.grey_off, image(controls));
		controls.findViewById(R.id.button).performLongClick();
		assertTrue(shadowOf(Phone.gps()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void beforeTheServiceConnectsSyncAndTheButtonDoNothing() {
		// Binding fails, so the screen never gets the service.
		shadowOf(Phone.app()).declareComponentUnbindable(new ComponentName(Phone.app(), ARService.class));
		Controls controls = Phone.openControls().get();
		// The sync and info menu items are still handled, but after them neither the back press
		// nor the tap changes the service's status.
		assertTrue(Phone.menu(controls, R.id.sync));
		assertTrue(Phone.menu(controls, R.id.info));
		controls.onBackPressed();
		tap(controls);
		assertEquals(ARService.STATUS_OFF, service.getStatus());
		assertEquals(R.drawable.grey_off, image(controls));
	}

	@Test
	public void withGpsDisabledTheAppSaysSoAndOpensLocationSettings() {
		shadowOf(Phone.gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Controls controls = Phone.openControls().get();
		tap(controls);
		assertEquals("Brarovia:\nPlease turn GPS on", ShadowToast.getTextOfLatestToast());
		// Besides the toast, the screen opens the system's location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Phone.app()).getNextStartedActivity().getAction());
	}

	@Test
	public void menuOpensSettingsInfoFeedbackAndExits() {
		ActivityController<Controls> controller = Phone.openControls();
		Controls controls = controller.get();
		assertTrue(Phone.menu(controls, R.id.preferences));
		assertEquals(BraroviaPreferencesActivity.class.getName(),
				shadowOf(controls).getNextStartedActivity().getComponent().getClassName());

		assertTrue(Phone.menu(controls, R.id.info));
		WebView web = controls.findViewById(R.id.instruction_web);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("docs.example/instr.htm"));
		// The help page replaces the button layout; the back press brings the button back and does
		// not finish the activity.
		assertNull(controls.findViewById(R.id.button));
		controls.onBackPressed();
		tap(controls);
		assertEquals(ARService.STATUS_START, service.getStatus());
		assertFalse(controls.isFinishing());

		assertTrue(Phone.menu(controls, R.id.feedback));
		Intent chooser = shadowOf(controls).getNextStartedActivity();
		// Feedback goes through a chooser that wraps an ACTION_SEND mail intent addressed to one
		// recipient.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "feedback@brarovia.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		assertTrue(Phone.menu(controls, R.id.exit));
		// Exit both stops the service and finishes the screen.
		assertEquals(ARService.class.getName(), shadowOf(Phone.app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(controls.isFinishing());
	}

	@Test
	public void screenStaysOnWhileTheSettingIsOn() {
		Phone.prefs("sleep.key", true);
		ActivityController<Controls> controller = Phone.openControls();
		int flags = controller.get().getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// The setting changes while the screen is paused; resume reads it again and clears the
		// flag.
		controller.pause();
		Phone.prefs("sleep.key", false);
		controller.resume();
		flags = controller.get().getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void serviceMessengerAnswersAndControlsPulses() {
		ActivityController<Controls> controls = Phone.openControls();
		// Opening the screen is enough for both messages to be shown.
		assertTrue(ShadowToast.showedToast("ONE"));
		assertTrue(ShadowToast.showedToast("TWO"));
		View pulse = controls.get().findViewById(R.id.pulse_view);
		// the pulse animation ran on the view and its end hid the view again
		assertTrue(shadowOf(pulse).getAnimations().get(0).hasEnded());
		assertEquals(View.GONE, pulse.getVisibility());
		// unregistered on pause: on the next resume the service answers this client once, not twice
		controls.pause().resume();
		Phone.idle();
		// One animation from the first exchange, one more after the resume.
		assertEquals(2, shadowOf(pulse).getAnimations().size());
	}
}
