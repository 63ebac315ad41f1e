/*
 * Builds a list of the names in the external storage root that end in ".mdv", sorted, and turns a
 * tap on a row into a byte-for-byte copy of that file into the app's private file storage under
 * the same name. onCreateView fills the adapter and wires each row to handleImport, which reads
 * EXTERNAL_ROOT joined with the row's text. The back stack is popped only after the copy
 * completes. Any failure is logged and toasted, and the chooser stays open.
 */
package com.selsabex.mdatavault;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the backup files in the external storage root, where BackupDetailFragment exports them.
 * Picking one copies it unchanged into app-private storage and goes back to the backup list.
 */
@SuppressLint("NewApi")
public class FileChooserFragment extends Fragment {

	/**
	 * The trailing slash is needed because handleImport joins this directly to a bare file name.
	 */
	private static final String EXTERNAL_ROOT = "/sdcard/";
	/**
	 * The match is case-sensitive, so a file named "a.MDV" is not listed.
	 */
	private static final String BACKUP_EXTENSION = ".mdv";
	ThemeManager themeManager;
	LinearLayout listLayout = null;
	ArrayAdapter<String> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_custom_list, container, false);

		listLayout = (LinearLayout) view.findViewById(R.id.customListLayout);
		ListView listView = (ListView) view.findViewById(R.id.customListView);

		themeManager = new ThemeManager(getActivity());

		ArrayList<String> itemList = new ArrayList<String>();

		// File.list() gives bare names, not paths, and returns null when the directory is missing
		// or unreadable, hence the null check. A subdirectory whose name ends in .mdv would also
		// be listed.
		String[] fileList = new File(EXTERNAL_ROOT).list();

		if (fileList != null) {
			for (String file : fileList) {
				if (file.endsWith(BACKUP_EXTENSION)) {
					itemList.add(file);
				}
			}
		}

		// Natural String order puts uppercase before lowercase, so "Z.mdv" comes before "a.mdv".
		Collections.sort(itemList);

		adapter = new ArrayAdapter<String>(inflater.getContext(), R.layout.custom_list_item, itemList);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's text is the file name itself, because the adapter shows itemList's
				// strings unchanged. The cast relies on custom_list_item's root view being a
				// TextView.
				handleImport(((TextView) view).getText().toString());
			}
		});

		applyUserTheme();
		return view;
	}

	private void handleImport(String fileName) {

		// MODE_PRIVATE replaces any app file of the same name, so importing again overwrites the
		// local copy. Both streams are closed by try-with-resources before the catch block runs.
		try (FileInputStream fin = new FileInputStream(EXTERNAL_ROOT + fileName);
				FileOutputStream fos = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE)) {
			byte[] buffer = new byte[4096];
			int count;

			// read returns -1 at end of file and may fill less than 4096 bytes, so only count
			// bytes are written each time.
			while ((count = fin.read(buffer)) != -1) {
				fos.write(buffer, 0, count);
			}

			// Reached only when the whole copy succeeded; on any exception the user stays on this
			// list.
			getActivity().getSupportFragmentManager().popBackStack();
		} catch (Exception e) {
			Log.d("Error importing file.", e.getMessage(), e);
			Toast.makeText(getActivity(), "Error importing file. Please try later.",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void applyUserTheme() {

		// Only the list's container layout is handed to ThemeManager for styling.
		ArrayList<Object> controls = new ArrayList<Object>();
		controls.add(listLayout);
		themeManager.applyTheme(controls);

	}
}
