/*
 * Builds a form with a title and ten name/value rows and saves it as one preference entry.
 * onCreateView finds the views, gathers the rows into the parallel fieldBoxes and valueBoxes
 * arrays, sets input filters and wires the save button to handleSaveItem. On save, the complete
 * pairs are joined into one string under the title, and the title joins the "storedItems" set.
 * BackupManager then rewrites the default backup, and the fragment pops itself off the back stack.
 * The row arrays must be filled before any save, since handleSaveItem reads the rows only through
 * them.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class AddItemFragment extends Fragment implements BackupCallback {

	/**
	 * Separator written between a row's name and its value. With NEW_ENTRY it forms the stored
	 * string: name "PIN" and value "1234" give "PINFLDVAL1234NEWENT".
	 */
	private static final String FIELD_VALUE = "FLDVAL";
	/**
	 * Appended after each pair, so a string holding two pairs contains it twice and ends with it.
	 */
	private static final String NEW_ENTRY = "NEWENT";
	/**
	 * Caps the title and each row name, in characters; VALUE_LENGTH caps each row value.
	 */
	private static final int FIELD_LENGTH = 30;
	private static final int VALUE_LENGTH = 150;
	private static final int NOTE_LENGTH = 2000;
	/**
	 * Number of name/value rows; it sizes both arrays and bounds every row loop.
	 */
	private static final int CUSTOM_FIELDS = 10;
	/**
	 * Preference keys of the account and settings. An item under one of these titles would
	 * overwrite it, so they count as existing titles.
	 */
	static final List<String> SETTING_KEYS = Arrays.asList("EXISTING", "PIN", "EMAIL", "CODE", "THEME", "storedItems");
	private TextView newItemTxt;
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
	private TextView infoTxt;
	private EditText title;
	private SharedPreferences prefs;
	Button saveBtn;
	/**
	 * Index i holds the name box of row i+1, and valueBoxes holds that row's value box at the same
	 * index, so a pair is always read through one shared index.
	 */
	EditText[] fieldBoxes = new EditText[CUSTOM_FIELDS];
	EditText[] valueBoxes = new EditText[CUSTOM_FIELDS];
	ThemeManager themeManager;
	String oldTitle = null;
	RelativeLayout addItemLayout = null;
	
	  /**
     * Initialize GestureDetector to detect double taps.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    });

	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_add_item, container,
				false);
	
		addItemLayout = (RelativeLayout) view.findViewById(R.id.addItemLayout);
		title = (EditText) view.findViewById(R.id.titleBox);
		newItemTxt = (TextView)view.findViewById(R.id.newItemTxt);
		infoTxt = (TextView)view.findViewById(R.id.infoTxt);
		themeManager = new ThemeManager(getActivity());
		
		
		
		// One filter instance is shared by the title and all twenty row boxes, each paired with
		// its own length cap.
		InputFilter textFilter = new MDVTextFilter();
		title.setFilters(new InputFilter[] { textFilter, new InputFilter.LengthFilter(FIELD_LENGTH) });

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
			public void onClick(View v) {
				handleSaveItem(v);
			}
		});
		
		// The order here fixes which name box pairs with which value box in handleSaveItem.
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
			// Names share the title's 30-character cap; values get 150.
			fieldBoxes[i].setFilters(new InputFilter[] { textFilter, new InputFilter.LengthFilter(FIELD_LENGTH) });
			valueBoxes[i].setFilters(new InputFilter[] { textFilter, new InputFilter.LengthFilter(VALUE_LENGTH) });
		}

		
		// Runs after saveBtn and the layout views are assigned, because applyUserTheme hands those
		// references to ThemeManager.
		applyUserTheme();
		return view;

	}

	/**
	 * Saves the form as one preference entry keyed by the exact, untrimmed title and adds the
	 * title to "storedItems". It then rewrites the default backup and closes the screen. A blank
	 * title, no complete pair, or a title already stored or in SETTING_KEYS leaves everything
	 * unchanged and keeps the screen open.
	 */
	@SuppressLint("NewApi")
	private void handleSaveItem(View view) {

		prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity().getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();

		StringBuffer valueString = new StringBuffer("");
		
		// Copied into a new set because the set returned by getStringSet must not be changed in
		// place; the copy is written back whole.
		Set<String> storedItems = new HashSet<String>(prefs.getStringSet("storedItems", new HashSet<String>()));


		// Only whitespace counts as blank, but the title is stored untrimmed, so " Bank" and
		// "Bank" become two separate keys.
		if (title.getText() == null || title.getText().toString().trim().length() <= 0) {
			Toast.makeText(getActivity(), "Please enter title!", Toast.LENGTH_LONG).show();
		} else {
			
			for(int i = 0; i < CUSTOM_FIELDS; i ++) {
				// A row counts only if both its name and its value have non-blank text;
				// half-filled rows are dropped without a message. The text is appended untrimmed.
				if (fieldBoxes[i].getText().toString() != null
						&& fieldBoxes[i].getText().toString().trim().length() > 0
						&& valueBoxes[i].getText().toString() != null
						&& valueBoxes[i].getText().toString().trim().length() > 0) {
					valueString.append(fieldBoxes[i].getText().toString())
					.append(FIELD_VALUE).append(valueBoxes[i].getText().toString())
							.append(NEW_ENTRY);
				}
			}

			
			
			// Checked before the duplicate test, so a form with no complete pair reports that
			// problem even when the title is taken.
			if(valueString.toString().trim().length() > 0) {
				// Exact, case-sensitive match: "bank" is accepted when "Bank" is stored.
				if (storedItems.contains(title.getText().toString()) || SETTING_KEYS.contains(title.getText().toString())) {
					Toast.makeText(getActivity(), "Title already exists! Change the title and try again!", Toast.LENGTH_LONG).show();
					return;
				}

				storedItems.add(title.getText().toString());

				editor.putStringSet("storedItems", storedItems);
				editor.putString(title.getText().toString(), valueString.toString());
				// commit writes synchronously, so the backup built next already sees the new item.
				editor.commit();
			} else {
				Toast.makeText(getActivity(), "Please enter at least one field/value combination!", Toast.LENGTH_LONG).show();
				return;
			}
			
			// Passing this makes refresh the callback; it is empty here, and the screen closes
			// without waiting for the write task.
			BackupManager backupManager = new BackupManager(getActivity(), this);
			backupManager.createDefaultBackup();
			
			getActivity().getSupportFragmentManager().popBackStack();
		}

	}
	
	
	/**
	 * Hands the save button, the layout and both labels to ThemeManager.applyTheme; the entry
	 * boxes are not in the list.
	 */
	private void applyUserTheme() {
		ArrayList<Object> controls = new ArrayList<Object>();
		controls.add(saveBtn);
		controls.add(addItemLayout);
		controls.add(newItemTxt);
		controls.add(infoTxt);
		themeManager.applyTheme(controls);
	        
	}


	/**
	 * Empty, so a save does not react when its backup write ends.
	 */
	@Override
	public void refresh(String fileName) {
		
	}


}
