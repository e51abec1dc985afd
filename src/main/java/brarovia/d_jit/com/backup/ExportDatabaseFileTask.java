/*
 * Copies the database file named by db_name between the app's databases directory and a "Brarovia"
 * folder on external storage, in the direction given by importOrExport (0 imports, 1 exports).
 * onPreExecute shows a progress dialog. onPostExecute dismisses it, shows a toast and, after an
 * import, finishes the calling activity and starts Controls. Both skip all of this UI when
 * isAutoBackup is set. doInBackground picks the paths, and copyFile moves the bytes through file
 * channels.
 */
package brarovia.d_jit.com.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import brarovia.d_jit.com.BraroviaActivity;
import brarovia.d_jit.com.Controls;
import brarovia.d_jit.com.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {
	private final int IMPORT = 0;
	private final int EXPORT = 1;
	Context ctx;
	int importOrExport;
	private final String db_name = "public";

	private final ProgressDialog dialog;
	private boolean isAutoBackup;

	public ExportDatabaseFileTask(Context ctx, int importOrExport, boolean isAutoBackup) {
		this.ctx = ctx;
		this.importOrExport = importOrExport;
		// Built even for automatic backups, because the field is final, but only shown when
		// isAutoBackup is false.
		dialog = new ProgressDialog(ctx);
		this.isAutoBackup = isAutoBackup;
	}

	@Override
	protected void onPreExecute() {
		if (!isAutoBackup) {
			String dialogMsg = "";
			if (importOrExport == EXPORT) {
				dialogMsg = ctx.getResources().getString(R.string.exporting_db);
			} else if (importOrExport == IMPORT) {
				dialogMsg = ctx.getResources().getString(R.string.importing_db);
			}
			this.dialog.setMessage(dialogMsg);
			this.dialog.show();
		}
	}

	protected Boolean doInBackground(final String... args) {
		String DB_PATH;
		// From API 17 the data directory comes from ApplicationInfo; older releases use the fixed
		// /data/data path.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DB_PATH = ctx.getApplicationInfo().dataDir + "/databases/";
		} else {
			DB_PATH = "/data/data/" + ctx.getPackageName() + "/databases/";
		}

		// [0] = app database directory, [1] = backup directory on external storage
		String[] fromTo = {
				DB_PATH,
				Environment.getExternalStorageDirectory().getPath() + File.separator + "Brarovia"
		};
		// With any importOrExport value other than IMPORT or EXPORT, both stay empty.
		String from = "", to = "";

		if (importOrExport == EXPORT) {
			from = fromTo[0] + "/" + db_name;
			to = fromTo[1];
		} else if (importOrExport == IMPORT) {
			from = fromTo[1] + "/" + db_name;
			to = fromTo[0];
		}

		File dbFile = new File(from);

		File dir = new File(to, "");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The target keeps the source's file name, so exporting databases/public produces
		// Brarovia/public, and importing writes back to databases/public.
		File file = new File(dir, dbFile.getName());
		Boolean result;

		try {
			// Creates the target only if it is absent; an existing file is overwritten when
			// copyFile opens its output stream.
			file.createNewFile();
			this.copyFile(dbFile, file);
			result = true;
		} catch (IOException e) {
			Log.e("mypck", e.getMessage(), e);
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		if (!isAutoBackup) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			String importOrExportString = "";
			if (importOrExport == IMPORT) {
				importOrExportString = "Import";
			} else if (importOrExport == EXPORT) {
				importOrExportString = "Export";
			}
			if (success) {
				Toast.makeText(ctx, importOrExportString + " successful!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ctx, importOrExportString + " failed", Toast.LENGTH_SHORT).show();
			}
			if (importOrExport == IMPORT) {
				// Restart Controls after an import
				Intent intent = new Intent(ctx, Controls.class);
				((BraroviaActivity) ctx).finish();
				// The current activity is finished before Controls is started, so the import
				// leaves a new Controls screen in its place.
				ctx.startActivity(intent);
			}
		}
	}

	void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = null, outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			// Each channel that was opened is closed even if the transfer throws, the input first.
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}
}
