/*
 * Tests of the launcher activity: it starts ARService unless the service is already among the
 * running services, opens Controls and finishes itself. The first test then starts the recorded
 * service and screen by hand and prints the status, which is how the app is brought up in its
 * host.
 */
package brarovia.d_jit.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1, and the app's start: README runs this test alone to start the app in its host. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherStartsServiceOpensControlsAndFinishes() {
		// setup() runs the activity through create, start and resume.
		BraroviaActivity launcher = Robolectric.buildActivity(BraroviaActivity.class).setup().get();
		Intent service = shadowOf(Phone.app()).getNextStartedService();
		assertEquals(ARService.class.getName(), service.getComponent().getClassName());
		Intent screen = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Controls.class.getName(), screen.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// Robolectric only records the started service and activity; here they are created from
		// the recorded intents.
		ARService s = Phone.startService(service);
		Controls controls = Robolectric.buildActivity(Controls.class, screen).setup().get();
		Phone.idle();
		// Without automon in the preferences, the service starts with monitoring off.
		assertEquals(ARService.STATUS_OFF, s.getStatus());
		// replaceAll removes everything up to the last dot of the status string.
		System.out.println("Brarovia started: ARService status " + s.getStatus().replaceAll(".*\\.", "")
				+ ", screen " + controls.getClass().getSimpleName() + " showing its button");
	}

	@Test
	public void launcherLeavesARunningServiceAlone() {
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(Phone.app(), ARService.class);
		// Lists ARService as running, so the launcher must not start it again but still opens the
		// screen.
		shadowOf((ActivityManager) Phone.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		BraroviaActivity launcher = Robolectric.buildActivity(BraroviaActivity.class).setup().get();
		assertNull(shadowOf(Phone.app()).getNextStartedService());
		assertEquals(Controls.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
