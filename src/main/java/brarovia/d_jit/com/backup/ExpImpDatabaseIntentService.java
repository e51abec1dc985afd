package brarovia.d_jit.com.backup;

import android.app.IntentService;
import android.content.Intent;

/**
 * {@link IntentService} that runs an automatic database export in the background.
 */
public class ExpImpDatabaseIntentService extends IntentService {

	public ExpImpDatabaseIntentService() {
		super("ExpImpDatabaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ExportDatabaseFileTask edfTask = new ExportDatabaseFileTask(this, 1, true);
		// Copies here on the service's own thread, so the service stops only when the copy is done.
		edfTask.doInBackground();
	}
}
