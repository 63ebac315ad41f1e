/*
 * Edits an existing vault item: a title plus up to ten name/value pairs, loaded from and saved
 * back to default SharedPreferences. The title is the key, and the pairs are joined into one
 * string. onCreateView wires the ten name boxes and ten value boxes into the parallel fieldBoxes
 * and valueBoxes arrays and filters their input. When HomeActivity.navFlag holds a title, it fills
 * the boxes from that title's stored string. handleSaveItem rebuilds the string from the boxes and
 * renames the key and the storedItems entry if the title changed. It then starts a default backup
 * and pops back with navFlag set to the saved title.
 */
package com.selsabex.mdatavault;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class EditItemFragment extends Fragment implements BackupCallback {

	/**
	 * Maximum lengths applied through InputFilter.LengthFilter: 150 characters for a value, 30 for
	 * a field name.
	 */
	private static final int VALUE_LENGTH = 150;
	private static final int FIELD_LENGTH = 30;
	/**
	 * Number of name/value box pairs, and so the most pairs one item can hold.
	 */
	private static final int CUSTOM_FIELDS = 10;
	/**
	 * Markers in the stored string: each pair is written as name, FLDVAL, value, NEWENT, so
	 * User/bob and Pin/1234 become UserFLDVALbobNEWENTPinFLDVAL1234NEWENT.
	 */
	private static final String NEW_ENTRY = "NEWENT";
	private static final String FIELD_VALUE = "FLDVAL";
	private EditText title;
	private EditText field1Name;
	private EditText field1Value;
	private EditText field2Name;
	private EditText field2Value;
	private EditText field3Name;
	private EditText field3Value;
	private EditText field4Name;
	private EditText field4Value;
	private EditText field5Name;
	private EditText field5Value;
	private EditText field6Name;
	private EditText field6Value;
	private EditText field7Name;
	private EditText field7Value;
	private EditText field8Name;
	private EditText field8Value;
	private EditText field9Name;
	private EditText field9Value;
	private EditText field10Name;
	private EditText field10Value;
	private ImageView cancel1;
	private ImageView cancel2;
	private ImageView cancel3;
	private ImageView cancel4;
	private ImageView cancel5;
	private ImageView cancel6;
	private ImageView cancel7;
	private ImageView cancel8;
	private ImageView cancel9;
	private ImageView cancel10;
	private SharedPreferences prefs;
	private TextView newItemTxt;
	private TextView infoTxt;
	Button saveBtn;
	ThemeManager themeManager;
	/**
	 * Parallel arrays: index i holds the name box and value box of pair i+1, filled in
	 * onCreateView before any code indexes them.
	 */
	EditText[] fieldBoxes = new EditText[CUSTOM_FIELDS];
	EditText[] valueBoxes = new EditText[CUSTOM_FIELDS];
	/**
	 * Title as it was when the screen opened; saving uses it to find the preference key and the
	 * set entry to replace.
	 */
	String oldTitle = null;
	RelativeLayout addItemLayout = null;
	/**
	 * Consumes the second tap of a double tap; the touch listeners below return its result, so the
	 * EditText does not receive those events.
	 */
	final GestureDetector gestureDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return true;
                }
            });

	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_edit_item, container,
				false);

		addItemLayout = (RelativeLayout) view.findViewById(R.id.addItemLayout);
		title = (EditText) view.findViewById(R.id.titleBox);
		newItemTxt = (TextView) view.findViewById(R.id.newItemTxt);
		infoTxt = (TextView) view.findViewById(R.id.infoTxt);
		themeManager = new ThemeManager(getActivity());

		// One filter instance is shared by the title and all twenty boxes; the name and value
		// boxes also get a length cap.
		InputFilter textFilter = new MDVTextFilter();

		title.setFilters(new InputFilter[] { textFilter });

		field1Name = (EditText) view.findViewById(R.id.field1Name);
		field1Value = (EditText) view.findViewById(R.id.field1Value);

		field2Name = (EditText) view.findViewById(R.id.field2Name);
		field2Value = (EditText) view.findViewById(R.id.field2Value);

		field3Name = (EditText) view.findViewById(R.id.field3Name);
		field3Value = (EditText) view.findViewById(R.id.field3Value);

		field4Name = (EditText) view.findViewById(R.id.field4Name);
		field4Value = (EditText) view.findViewById(R.id.field4Value);

		field5Name = (EditText) view.findViewById(R.id.field5Name);
		field5Value = (EditText) view.findViewById(R.id.field5Value);

		field6Name = (EditText) view.findViewById(R.id.field6Name);
		field6Value = (EditText) view.findViewById(R.id.field6Value);

		field7Name = (EditText) view.findViewById(R.id.field7Name);
		field7Value = (EditText) view.findViewById(R.id.field7Value);

		field8Name = (EditText) view.findViewById(R.id.field8Name);
		field8Value = (EditText) view.findViewById(R.id.field8Value);

		field9Name = (EditText) view.findViewById(R.id.field9Name);
		field9Value = (EditText) view.findViewById(R.id.field9Value);

		field10Name = (EditText) view.findViewById(R.id.field10Name);
		field10Value = (EditText) view.findViewById(R.id.field10Value);

		saveBtn = (Button) view.findViewById(R.id.addBtn);

		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleSaveItem(v);
			}

		});

		fieldBoxes[0] = field1Name;
		fieldBoxes[1] = field2Name;
		fieldBoxes[2] = field3Name;
		fieldBoxes[3] = field4Name;
		fieldBoxes[4] = field5Name;
		fieldBoxes[5] = field6Name;
		fieldBoxes[6] = field7Name;
		fieldBoxes[7] = field8Name;
		fieldBoxes[8] = field9Name;
		fieldBoxes[9] = field10Name;

		valueBoxes[0] = field1Value;
		valueBoxes[1] = field2Value;
		valueBoxes[2] = field3Value;
		valueBoxes[3] = field4Value;
		valueBoxes[4] = field5Value;
		valueBoxes[5] = field6Value;
		valueBoxes[6] = field7Value;
		valueBoxes[7] = field8Value;
		valueBoxes[8] = field9Value;
		valueBoxes[9] = field10Value;

		for (int i = 0; i < CUSTOM_FIELDS; i++) {
			fieldBoxes[i].setFilters(new InputFilter[] {
					textFilter,
					new InputFilter.LengthFilter(FIELD_LENGTH) });
			valueBoxes[i].setFilters(new InputFilter[] {
					textFilter,
					new InputFilter.LengthFilter(VALUE_LENGTH) });
		}

		cancel1 = (ImageView) view.findViewById(R.id.cancel1);
		cancel2 = (ImageView) view.findViewById(R.id.cancel2);
		cancel3 = (ImageView) view.findViewById(R.id.cancel3);
		cancel4 = (ImageView) view.findViewById(R.id.cancel4);
		cancel5 = (ImageView) view.findViewById(R.id.cancel5);
		cancel6 = (ImageView) view.findViewById(R.id.cancel6);
		cancel7 = (ImageView) view.findViewById(R.id.cancel7);
		cancel8 = (ImageView) view.findViewById(R.id.cancel8);
		cancel9 = (ImageView) view.findViewById(R.id.cancel9);
		cancel10 = (ImageView) view.findViewById(R.id.cancel10);

		for (final ImageView cancel : new ImageView[] { cancel1, cancel2, cancel3, cancel4, cancel5,
				cancel6, cancel7, cancel8, cancel9, cancel10 }) {
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each cancel icon's tag must be its pair index, 0 to 9, as text, because it
					// is parsed and used to index fieldBoxes and valueBoxes.
					handleRemoveEntry(Integer.parseInt(cancel.getTag().toString()));
				}

			});
		}

		if (HomeActivity.navFlag != null) {

			String itemTitle = HomeActivity.navFlag;
			oldTitle = itemTitle;

			if (itemTitle != null && itemTitle.trim().length() > 0) {
				
				title.setText(itemTitle);
	    		title.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                    return gestureDetector.onTouchEvent(event);
	                }
	            });
			
				prefs = PreferenceManager
						.getDefaultSharedPreferences(getActivity()
								.getApplicationContext());
				// An item saved by handleSaveItem holds at most CUSTOM_FIELDS pairs, so its pieces
				// fit the ten boxes.
				String item = prefs.getString(itemTitle, null);

				// String.split drops the trailing empty piece after the last NEWENT, so the
				// example string gives two pieces: UserFLDVALbob and PinFLDVAL1234.
				String[] pairs = item.split(NEW_ENTRY);

				for (int i = 0; i < pairs.length; i++) {
					
					String values = pairs[i];
					
					// The name is the text before the first FLDVAL, and the value is everything
					// after that marker's six characters, so UserFLDVALbob gives User and bob.
					fieldBoxes[i].setText(values.substring(0,
							values.indexOf(FIELD_VALUE)));
		    		// Boxes loaded from a stored item turn off long-press and route touches
		    		// through gestureDetector, so neither long-press nor double-tap reaches the
		    		// EditText.
		    		fieldBoxes[i].setLongClickable(false);
		    		fieldBoxes[i].setOnTouchListener(new View.OnTouchListener() {
		                @Override
		                public boolean onTouch(View v, MotionEvent event) {
		                    return gestureDetector.onTouchEvent(event);
		                }
		            });
					valueBoxes[i]
							.setText(values.substring(values.indexOf(FIELD_VALUE)
									+ FIELD_VALUE.length()));
		    		valueBoxes[i].setLongClickable(false);
		    		valueBoxes[i].setOnTouchListener(new View.OnTouchListener() {
		                @Override
		                public boolean onTouch(View v, MotionEvent event) {
		                    return gestureDetector.onTouchEvent(event);
		                }
		            });
				}

			}

		}

		applyUserTheme();
		return view;

	}

	private void handleRemoveEntry(int entrySelected) {

		// Clearing both boxes drops the pair at the next save, because a pair is written only when
		// both its name and value are non-blank.
		fieldBoxes[entrySelected].setText("");
		valueBoxes[entrySelected].setText("");

	}

	@SuppressLint("NewApi")
	private void handleSaveItem(View view) {

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());

		SharedPreferences.Editor editor = prefs.edit();

		StringBuffer valueString = new StringBuffer("");

		// The set is copied before being changed, since the set returned by getStringSet must not
		// be modified in place; a missing key gives an empty set.
		Set<String> storedItems = new HashSet<String>(prefs.getStringSet("storedItems",
				new HashSet<String>()));

		if (title.getText() != null && title.getText().toString().trim().length() > 0) {
			for (int i = 0; i < CUSTOM_FIELDS; i++) {
	
				// A pair is kept only if both boxes are non-blank after trimming, but the
				// untrimmed text is stored. Pairs keep their box order, so filling boxes 1 and 3
				// reloads them into boxes 1 and 2.
				if (fieldBoxes[i].getText().toString() != null && fieldBoxes[i].getText().toString().trim().length() > 0
						&& valueBoxes[i].getText().toString() != null && valueBoxes[i].getText().toString().trim().length() > 0) {
					valueString.append(fieldBoxes[i].getText().toString())
							.append(FIELD_VALUE)
							.append(valueBoxes[i].getText().toString())
							.append(NEW_ENTRY);
				}
	
			}
	
			// The buffer stays empty unless at least one complete pair was appended.
			if (valueString.toString().trim().length() > 0) {
				
				// Titles double as preference keys, so a title found in
				// AddItemFragment.SETTING_KEYS is refused to keep it from overwriting a setting.
				if (AddItemFragment.SETTING_KEYS.contains(title.getText().toString())) {
					Toast.makeText(getActivity(),
							"Title already exists! Change the title and try again!",
							Toast.LENGTH_LONG).show();
					return;
				}

				// On a rename the set entry moves to the new title; with an unchanged title the
				// set is not rewritten.
				if (!oldTitle.equals(title.getText().toString())) {
					storedItems.remove(oldTitle);
					storedItems.add(title.getText().toString());
					editor.putStringSet("storedItems", storedItems);
				}
	
				// The old key is removed and the new one written in one commit, so a rename leaves
				// no record under the old title.
				editor.remove(oldTitle);
				editor.putString(title.getText().toString(), valueString.toString());
				editor.commit();
	
	            /*** Automatic Backup ***/
	          	BackupManager backupManager = new BackupManager(getActivity(), this);
	           	backupManager.createDefaultBackup(); 
	           	
				// navFlag is left holding the saved title, not the old one, for the screen that
				// popBackStack brings back.
				HomeActivity.navFlag = title.getText().toString();
				getActivity().getSupportFragmentManager().popBackStack();
	
			} else {
				
				Toast.makeText(getActivity(),
						"Please enter at least one field/value combination!",
						Toast.LENGTH_LONG).show();
	
			}
		} else {
			
			Toast.makeText(getActivity(),
					"Please enter title!",
					Toast.LENGTH_LONG).show();

		}

	}

	private void applyUserTheme() {

		ArrayList<Object> controls = new ArrayList<Object>();

		controls.add(saveBtn);
		controls.add(addItemLayout);
		controls.add(newItemTxt);
		controls.add(infoTxt);

		themeManager.applyTheme(controls);

	}

	/**
	 * Nothing to update: the fragment pops itself right after starting the backup.
	 */
	@Override
	public void refresh(String backup) {

	}

}
