/*
 * Checks that starting ARService shows an ongoing foreground notification, loads the sounds and
 * the preferences written before the start, counts the cameras in the database and, with automon
 * on, begins monitoring with one GPS listener that a second start command does not duplicate.
 */
package brarovia.d_jit.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
	@Test
	public void serviceShowsNotificationLoadsSettingsAndDatabaseAndMonitors() {
		// Written before the start because the service reads them when it starts; warnDistance is
		// stored as a string and read as a number.
		Phone.prefs("automon", true);
		Phone.prefs("warnDistance", "500");
		ARService s = Phone.startService(new Intent(Phone.app(), ARService.class));

		Notification n = shadowOf(s).getLastForegroundNotification();
		assertNotNull(n);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Both sounds have a positive id from the SoundPool.
		assertTrue(ARService.warnSoundId > 0 && ARService.passSoundId > 0);
		assertEquals(500f, ARService.warnDistance, 0);
		assertTrue(ARService.isListPublic() && ARService.isListPrivate());
		// The database starts with its single seed row.
		assertEquals(Long.valueOf(1), s.getCamsQty());
		assertEquals(ARService.STATUS_START, s.getStatus());
		assertFalse(shadowOf(Phone.gps()).getLocationUpdateListeners().isEmpty());
		// a second start command to the running service keeps one GPS listener
		s.onStartCommand(new Intent(Phone.app(), ARService.class), 0, 2);
		assertEquals(1, shadowOf(Phone.gps()).getLocationUpdateListeners().size());
	}
}
