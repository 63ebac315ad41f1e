/*
 * Shows the settings screen: a read-only email, a PIN editor, buttons for backup and restore and
 * for wiping local data, and one swatch per colour theme. onCreateView reads the default
 * SharedPreferences, gives every button and swatch a handler, and finally themes the email field
 * and the scroll layout through ThemeManager. All theme swatches share handleChangeTheme, which
 * stores a Themes value under "THEME" and then starts LoginActivity and finishes this activity.
 * The PIN is handed to a service task only when mobile data or Wi-Fi is connected. Wiping deletes
 * every key listed under "storedItems" together with that list.
 */
package com.selsabex.mdatavault;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class SettingsFragment extends Fragment {

    /**
     * CANCEL and YES label the dialog buttons, PIN and EMAIL are the preference keys shown in the
     * two boxes, and STORED_ITEMS is the key of a string set whose entries are themselves the keys
     * of stored items.
     */
    private static final String CANCEL = "Cancel";
    private static final String PIN = "PIN";
    private static final String EMAIL = "EMAIL";
    private static final String YES = "Yes";
    private static final String STORED_ITEMS = "storedItems";
    /**
     * Default preferences, assigned in onCreateView; every handler reads and writes through it, so
     * none of them can run before the view exists.
     */
    SharedPreferences prefs;
    ThemeManager themeManager;
    ScrollView settingLayout = null;
    ImageView saveBtn;
    ImageView backupRestoreBtn;
    ImageView defaultThemeBtn;
    ImageView removeLocalDataBtn;
    TextView emailBox;
    EditText pinBox;

    /**DoubleTap disable*/
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        // Returning true marks a double tap as handled; every other gesture keeps the
        // SimpleOnGestureListener default of false.
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // This is the same default preferences file that ThemeManager reads for "THEME".
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        settingLayout = (ScrollView) view.findViewById(R.id.settingLayout);
        themeManager = new ThemeManager(getActivity());
        saveBtn = (ImageView) view.findViewById(R.id.saveBtn);
        backupRestoreBtn = (ImageView) view.findViewById(R.id.backupRestoreBtn);
        defaultThemeBtn = (ImageView) view.findViewById(R.id.defaultThemeBtn);
        removeLocalDataBtn = (ImageView) view.findViewById(R.id.wipeBtn);
        emailBox = (TextView) view.findViewById(R.id.email);
        pinBox = (EditText) view.findViewById(R.id.pin);

        emailBox.setText(prefs.getString(EMAIL, ""));
        // The email is display-only here; handleSavePin still reads it and sends it along with the
        // PIN.
        emailBox.setEnabled(false);

        pinBox.setText(prefs.getString(PIN, ""));
        // Long-press is switched off and double taps are consumed below, so neither gesture
        // reaches the field's own text-selection handling.
        pinBox.setLongClickable(false);
        /**To disable Doubletap*/
        pinBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // True only when the detector handled the event as a double tap; false lets the
                // EditText process the touch as usual.
                return gestureDetector.onTouchEvent(event);
            }
        });
        MDVTextFilter textFilter = new MDVTextFilter();
        // Filters run in array order: MDVTextFilter first, then the cap of 8 characters, so a
        // pasted 10-character value keeps at most its first 8 after the custom filter has run.
        pinBox.setFilters( new InputFilter[]{textFilter, new InputFilter.LengthFilter(8)});

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // view is the inflated root from onCreateView; the handlers accept it but work
                // from the fields instead.
                handleSavePin(view);
            }
        });

        backupRestoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackupRestore(view);
            }
        });

        removeLocalDataBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRemoveLocalData(view);
            }
        });

        defaultThemeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default theme is value 9, the same value ThemeManager uses when no THEME is
                // stored, and it gives the layout no background drawable.
                handleChangeTheme(Themes.DEFAULT.value);
            }
        });

        ImageView pinkView = (ImageView) view.findViewById(R.id.pink);
        ImageView redView = (ImageView) view.findViewById(R.id.red);
        ImageView blueView = (ImageView) view.findViewById(R.id.blue);
        ImageView greenView = (ImageView) view.findViewById(R.id.green);
        ImageView greyView = (ImageView) view.findViewById(R.id.grey);
        ImageView saffronView = (ImageView) view.findViewById(R.id.saffron);
        ImageView blackView = (ImageView) view.findViewById(R.id.black);
        ImageView cyanView = (ImageView) view.findViewById(R.id.cyan);

        // Each swatch passes its own Themes value, 1 to 8, into the shared confirm-and-restart
        // dialog.
        setListener(pinkView, Themes.PINK.value);
        setListener(redView, Themes.RED.value);
        setListener(blueView, Themes.BLUE.value);
        setListener(greenView, Themes.GREEN.value);
        setListener(greyView, Themes.GREY.value);
        setListener(saffronView, Themes.SAFFRON.value);
        setListener(blackView, Themes.BLACK.value);
        setListener(cyanView, Themes.CYAN.value);

        // Runs after all views are found, because ThemeManager styles emailBox and settingLayout
        // directly.
        applyUserTheme();

        return view;
    }

    /**
     * Gives one swatch a click listener that opens the theme dialog with that swatch's value
     * captured.
     */
    private void setListener(ImageView colorView, final int color) {
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleChangeTheme(color);
            }
        });
    }

    /**
     * Asks before switching themes, because new colours are applied only when screens are built
     * again; Cancel closes the dialog and leaves THEME unchanged.
     */
    private void handleChangeTheme(final int color) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // set title
        builder.setTitle("Change theme");

        // set dialog message
        builder.setMessage("App needs to restart for this to take effect. Proceed?")
                .setPositiveButton(YES,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("THEME", color);
                        // commit writes synchronously, so the new THEME is stored before
                        // LoginActivity starts.
                        editor.commit();
                        dialog.cancel();
                        // Finishing this activity means these screens are recreated later, and
                        // each onCreateView call to ThemeManager reads the stored THEME afresh.
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(CANCEL,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog dialog = builder.create();

        // show it
        dialog.show();
    }

    /**
     * A network connection is required. Offline, or when the service fails, nothing is saved and a
     * toast is shown. Online, an empty or all-space PIN is ignored without feedback.
     */
    @SuppressLint("NewApi")
    private void handleSavePin(View view) {

        if(isInternetAvailable()) {
            if(pinBox.getText()!=null && pinBox.getText().toString().trim().length() > 0) {
                // The trimmed PIN is stored locally once the service has taken it. Parameter order
                // is email, PIN, then the "CODE" preference, which is null if never set.
                String params[] = {emailBox.getText().toString().trim(), pinBox.getText().toString().trim(), prefs.getString("CODE",null)};
                // Example: a PIN typed as " 1234 " is sent as "1234"; nothing is written to
                // preferences in this method itself.
                new ServiceHelper.UpdateUserInfoAsyncTask(getActivity()).execute(params);
            }
        } else {
            Toast.makeText(getActivity(), "Unable to change pin now. Please check internet connectivity or try again later.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Swaps the content area for BackupRestoreFragment and records the step under the name
     * "backupRestoreFragment", so Back returns to this settings screen.
     */
    @SuppressLint("NewApi")
    private void handleBackupRestore(View view) {
        BackupRestoreFragment backupRestoreFragment = new BackupRestoreFragment();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_layout, backupRestoreFragment);
        transaction.addToBackStack("backupRestoreFragment");
        transaction.commit();
    }

    /**
     * removeData runs only on Yes; Cancel closes the dialog with nothing removed.
     */
    @SuppressLint("NewApi")
    private void handleRemoveLocalData(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // set title
        builder.setTitle("Remove Data");

        // set dialog message
        builder.setMessage("This action will remove all your local data and cannot be restored. Are you sure you want to proceed?")
                .setPositiveButton(YES,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        removeData();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(CANCEL,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog dialog = builder.create();

        // show it
        dialog.show();
    }

    /**
     * Each name in the storedItems set is itself a preference key holding one item, so removing
     * those names and then the set clears all items in one commit. Keys not listed in the set,
     * such as EMAIL, PIN and THEME, are kept. With no set stored, the empty default means only the
     * absent set key is removed.
     */
    private void removeData() {
        SharedPreferences.Editor editor = prefs.edit();
        Set<String> storedItems = prefs.getStringSet(STORED_ITEMS, new HashSet<String>());
        for(String item : storedItems) {
            editor.remove(item);
        }
        editor.remove(STORED_ITEMS);
        editor.commit();
    }

    /**
     * Which ThemeManager branch a control takes depends on its runtime class; settingLayout is a
     * ScrollView and so receives the theme's background drawable.
     */
    private void applyUserTheme() {
        ArrayList<Object> controls = new ArrayList<Object>();
        controls.add(emailBox);
        controls.add(settingLayout);
        themeManager.applyTheme(controls);
    }

    /**
     * Only TYPE_MOBILE and TYPE_WIFI are checked, and either one being connected counts as
     * available. A type that the device lacks has no network info.
     */
    private boolean isInternetAvailable() {
        boolean available = false;
        ConnectivityManager conMgr =  (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        //mobile data
        if ( conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) {
            available = true;
        }
        //Wi-Fi
        else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
            available = true;
        }
        return available;
    }

    /**
     * These integers are what gets stored under THEME and must match the case labels 1 to 9 in
     * ThemeManager.applyTheme; value is private but readable in this class because the enum is
     * nested in it.
     */
    public enum Themes {
        BLACK(1), BLUE(2), RED(3), GREEN(4), CYAN(5), GREY(6), PINK(7), SAFFRON(8), DEFAULT(9);
        private int value;
        private Themes(int value) {
            this.value = value;
        }
    }
}
