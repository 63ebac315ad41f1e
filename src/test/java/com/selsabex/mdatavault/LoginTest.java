/*
 * Robolectric tests of LoginActivity: first-run registration, login against the stored PIN, taking
 * over an email the service already knows, and mailing a forgotten PIN. Network state is set with
 * UserSteps.offline and wifiOnly. Users registered through Mvaultapi stay in its static map for
 * the rest of the process, so each test registers a different email and none sees another's user.
 */
package com.selsabex.mdatavault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class LoginTest extends UserSteps {

	@Test
	public void launcherStartsOnRegistrationScreen() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		// The manifest's launch intent resolves to LoginActivity.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(login.getApplication() instanceof MobileDataVaultApplication);
		assertNotNull(login.findViewById(R.id.loginNewLayout));
		assertNotNull(login.findViewById(R.id.usernameTxt));
	}

	@Test
	public void registerSavesUserAndOpensHome() throws Exception {
		// Registration needs no mobile network info; Wi-Fi alone is enough.
		wifiOnly();
		LoginActivity login = register("new@example.com", "246813579");

		assertEquals("YES", prefs().getString("EXISTING", null));
		// From the typed "246813579", only the first eight digits, "24681357", are stored.
		assertEquals("24681357", prefs().getString("PIN", null));
		assertEquals("new@example.com", prefs().getString("EMAIL", null));
		// CODE holds the token that the service issued for this email.
		assertEquals(serviceUser("new@example.com").getToken(), prefs().getString("CODE", null));
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// With EXISTING set, a fresh start shows the login form, and the same nine typed digits
		// log in against the stored eight.
		LoginActivity existing = start(LoginActivity.class);
		type(existing, R.id.passwordTxt, "246813579");
		click(existing, R.id.loginBtn);
		assertEquals(HomeActivity.class.getName(), shadowOf(existing).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registerRefusesInvalidEmailAndOffline() throws Exception {
		// The invalid email is refused with its own toast; this call does not change the network
		// setup.
		LoginActivity login = register("not-an-email", "2468");
		assertEquals("Invalid email address specified!", ShadowToast.getTextOfLatestToast());

		// Offline, registration stops before the service: no user is created and EXISTING stays
		// unset.
		offline();
		type(login, R.id.usernameTxt, "offline@example.com");
		click(login, R.id.registerBtn);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to register you now"));
		assertNull(serviceUser("offline@example.com"));
		assertNull(prefs().getString("EXISTING", null));
	}

	@Test
	public void knownEmailGetsItsPinSentAndLogsInWithIt() throws Exception {
		register("known@example.com", "1357");
		// Clearing preferences makes the device look new while the service still knows the email.
		prefs().edit().clear().commit();

		LoginActivity login = register("known@example.com", "9999");
		// Registering a known email opens a dialog. Confirming it takes the service's PIN, 1357,
		// not the newly typed 9999.
		assertEquals("Email exists", dialogTitle());
		confirm();

		assertEquals("1357", prefs().getString("PIN", null));
		assertEquals(serviceUser("known@example.com").getToken(), prefs().getString("CODE", null));
		// Confirming leads through two started activities to the existing-user form, the one with
		// the forgot-PIN link.
		Activity existing = next(next(login));
		assertNotNull(existing.findViewById(R.id.forgotPinTxt));
		type(existing, R.id.passwordTxt, "1357");
		click(existing, R.id.loginBtn);
		assertEquals(HomeActivity.class.getName(), shadowOf(existing).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginNeedsTheRightPin() {
		// Seeds an existing user straight into preferences, without the service.
		prefs().edit().putString("EXISTING", "YES").putString("PIN", "1234").commit();
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.passwordTxt, "4321");
		click(login, R.id.loginBtn);
		assertEquals("Incorrect/invalid pin specified!", ShadowToast.getTextOfLatestToast());
		// A wrong PIN starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.passwordTxt, "1234");
		click(login, R.id.loginBtn);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgotPinHasTheServiceMailIt() throws Exception {
		register("forgot@example.com", "8642");

		LoginActivity login = start(LoginActivity.class);
		// System.out is swapped to capture the line that service op 5 prints, and it is restored
		// in finally even if the click throws.
		PrintStream out = System.out;
		ByteArrayOutputStream mail = new ByteArrayOutputStream();
		System.setOut(new PrintStream(mail, true));
		try {
			click(login, R.id.forgotPinTxt);
			confirm();
		} finally {
			System.setOut(out);
		}
		assertTrue(mail.toString(), mail.toString().contains("Mail to forgot@example.com: your mDataVault secret pin is 8642"));

		// Offline, the forgot-PIN request fails with a toast instead of printing a mail.
		offline();
		click(login, R.id.forgotPinTxt);
		confirm();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to send email now"));
	}
}
