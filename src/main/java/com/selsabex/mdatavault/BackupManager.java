/*
 * Serializes every stored item into one backup string, encodes and ciphers it, and writes it to an
 * app-private file on a background task. createBackup names the file by the current time, and
 * createDefaultBackup deletes and rewrites one fixed file; both go through writeBackupFile.
 * buildBackupFromLocalData produces "MDV_BKP::" followed by title, TTL_END, stored string and
 * ITM_END for each item, the layout BackupDetailFragment parses back. When the write task ends,
 * the caller's refresh receives the file name.
 */
package com.selsabex.mdatavault;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class BackupManager {

	private static final String DEFAULT_BACKUP_FILE_NAME = "MDV_DFLT_BKP.mdv";
	private static final String STORED_ITEMS = "storedItems";
	private static final String ITEM_END = "ITM_END";
	private static final String TITLE_END = "TTL_END";
	SharedPreferences prefs;
	Context context;
	/**
	 * Receives refresh after each write task, including a task whose write failed.
	 */
	BackupCallback caller;

	public BackupManager(Context context, BackupCallback caller) {
		this.context = context;
		this.caller = caller;
	}

	@SuppressLint("NewApi")
	public void createBackup() {

		Calendar today = Calendar.getInstance();

		// No part is zero-padded. Two backups within the same second get
		// the same name, and the later one overwrites the earlier.
		String dateStamp = today.get(Calendar.YEAR) + "_"
				+ (today.get(Calendar.MONTH) + 1) + "_" + today.get(Calendar.DATE)
				+ "_" + today.get(Calendar.HOUR_OF_DAY) + "_"
				+ today.get(Calendar.MINUTE) + "_"
				+ today.get(Calendar.SECOND);

		String fileName = "MDV_BKP_" + dateStamp + ".mdv";

		writeBackupFile(fileName);

	}

	@SuppressLint("NewApi")
	public void writeBackupFile(String fileName) {

		prefs = PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());

		String backup = buildBackupFromLocalData();

		// null here means there are no stored items; no file is written and the caller gets no
		// refresh.
		if (backup == null || backup.trim().length() <= 0) {
			Toast.makeText(context, "No data to backup!", Toast.LENGTH_LONG)
					.show();
		} else {

			String[] strArgs;
			try {
				// Encoding comes first and ciphering second, keyed by EMAIL followed by CODE, so a
				// restore must undo them in reverse. The array order is fixed: data at 0, file
				// name at 1.
				strArgs = new String[] {
						CryptoHelper.cipher(
								prefs.getString("EMAIL", null)
										+ prefs.getString("CODE", null),
										Encoder.encodeString(backup)), fileName };
				new AddBackupDataAsyncTask(context).execute(strArgs);
			} catch (Exception e) {
				// A failure here only prints the trace: no task runs, so there is no file and no
				// refresh.
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	public void createDefaultBackup() {

		try {
			// With no items, the old default file is still removed and none replaces it.
			context.deleteFile(DEFAULT_BACKUP_FILE_NAME);
		} catch (Exception e) {
			Log.d("Error backing up data.", e.getMessage(),
					e);
		}

		writeBackupFile(DEFAULT_BACKUP_FILE_NAME);

	}

	

	@SuppressLint("NewApi")
	private String buildBackupFromLocalData() {

		prefs = PreferenceManager.getDefaultSharedPreferences(context
				.getApplicationContext());
		Set<String> storedItems = prefs.getStringSet(STORED_ITEMS,
				new HashSet<String>());		

		StringBuilder builder = new StringBuilder();
		
		for(String item : storedItems) {
			// A missing value is appended as the text "null". Set order is unspecified, so item
			// order may differ between backups.
			builder.append(item + TITLE_END).append(prefs.getString(item, null)).append(ITEM_END);
		}
	
		
		String backup = null;
		if (builder.toString().trim().length() > 0) {
			backup = "MDV_BKP::" + builder.toString();
		}

		return backup;
	}

	public class AddBackupDataAsyncTask extends
			AsyncTask<String, Void, String> {

		Context context;
		private ProgressDialog pd;

		public AddBackupDataAsyncTask(Context c) {
			context = c;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(context);
			pd.setMessage("Backing up local data to device storage...");
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... args) {
			// MODE_PRIVATE replaces any existing file of that name.
			try (FileOutputStream fos = context.openFileOutput(args[1],
						Context.MODE_PRIVATE)) {
				fos.write(args[0].getBytes());
			} catch (Exception e) {
				Log.d("Error backing up data.", e.getMessage(),
						e);
				// Toasts must be shown from the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(context,
								"Error backing up data. Please try later.",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			// Returned even after a failed write, so onPostExecute still closes the dialog and
			// calls refresh.
			return args[1];
		}

		@Override
		protected void onPostExecute(String fileName) {
			pd.dismiss();
			caller.refresh(fileName);

		}

	}

}
