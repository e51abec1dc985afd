/*
 * Tests of the settings screen, each with the service running so that settings stored in
 * ARService's static fields can be checked at once. choose taps a preference and, for a list,
 * picks an entry in its dialog. Other tests cover the sound picker, the checkboxes, the backup to
 * external storage and its daily 03:00 alarm, and the start by action at boot.
 */
package brarovia.d_jit.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.Preference;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings, backups and the start at boot: jobs 10, 12, 13 and 14. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	BraroviaPreferencesActivity settings;

	@Before
	public void open() {
		// Settings are applied to the running service, so it is started before the screen opens.
		Phone.startService(new Intent(Phone.app(), ARService.class));
		settings = Robolectric.buildActivity(BraroviaPreferencesActivity.class).setup().get();
	}

	<T extends Preference> T pref(String key) {
		@SuppressWarnings("unchecked")
		T p = (T) settings.findPreference(key);
		return p;
	}

	/** Taps the preference; for a list, then the entry with the value in its dialog. */
	void choose(String key, String value) {
		Preference p = pref(key);
		p.performClick(settings.getPreferenceScreen());
		if (value != null) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			int index = ((ListPreference) p).findIndexOfValue(value);
			// Clicks the row at the index of the entry with that value, as a user picking from the
			// list would.
			dialog.getListView().performItemClick(null, index, index);
			// the list posts its dismiss to the dialog's window, which Robolectric never attaches
			dialog.dismiss();
		}
		Phone.idle();
	}

	static SharedPreferences saved() {
		return Phone.app().getSharedPreferences("brarovia_prefs", 0);
	}

	static File backup() {
		return new File(Environment.getExternalStorageDirectory(), "Brarovia/public");
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Phone.app().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void listsShowTheirChoiceAndApplyIt() throws Exception {
		// Before any choice, the summary shows the default of 1000 m.
		assertEquals("1000 m", pref("warnDistance").getSummary());
		choose("warnDistance", "500");
		assertEquals("500 m", pref("warnDistance").getSummary());
		assertEquals(500f, ARService.warnDistance, 0);
		choose("warnSpeed", "60");
		assertEquals("60 km/h", pref("warnSpeed").getSummary());
		assertEquals(60f, ARService.warnSpeed, 0);
		// The list saves its value as a string.
		assertEquals("60", saved().getString("warnSpeed", null));

		choose("warnSound", "echo");
		assertEquals("Echo", pref("warnSound").getSummary());
		String echo = CameraTest.asset("echo.mp3");
		// Only once the pool reports echo as loaded does the preview play, which is what
		// wasPathPlayed checks.
		shadowOf(ARService.spool).notifyPathLoaded(echo, true);
		assertTrue(shadowOf(ARService.spool).wasPathPlayed(echo));
		int played = shadowOf(ARService.spool).getPathPlaybacks(echo).size();
		// Playing warnSoundId now plays echo, so the id was reloaded with the chosen sound.
		ARService.spool.play(ARService.warnSoundId, 1, 1, 1, 0, 1);
		assertEquals(played + 1, shadowOf(ARService.spool).getPathPlaybacks(echo).size());

		choose("warnSound", "own");
		ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("audio/*", picker.intent.getType());
		File own = File.createTempFile("own", ".mp3");
		try (InputStream in = Phone.app().getAssets().open("photo.mp3")) {
			// The picked file is a copy of an asset, so it holds real audio.
			Files.copy(in, own.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(own)));
		assertEquals(Uri.fromFile(own).toString(), saved().getString("customWarnSound", null));
		ARService.spool.play(ARService.warnSoundId, 1, 1, 1, 0, 1);
		// The own file is loaded through a file descriptor starting at offset 0, which SoundDevice
		// keys as "fd:0".
		assertTrue(shadowOf(ARService.spool).wasPathPlayed("fd:0"));

		choose("warnSoundPass", "own");
		picker = shadowOf(settings).getNextStartedActivityForResult();
		// A cancelled picker leaves no sound chosen, so the list falls back to "nosound".
		shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertEquals("nosound", ((ListPreference) pref("warnSoundPass")).getValue());
		assertEquals("No sound", pref("warnSoundPass").getSummary());
	}

	@Test
	public void checkboxesApplyAtOnceOrAreSavedForTheService() {
		Vibrator vibrator = (Vibrator) Phone.app().getSystemService(Context.VIBRATOR_SERVICE);
		// Each checkbox starts unchecked, so one click turns it on.
		choose("warnVibro", null);
		assertTrue(ARService.warnVibro);
		assertArrayEquals(BraroviaPreferencesActivity.warnVibroPattern, shadowOf(vibrator).getPattern());
		choose("warnVibroPass", null);
		assertTrue(ARService.warnVibroPass);
		assertArrayEquals(BraroviaPreferencesActivity.passVibroPattern, shadowOf(vibrator).getPattern());
		choose("listPublic", null);
		assertFalse(ARService.isListPublic());
		choose("listPrivate", null);
		assertFalse(ARService.isListPrivate());
		choose("warnGeyger", null);
		assertTrue(ARService.isWarnGeyger());
		// These four only change the saved preferences, which are read later.
		for (String key : new String[] { "warnLight", "autostart", "automon", "sleep.key" }) {
			choose(key, null);
			assertTrue(key, saved().getBoolean(key, false));
		}
	}

	@Test
	public void backupItemCopiesTheDatabaseToExternalStorage() throws Exception {
		choose("backup.key", null);
		// The export runs in the background, so the main looper is run until its toast appears.
		Phone.await(() -> ShadowToast.showedToast("Export successful!"));
		assertTrue(ShadowToast.showedToast("Export successful!"));
		// The backup is a byte-for-byte copy of the database file.
		assertArrayEquals(Files.readAllBytes(Phone.app().getDatabasePath("public").toPath()), Files.readAllBytes(backup().toPath()));
	}

	@Test
	public void autoBackupSetsADailyAlarmWhoseServiceCopiesTheDatabase() throws Exception {
		choose("backup_auto.key", null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// The alarm repeats daily and first fires at 03:00.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(3, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// The test fires the alarm itself by starting the service that its pending intent names.
		Robolectric.buildService(brarovia.d_jit.com.backup.ExpImpDatabaseIntentService.class, fired).create().startCommand(0, 1);
		Phone.await(() -> backup().exists() && backup().length() > 0);
		assertArrayEquals(Files.readAllBytes(Phone.app().getDatabasePath("public").toPath()), Files.readAllBytes(backup().toPath()));

		choose("backup_auto.key", null);
		// Unchecking the setting cancels the alarm.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootStartsTheServiceByItsActionWhenAutostartIsOn() {
		Phone.prefs("autostart", true);
		Phone.prefs("backup_auto.key", true);
		Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.idle();
		Intent start = shadowOf(Phone.app()).getNextStartedService();
		// The service is started by its action, and that action resolves to ARService.
		assertEquals("brarovia.d_jit.com.ARService", start.getAction());
		assertEquals(ARService.class.getName(), Phone.app().getPackageManager().resolveService(start, 0).serviceInfo.name);
		// At boot the daily backup alarm is set as well.
		assertNotNull(alarms().getNextScheduledAlarm());
	}
}
