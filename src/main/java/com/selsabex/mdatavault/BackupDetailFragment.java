/*
 * Shows the contents of one stored backup file and offers restore, delete and export for it.
 * onCreateView reads the file named by the "backupFile" argument, reverses the cipher and the
 * encoding, strips the "MDV_BKP::" header and shows the rest. Restore reads and decodes the file
 * again. replaceLocalData then wipes the stored items and rebuilds them from the sequence of
 * title, TTL_END, fields and ITM_END. Delete removes the file and leaves the screen; export copies
 * the still-ciphered file content to external storage.
 */
package com.selsabex.mdatavault;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class BackupDetailFragment extends Fragment {

	private static final String STORED_ITEMS = "storedItems";
	private static final String CANCEL = "Cancel";
	private static final String YES = "Yes";
	TextView backupDataTxt = null;
	String fileName = null;
	SharedPreferences prefs;
	/**
	 * Header that BackupManager puts in front of every backup before encoding; its length is cut
	 * off before display and before parsing.
	 */
	public final String BACKUP_START = "MDV_BKP::";
	/**
	 * These separators must match the ones BackupManager writes: TITLE_END ends a title, and
	 * ITEM_END ends a whole item.
	 */
	private static final String ITEM_END = "ITM_END";
	private static final String TITLE_END = "TTL_END";
	private ProgressDialog progressDialog;
	ThemeManager themeManager;
	Button restoreBackupBtn;
	Button deleteBtn;
	Button exportBtn;
	RelativeLayout backupDetailLayout = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		int c;
		
		View view = inflater.inflate(R.layout.fragment_backup_detail,
				container, false);
		backupDetailLayout = (RelativeLayout) view.findViewById(R.id.backupDetailLayout);
		
		themeManager = new ThemeManager(getActivity());
		
		backupDataTxt = (TextView) view.findViewById(R.id.backupDetailTxt);
		backupDataTxt.setEnabled(false);
		// The caller must supply the file name as a "backupFile" argument; restore, delete and
		// export reuse it.
		fileName = this.getArguments().getString("backupFile");
		String temp = "";
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading data from file...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		
		try
		{
			FileInputStream fin = getActivity().openFileInput(fileName);
			
			// Each byte read becomes one char of the string, which is built up one byte at a time.
			while ((c = fin.read()) != -1) {
				temp = temp + Character.toString((char) c);
			}

			fin.close();
		}
		catch(Exception e)
		{
			Log.d("Error reading file.", e.getMessage(), e);
			Toast.makeText(getActivity(), "Error reading file. Please try later.",
					Toast.LENGTH_SHORT).show();
		}
		
		
		try {
			// Reverses the write order in BackupManager: decipher with the EMAIL+CODE key, then
			// decode. With an EMAIL or CODE different from backup time the data is not recovered:
			// nothing is shown and a toast tells of the error.
			temp = CryptoHelper.decipher(prefs.getString("EMAIL", null) + prefs.getString("CODE", null), temp);
			temp = Encoder.decodeString(temp);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Error reading file. Please try later.",
					Toast.LENGTH_SHORT).show();
			// Set to the bare header so the substring below leaves empty text to display.
			temp = BACKUP_START;
		}
	
		// Drops the 9-character header, so "MDV_BKP::BankTTL_END…" is shown as "BankTTL_END…".
		temp = temp.substring(BACKUP_START.length());
		backupDataTxt.setText(temp);
		progressDialog.dismiss();
		

		restoreBackupBtn = (Button) view.findViewById(R.id.restoreBackupBtn);
		restoreBackupBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleRestoreFromBackupData(view);
			}
		});
		
		deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleDeleteBackupFile(view);
			}
		});
		
		exportBtn = (Button) view.findViewById(R.id.exportBtn);
		exportBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleExport(view);
			}
		});
		
		applyUserTheme();
		return view;
	}
	
	/**
	 * After confirmation, reads and decodes the file again instead of using the displayed text,
	 * then hands the header-less data to replaceLocalData. Cancel changes nothing.
	 */
	@SuppressLint("NewApi")
	private void handleRestoreFromBackupData(View view) {
	
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Restore Data");
		builder.setMessage("This action will replace all your local data with backup file data. Are you sure you want to proceed?");

		builder.setPositiveButton(YES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Restoring data from file...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
				
				int c;
				
				String temp = "";
				
				try
				{
					FileInputStream fin = getActivity().openFileInput(fileName);
										
					while ((c = fin.read()) != -1) {
						temp = temp + Character.toString((char) c);
					}

					fin.close();
					
					// Same key and the same decode order as in onCreateView.
					temp = CryptoHelper.decipher(prefs.getString("EMAIL", null) + prefs.getString("CODE", null), temp);
					temp = Encoder.decodeString(temp);
				}
				catch(Exception e)
				{
					Log.d("Error reading file.", e.getMessage(), e);
					Toast.makeText(getActivity(), "Error reading file. Please try later.",
							Toast.LENGTH_SHORT).show();
					// Leaves nothing to restore, so replaceLocalData keeps the local items.
					temp = BACKUP_START;
				}

				
				temp = temp.substring(BACKUP_START.length());

				replaceLocalData(temp);
				progressDialog.dismiss();
				dialog.cancel();

			}

		});

		builder.setNegativeButton(CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}
	
	/**
	 * Replaces every stored item with the items in data and rewrites "storedItems". For example,
	 * "BankTTL_ENDPINFLDVAL1234NEWENTITM_END" splits into one piece, which gives the key "Bank"
	 * with the value "PINFLDVAL1234NEWENT". Settings keys are untouched, because only the titles
	 * in the old set and the set itself are removed.
	 */
	@SuppressLint("NewApi")
	public void replaceLocalData(String data) {

		prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());

		String temp;
		String title;
		
		SharedPreferences.Editor editor = prefs.edit();
		// Line breaks and form feeds are dropped before parsing, from titles and values alike.
		data = cleanseString(data);
		// Empty input returns before removeData, so a failed read leaves the local items in place.
		if (data == null || data.trim().length() <= 0) {
			return;
		}
		
		// Commits its removals through its own editor, before the editor made above writes the new
		// entries.
		removeData();
		Set<String> storedItems = new HashSet<String>();
		
		// split drops trailing empty strings, so the ITEM_END after the last item adds no empty
		// piece.
		String[] items = data.split(ITEM_END);
					

		for (int i = 0; i < items.length; i ++) {
			// Each piece is expected to hold TITLE_END; the text before it becomes the key and the
			// text after it the stored field string.
			title = items[i].substring(0, items[i].indexOf(TITLE_END));
			temp = items[i].substring(items[i].indexOf(TITLE_END) + TITLE_END.length());
			// A title repeated in the data keeps one set entry, and its last value written wins.
			storedItems.add(title);
			editor.putString(title, temp);
		}
		editor.putStringSet(STORED_ITEMS, storedItems);
		editor.commit();
	}
	
	/**
	 * Removes every '\n', '\f' and '\r' and keeps all other chars in order; an empty input gives
	 * an empty string.
	 */
	private String cleanseString(String data) {
		char[] temp = data.toCharArray();
		StringBuilder builder = new StringBuilder(100);
		for (char c : temp) {
			switch (c) {
			case '\n':
			case '\f':
			case '\r':

				break;
			default:
				builder.append(c);
			}

		}
		return builder.toString();
	}
	
	
	/**
	 * Removes each key listed in "storedItems", then the list itself, and commits at once.
	 */
	private void removeData() {
		SharedPreferences.Editor editor = prefs.edit();
		Set<String> storedItems = prefs.getStringSet(STORED_ITEMS, new HashSet<String>());
		for(String item:storedItems) {
			editor.remove(item);
		}

		editor.remove(STORED_ITEMS);
		editor.commit();
	}
	
	private void handleDeleteBackupFile(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Delete Backup File");
		builder.setMessage(" Are you sure you want to delete this file? This action is not reversible.");

		builder.setPositiveButton(YES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				// Deletes from app-private storage by name; the back stack is popped whether or
				// not a file was removed.
				getActivity().deleteFile(fileName);
				dialog.cancel();
				fragmentManager.popBackStack();
			}

		});

		builder.setNegativeButton(CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}
	
	/**
	 * After confirmation, copies the file's raw content, still ciphered, to a file of the same
	 * name at the external storage root. A read or write failure shows an error toast and skips
	 * the success toast.
	 */
	@SuppressLint("NewApi")
	public void handleExport(View view) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Export Backup File");
		builder.setMessage("The selected file will be exported to the root folder of your external storage if it exists!");

		builder.setPositiveButton(YES, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isExternalStorageWritable()) {
					int c;
					try {

						String temp = "";
						FileInputStream fin = getActivity().openFileInput(fileName);

						while ((c = fin.read()) != -1) {
							temp = temp + Character.toString((char) c);
						}

						fin.close();
						// createNewFile has no effect when the file already exists; the stream
						// below then overwrites its content.
						File myFile = new File("/sdcard/" + fileName);
						myFile.createNewFile();
						FileOutputStream fOut = new FileOutputStream(myFile);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(
								fOut);
						myOutWriter.append(temp);
						myOutWriter.close();
						fOut.close();
					} catch (Exception e) {
						Log.d("Error exporting file.", e.getMessage(), e);
						Toast.makeText(getActivity(), "Error exporting file. Please try later.",
								Toast.LENGTH_SHORT).show();
						return;
					}

					Toast.makeText(getActivity(), "Exported to external storage root folder!",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(),
							"External storage doesn't exist! Cannot export file!",
							Toast.LENGTH_LONG).show();
				}

			}

		});

		builder.setNegativeButton(CANCEL,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/* Checks if external storage is available for read and write */
	public boolean isExternalStorageWritable() {
		// True only for the mounted state; read-only media counts as not writable.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Hands the three buttons, the layout and the data text to ThemeManager.applyTheme.
	 */
	private void applyUserTheme() {
		ArrayList<Object> controls = new ArrayList<Object>();
		controls.add(deleteBtn);
		controls.add(restoreBackupBtn);
		controls.add(exportBtn);
		controls.add(backupDetailLayout);
		controls.add(backupDataTxt);
		themeManager.applyTheme(controls);
	        
	}

}
