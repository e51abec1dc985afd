package brarovia.d_jit.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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

	@Test
	public void serviceMessengerAnswersAndControlsPulses() {
		ActivityController<Controls> controls = Phone.openControls();
		assertTrue(ShadowToast.showedToast("ONE"));
		assertTrue(ShadowToast.showedToast("TWO"));
		View pulse = controls.get().findViewById(R.id.pulse_view);
		// the pulse animation ran on the view and its end hid the view again
		assertTrue(shadowOf(pulse).getAnimations().get(0).hasEnded());
		assertEquals(View.GONE, pulse.getVisibility());
	}
}
