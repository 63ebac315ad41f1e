/*
 * Robolectric tests of the settings screen: changing the PIN with and without a network, choosing
 * a theme that restarts the app restyled, and wiping local data while keeping the account.
 */
package com.selsabex.mdatavault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends UserSteps {

	@Test
	public void changedPinIsSavedAndSentToTheService() throws Exception {
		HomeActivity home = (HomeActivity) next(register("change@example.com", "1111"));
		click(home, R.id.settings);
		// The email is shown but disabled, so it cannot be changed here.
		assertEquals("change@example.com", text(home, R.id.email));
		assertFalse(home.findViewById(R.id.email).isEnabled());
		assertEquals("1111", text(home, R.id.pin));

		type(home, R.id.pin, "2222");
		click(home, R.id.saveBtn);
		assertEquals("2222", prefs().getString("PIN", null));
		// A PIN saved while online also reaches the service's copy of the user.
		assertEquals("2222", serviceUser("change@example.com").getSecretPin());

		// Wi-Fi with no mobile network is still enough for the change.
		wifiOnly();
		type(home, R.id.pin, "3333");
		click(home, R.id.saveBtn);
		assertEquals("3333", prefs().getString("PIN", null));

		offline();
		type(home, R.id.pin, "4444");
		click(home, R.id.saveBtn);
		// Offline, the change is refused and the last saved PIN, 3333, stays.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to change pin now"));
		assertEquals("3333", prefs().getString("PIN", null));
	}

	@Test
	public void pinStaysWhenTheServiceFailsToChangeIt() {
		// home() seeds an email that the service never registered, so op 2 throws "Unknown email"
		// and the PIN stays 1234.
		HomeActivity home = home();
		click(home, R.id.settings);
		type(home, R.id.pin, "5678");
		click(home, R.id.saveBtn);
		assertEquals("Error changing pin. Please try later.", ShadowToast.getTextOfLatestToast());
		assertEquals("1234", prefs().getString("PIN", null));
	}

	@Test
	public void themeIsSavedAndRestartsTheAppRestyled() {
		HomeActivity home = home();
		click(home, R.id.settings);
		click(home, R.id.pink);
		confirm();

		// The pink choice is saved as theme number 7.
		assertEquals(7, prefs().getInt("THEME", 0));
		// Confirming the theme finishes HomeActivity; the next activity is LoginActivity, already
		// styled with the pink background.
		assertTrue(home.isFinishing());
		Activity login = next(home);
		assertTrue(login instanceof LoginActivity);
		assertEquals(R.drawable.plainpinkbg,
				shadowOf(login.findViewById(R.id.loginLayout).getBackground()).getCreatedFromResId());
		type(login, R.id.passwordTxt, "1234");
		click(login, R.id.loginBtn);
		Activity restyled = next(login);
		assertEquals(restyled.getResources().getColor(R.color.pink),
				((ColorDrawable) restyled.findViewById(R.id.headingLayout).getBackground()).getColor());
	}

	@Test
	public void removeLocalDataKeepsTheAccount() {
		HomeActivity home = home();
		addItem(home, "Mail", "user", "bob");
		// A non-default theme is set so the test can check that the wipe leaves it in place.
		prefs().edit().putInt("THEME", 3).commit();
		click(home, R.id.settings);
		click(home, R.id.wipeBtn);
		confirm();

		// The wipe removes the item set and each item's key, but keeps PIN, EMAIL, CODE and THEME.
		assertNull(prefs().getStringSet("storedItems", null));
		assertNull(prefs().getString("Mail", null));
		assertEquals("1234", prefs().getString("PIN", null));
		assertEquals(EMAIL, prefs().getString("EMAIL", null));
		assertEquals("token", prefs().getString("CODE", null));
		assertEquals(3, prefs().getInt("THEME", 0));
		// Back returns to the item list, which now shows the empty layout.
		home.onBackPressed();
		idle();
		assertNotNull(home.findViewById(R.id.emptyListLayout));
	}
}
