/*
 * Shows the names of every file in the app's private storage as a list, with buttons to create a
 * backup or to open a file chooser for import. Tapping a name opens BackupDetailFragment with that
 * name passed as the backupFile argument, and the two buttons hand off to BackupManager and
 * FileChooserFragment. The fragment registers itself as BackupManager's BackupCallback. refresh
 * adds a new backup's name to the same itemList that backs the adapter built in onCreateView, so
 * refresh relies on onCreateView having run first.
 */
package com.selsabex.mdatavault;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class BackupRestoreFragment extends Fragment implements BackupCallback {

	TextView backupDataTxt;
	Button createBackupBtn;
	Button importBackupBtn;
	SharedPreferences prefs;
	ThemeManager themeManager;
	ArrayList<String> itemList = null;
	ArrayAdapter<String> adapter = null;
	RelativeLayout backupRestoreLayout = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());

		View view = inflater.inflate(R.layout.fragment_backup_restore,
				container, false);

		backupRestoreLayout = (RelativeLayout) view
				.findViewById(R.id.backupRestoreLayout);

		themeManager = new ThemeManager(getActivity());
		backupDataTxt = (TextView) view.findViewById(R.id.backupRestoreTxt);

		createBackupBtn = (Button) view.findViewById(R.id.createBackupBtn);

		createBackupBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleCreateBackup();
			}

		});

		importBackupBtn = (Button) view.findViewById(R.id.importBackupBtn);

		importBackupBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleImportBackup(view);
			}

		});

		ListView listView = (ListView) view.findViewById(R.id.customListView);

		// fileList returns every file name in the app's private directory, not only backups, so
		// any other file stored there also shows up as a row.
		String[] fileList = getActivity().fileList();

		itemList = new ArrayList<String>();

		for (int i = 0; i < fileList.length; i++) {
			itemList.add(fileList[i]);
		}

		// The adapter wraps itemList itself, so names added later in refresh appear once
		// notifyDataSetChanged is called.
		adapter = new ArrayAdapter<String>(inflater.getContext(),
				R.layout.custom_list_item, itemList);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				FragmentManager fragmentManager = getActivity()
						.getSupportFragmentManager();

				BackupDetailFragment backupDetailFragment = new BackupDetailFragment();

				Bundle args = new Bundle();

				// The row view is a TextView from custom_list_item, so its text is the file name;
				// the name travels in the arguments Bundle rather than in a field.
				args.putString("backupFile", ((TextView) view).getText()
						.toString());

				backupDetailFragment.setArguments(args);

				FragmentTransaction transaction = fragmentManager
						.beginTransaction();

				// Replacing content_layout and adding the change to the back stack lets Back
				// return to this list.
				transaction.replace(R.id.content_layout, backupDetailFragment);
				transaction.addToBackStack("backupDetailFragment");

				transaction.commit();

			}
		});

		applyUserTheme();
		return view;

	}

	@SuppressLint("NewApi")
	private void handleCreateBackup() {

		// Passing this as the callback lets BackupManager report the new file name through
		// refresh.
		BackupManager backupManager = new BackupManager(getActivity(), this);
		backupManager.createBackup();

	}

	@SuppressLint("NewApi")
	private void handleImportBackup(View view) {

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

		FileChooserFragment fileChooserFragment = new FileChooserFragment();

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction.replace(R.id.content_layout, fileChooserFragment);
		transaction.addToBackStack("fileChooserFragment");

		transaction.commit();

	}

	private void applyUserTheme() {

		ArrayList<Object> controls = new ArrayList<Object>();

		controls.add(createBackupBtn);
		controls.add(importBackupBtn);
		controls.add(backupRestoreLayout);
		controls.add(backupDataTxt);

		themeManager.applyTheme(controls);

	}

	@Override
	public void refresh(String backup) {
		// A backup made within the same second as the last one replaced its file.
		if (!itemList.contains(backup)) {
			itemList.add(backup);
		}
		adapter.notifyDataSetChanged();
	}

}
