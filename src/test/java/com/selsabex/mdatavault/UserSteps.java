/*
 * Shared steps for the Robolectric tests; each one acts on real views the way a user would and
 * then drains the main looper, so posted work is finished before the next step. home seeds an
 * existing account and logs in. addItem, fillRows, open and listed work the item and backup
 * screens by view id and row text. prefs, stored and backup read back what the app saved.
 * runAppTasksInline makes AsyncTask work run inside the click that starts it.
 */
package com.selsabex.mdatavault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selsabex.mdatavault.backend.Mvaultapi;
import com.selsabex.mdatavault.backend.model.UserInfo;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** What a user does, step by step, shared by the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class UserSteps {

	/**
	 * With CODE seeded as "token", EMAIL+"token" is the key that backup() deciphers with.
	 */
	static final String EMAIL = "bob@example.com";

	@Before
	public void runAppTasksInline() {
		// Runs before each test so that each AsyncTask's background work executes at once on the
		// calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	static void idle() {
		// Runs everything due on the paused main looper, such as messages posted by click
		// handlers, fragment transactions and dialogs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		// performClick runs the listener synchronously; idle then handles whatever it posted.
		activity.findViewById(id).performClick();
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void confirm() {
		// Acts only on the most recently shown dialog; if none was shown, getLatestAlertDialog
		// returns null and this throws.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	static void offline() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Types 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI, so both networks report
		// as disconnected.
		for (int type = 0; type < 2; type++) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
	}

	/** A device without a mobile radio, on Wi-Fi. */
	static void wifiOnly() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null entry, getNetworkInfo(TYPE_MOBILE) returns null, while Wi-Fi reports as
		// connected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The cloud service's view of a user. */
	static UserInfo serviceUser(String email) throws Exception {
		// Op 4 looks the email up and returns null for an email never registered; the Builder's
		// arguments are not used.
		return new Mvaultapi.Builder(null, null, null).build().callService(4, email, null, null).execute();
	}

	static <T extends Activity> T start(Class<T> type) {
		// setup() takes the activity through create, start and resume and makes its views visible.
		T activity = Robolectric.buildActivity(type).setup().get();
		idle();
		return activity;
	}

	/** Starts the activity that the given one asked for last. */
	static Activity next(Activity from) {
		// If nothing was started, intent is null and getComponent throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// The started activity is built with the intent itself, so it sees the intent's
			// extras.
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A new user registers on the first-run screen. */
	static LoginActivity register(String email, String pin) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.usernameTxt, email);
		type(login, R.id.passwordTxt, pin);
		click(login, R.id.registerBtn);
		return login;
	}

	/** A registered user logs in with the right PIN and lands on HomeActivity. */
	static HomeActivity home() {
		// commit() writes synchronously, so LoginActivity sees EXISTING when it is created. The
		// PIN 1234 and CODE "token" are what the other steps rely on.
		prefs().edit().putString("EXISTING", "YES").putString("PIN", "1234").putString("EMAIL", EMAIL)
				.putString("CODE", "token").commit();
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.passwordTxt, "1234");
		click(login, R.id.loginBtn);
		// The cast holds only if login started HomeActivity; otherwise next() has no intent to
		// start.
		return (HomeActivity) next(login);
	}

	/** Fills the add screen with a title and name/value pairs and saves it. */
	static void addItem(HomeActivity home, String title, String... pairs) {
		// The plus button opens the add screen.
		click(home, R.id.plus);
		type(home, R.id.titleBox, title);
		fillRows(home, pairs);
		click(home, R.id.addBtn);
	}

	static void fillRows(Activity activity, String... pairs) {
		String form = activity.getPackageName();
		// Pairs fill rows field1, field2 and so on; an odd trailing string is dropped, so three
		// strings fill one row. An id name that doesn't exist makes getIdentifier return 0,
		// findViewById then returns null, and type throws.
		for (int i = 0; i < pairs.length / 2; i++) {
			type(activity, activity.getResources().getIdentifier("field" + (i + 1) + "Name", "id", form), pairs[2 * i]);
			type(activity, activity.getResources().getIdentifier("field" + (i + 1) + "Value", "id", form), pairs[2 * i + 1]);
		}
	}

	static List<String> listed(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.customListView);
		List<String> rows = new ArrayList<String>();
		// Returns an empty list when customListView is not in the view tree, as on the empty-list
		// screen.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i).toString());
		}
		return rows;
	}

	/** A backup file's bytes as stored in app storage. */
	static byte[] stored(String name) throws Exception {
		// getFileStreamPath is the same directory that openFileOutput writes to.
		return Files.readAllBytes(app().getFileStreamPath(name).toPath());
	}

	/** A backup file as the app reads it back: deciphered with the user's key, then decoded. */
	static String backup(String name) throws Exception {
		// Undoes the saving steps in reverse order: decipher with EMAIL+"token" first, then
		// Encoder.decodeString.
		return Encoder.decodeString(CryptoHelper.decipher(EMAIL + "token", new String(stored(name), "US-ASCII")));
	}

	/** Taps the list row that shows the given text. */
	static void open(Activity activity, String row) {
		ListView list = (ListView) activity.findViewById(R.id.customListView);
		// If no row matches, indexOf gives -1 and getView fails.
		int position = listed(activity).indexOf(row);
		// getView builds the row view the way the list would, so the item listener gets a TextView
		// that holds the row text.
		View view = list.getAdapter().getView(position, null, list);
		list.performItemClick(view, position, position);
		idle();
	}
}
