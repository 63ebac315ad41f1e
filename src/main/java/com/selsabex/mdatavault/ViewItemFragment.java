/*
 * Shows one stored item read-only: its title, up to ten name/value rows, and Edit and Delete
 * buttons. The item comes from the static HomeActivity.navFlag, whose text is both the title and
 * the preference key of the item's encoded string. onCreateView splits that string into rows,
 * hides every row whose name is blank, then themes the buttons, title and layout. Edit swaps in
 * EditItemFragment; Delete, after confirmation, removes the item and its entry in the storedItems
 * set, then asks BackupManager for a default backup with this fragment as callback. refresh, the
 * BackupCallback method, pops the back stack.
 */
package com.selsabex.mdatavault;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class ViewItemFragment extends Fragment implements BackupCallback{

    /**
     * NEW_ENTRY separates rows in the stored string and FIELD_VALUE separates a row's name from
     * its value; CUSTOM_FIELDS fixes every row array at 10.
     */
    private static final String NEW_ENTRY = "NEWENT";
    private static final String FIELD_VALUE = "FLDVAL";
    private static final int CUSTOM_FIELDS = 10;
    private TextView field1Value;
    private TextView field1Name;
    private TextView field2Value;
    private TextView field2Name;
    private TextView field3Value;
    private TextView field3Name;
    private TextView field4Value;
    private TextView field4Name;
    private TextView field5Value;
    private TextView field5Name;
    private TextView field6Value;
    private TextView field6Name;
    private TextView field7Value;
    private TextView field7Name;
    private TextView field8Value;
    private TextView field8Name;
    private TextView field9Value;
    private TextView field9Name;
    private TextView field10Value;
    private TextView field10Name;
    /**
     * fieldBoxes, valueBoxes and layouts are parallel: index i is row i + 1 in the layout, and
     * onCreateView fills all three before anything reads them.
     */
    TextView[] fieldBoxes = new TextView[CUSTOM_FIELDS];
    TextView[] valueBoxes = new TextView[CUSTOM_FIELDS];
    Button deleteBtn;
    Button editBtn;
    LinearLayout[] layouts = new LinearLayout[CUSTOM_FIELDS];
    ThemeManager themeManager;

    private TextView title;
    private SharedPreferences prefs;
    RelativeLayout viewItemLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_item, container, false);

        viewItemLayout = (RelativeLayout) view.findViewById(R.id.viewItemLayout);
        themeManager = new ThemeManager(getActivity());
        title = (TextView) view.findViewById(R.id.titleBox);
        field1Name = (TextView) view.findViewById(R.id.field1Name);
        field1Value = (TextView) view.findViewById(R.id.field1Value);
        field2Name = (TextView) view.findViewById(R.id.field2Name);
        field2Value = (TextView) view.findViewById(R.id.field2Value);
        field3Name = (TextView) view.findViewById(R.id.field3Name);
        field3Value = (TextView) view.findViewById(R.id.field3Value);
        field4Name = (TextView) view.findViewById(R.id.field4Name);
        field4Value = (TextView) view.findViewById(R.id.field4Value);
        field5Name = (TextView) view.findViewById(R.id.field5Name);
        field5Value = (TextView) view.findViewById(R.id.field5Value);
        field6Name = (TextView) view.findViewById(R.id.field6Name);
        field6Value = (TextView) view.findViewById(R.id.field6Value);
        field7Name = (TextView) view.findViewById(R.id.field7Name);
        field7Value = (TextView) view.findViewById(R.id.field7Value);
        field8Name = (TextView) view.findViewById(R.id.field8Name);
        field8Value = (TextView) view.findViewById(R.id.field8Value);
        field9Name = (TextView) view.findViewById(R.id.field9Name);
        field9Value = (TextView) view.findViewById(R.id.field9Value);
        field10Name = (TextView) view.findViewById(R.id.field10Name);
        field10Value = (TextView) view.findViewById(R.id.field10Value);
        layouts[0] = (LinearLayout) view.findViewById(R.id.field1layout);
        layouts[1] = (LinearLayout) view.findViewById(R.id.field2layout);
        layouts[2] = (LinearLayout) view.findViewById(R.id.field3layout);
        layouts[3] = (LinearLayout) view.findViewById(R.id.field4layout);
        layouts[4] = (LinearLayout) view.findViewById(R.id.field5layout);
        layouts[5] = (LinearLayout) view.findViewById(R.id.field6layout);
        layouts[6] = (LinearLayout) view.findViewById(R.id.field7layout);
        layouts[7] = (LinearLayout) view.findViewById(R.id.field8layout);
        layouts[8] = (LinearLayout) view.findViewById(R.id.field9layout);
        layouts[9] = (LinearLayout) view.findViewById(R.id.field10layout);
        editBtn = (Button) view.findViewById(R.id.editBtn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEditItem(v);
            }
        });
        deleteBtn = (Button) view.findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Item");
                builder.setMessage("Are you sure you want to delete this item?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // v is the Delete button from the outer click; handleDeleteItem accepts it
                        // but works from title.
                        handleDeleteItem(v);
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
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

        // Without a navFlag nothing is loaded from preferences and the title stays as the layout
        // sets it.
        if(HomeActivity.navFlag != null) {
            String itemTitle = HomeActivity.navFlag;
            if(itemTitle!=null && itemTitle.trim().length() > 0) {
                title.setText(itemTitle);
                prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // Example: "SiteFLDVALhomeNEWENTPinFLDVAL1234" splits into "SiteFLDVALhome" and
                // "PinFLDVAL1234", filling row 0 with Site/home and row 1 with Pin/1234. A name is
                // the text before the first FLDVAL and the value is everything after it.
                String[] parts = prefs.getString(itemTitle,null).split(NEW_ENTRY);
                for(int i=0;i<parts.length;i++){
                    String item = parts[i];
                    fieldBoxes[i].setText(item.substring(0, item.indexOf(FIELD_VALUE)));
                    valueBoxes[i].setText(item.substring(item.indexOf(FIELD_VALUE) + FIELD_VALUE.length()));
                }
            }
        }
        // Visibility depends on the name box alone: a row with a blank name is hidden even when
        // its value has text.
        for(int i=0;i<CUSTOM_FIELDS;i++) {
            if(fieldBoxes[i].getText()!=null && fieldBoxes[i].getText().toString().trim().length() > 0) {
                layouts[i].setVisibility(View.VISIBLE);
            } else {
                layouts[i].setVisibility(View.GONE);
            }
        }
        // Runs last, once editBtn, deleteBtn, title and viewItemLayout have all been found.
        applyUserTheme();
        return view;
    }

    @SuppressLint("NewApi")
    private void handleEditItem(View view) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        EditItemFragment editItemFragment = new EditItemFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Removes any earlier "editItemFragment" entry and everything above it before adding a new
        // one, so repeated edits leave a single entry under that name.
        fragmentManager.popBackStack("editItemFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        transaction.replace(R.id.content_layout, editItemFragment);
        transaction.addToBackStack("editItemFragment");
        transaction.commit();
    }

    /**
     * Deletion needs a non-blank title, which is the item's preference key. The set from
     * getStringSet is copied before the title is removed, since Android does not allow changing
     * the returned instance; the copy is written back and the item's own key removed in one
     * commit. The backup is requested only after that commit has written the change.
     */
    @SuppressLint("NewApi")
    private void handleDeleteItem(View view) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        if(title.getText()!=null && title.getText().toString().trim().length() > 0) {
            Set<String> storedItems = new HashSet<String>(prefs.getStringSet("storedItems",new HashSet<String>()));
            storedItems.remove(title.getText().toString());
            editor.putStringSet("storedItems", storedItems);
            editor.remove(title.getText().toString());
            editor.commit();
            // This fragment is passed as the BackupCallback, which gives the manager access to
            // refresh below.
            BackupManager backupManager = new BackupManager(getActivity(), this);
            backupManager.createDefaultBackup();
        }
    }

    /**
     * deleteBtn and editBtn take the Button fill, title takes the text colour, and viewItemLayout,
     * a RelativeLayout, takes the background drawable.
     */
    private void applyUserTheme() {
        ArrayList<Object> controls = new ArrayList<Object>();
        controls.add(deleteBtn);
        controls.add(editBtn);
        controls.add(title);
        controls.add(viewItemLayout);
        themeManager.applyTheme(controls);
    }

    @Override
    public void refresh(String backup) {
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
