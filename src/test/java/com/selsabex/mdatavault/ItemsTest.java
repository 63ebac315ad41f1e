/*
 * Robolectric tests of the item list and the add, view, edit and delete screens, checking what
 * each step leaves in shared preferences and in the default backup. An item is stored under its
 * title as runs of name FLDVAL value NEWENT, and its title is kept in the "storedItems" set. The
 * tests show that adding, editing and deleting each rewrite MDV_DFLT_BKP.mdv, which is read back
 * through UserSteps.backup.
 */
package com.selsabex.mdatavault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class ItemsTest extends UserSteps {

	/**
	 * Deciphered with the key that UserSteps.home seeds (EMAIL plus "token").
	 */
	static String defaultBackup() throws Exception {
		return backup("MDV_DFLT_BKP.mdv");
	}

	@Test
	public void homeShowsHeadingAndEmptyList() {
		HomeActivity home = home();
		assertNotNull(home.findViewById(R.id.headingLayout));
		assertNotNull(home.findViewById(R.id.emptyListLayout));
		// With no items, the empty-list layout is shown and customListView is absent from the view
		// tree.
		assertNull(home.findViewById(R.id.customListView));
	}

	@Test
	public void addedItemsAreStoredSortedAndBackedUp() throws Exception {
		HomeActivity home = home();
		addItem(home, "Mail", "user", "bob", "pin", "1234");
		addItem(home, "Bank", "card", "4000");

		// Items are listed by title, not by when they were added: Bank, added second, comes first.
		assertEquals(Arrays.asList("Bank", "Mail"), listed(home));
		// The pairs user/bob and pin/1234 give "user"+"FLDVAL"+"bob"+"NEWENT", followed by the
		// same run for pin.
		assertEquals("userFLDVALbobNEWENTpinFLDVAL1234NEWENT", prefs().getString("Mail", null));
		String backup = defaultBackup();
		assertTrue(backup, backup.startsWith("MDV_BKP::"));
		// In the backup, each item is its title, TTL_END, its stored value and ITM_END.
		assertTrue(backup, backup.contains("MailTTL_ENDuserFLDVALbobNEWENTpinFLDVAL1234NEWENTITM_END"));
		assertTrue(backup, backup.contains("BankTTL_ENDcardFLDVAL4000NEWENTITM_END"));
	}

	@Test
	public void addRefusesBlankTitleIncompletePairAndExistingTitle() {
		HomeActivity home = home();
		addItem(home, "Mail", "user", "bob");

		// A title of a single space is refused as blank.
		addItem(home, " ", "user", "ann");
		assertEquals("Please enter title!", ShadowToast.getTextOfLatestToast());
		type(home, R.id.titleBox, "Shop");
		// A name whose value is only a space does not count as a field/value pair.
		fillRows(home, "user", " ");
		click(home, R.id.addBtn);
		assertEquals("Please enter at least one field/value combination!", ShadowToast.getTextOfLatestToast());
		type(home, R.id.titleBox, "Mail");
		fillRows(home, "user", "ann");
		click(home, R.id.addBtn);
		assertEquals("Title already exists! Change the title and try again!", ShadowToast.getTextOfLatestToast());
		// A title equal to an existing preference key is refused, so the account's EMAIL entry
		// keeps its value.
		type(home, R.id.titleBox, "EMAIL");
		click(home, R.id.addBtn);
		assertEquals(EMAIL, prefs().getString("EMAIL", null));

		// After all four refused attempts, only Mail is stored.
		assertEquals(Collections.singleton("Mail"), prefs().getStringSet("storedItems", null));
		assertEquals("userFLDVALbobNEWENT", prefs().getString("Mail", null));
		assertNull(prefs().getString("Shop", null));
	}

	@Test
	public void viewShowsRowsAndHidesBlankNames() {
		HomeActivity home = home();
		addItem(home, "Mail", "user", "bob", "pin", "1234");
		open(home, "Mail");

		assertEquals("Mail", text(home, R.id.titleBox));
		assertEquals("user", text(home, R.id.field1Name));
		assertEquals("1234", text(home, R.id.field2Value));
		// Rows that have content are visible; rows without a name, up to row 10, are GONE.
		assertEquals(View.VISIBLE, home.findViewById(R.id.field2layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.field3layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.field10layout).getVisibility());
	}

	@Test
	public void editSavesUnderNewTitleAndShowsNewData() throws Exception {
		HomeActivity home = home();
		addItem(home, "Mail", "user", "bob", "pin", "1234");
		open(home, "Mail");
		click(home, R.id.editBtn);
		assertEquals("bob", text(home, R.id.field1Value));

		// On edit, "CODE" clashes with the login token key and is refused the same way.
		type(home, R.id.titleBox, "CODE");
		click(home, R.id.addBtn);
		assertEquals("Title already exists! Change the title and try again!", ShadowToast.getTextOfLatestToast());
		assertEquals("token", prefs().getString("CODE", null));

		type(home, R.id.titleBox, "Email");
		type(home, R.id.field2Value, "5678");
		click(home, R.id.addBtn);

		assertEquals("Email", text(home, R.id.titleBox));
		assertEquals("5678", text(home, R.id.field2Value));
		assertEquals(Collections.singleton("Email"), prefs().getStringSet("storedItems", null));
		// Saving under a new title removes the old title's key; it does not just add a new one.
		assertNull(prefs().getString("Mail", null));
		assertTrue(defaultBackup().contains("EmailTTL_ENDuserFLDVALbobNEWENTpinFLDVAL5678NEWENT"));
	}

	@Test
	public void eachRemoveButtonClearsItsOwnRow() {
		HomeActivity home = home();
		addItem(home, "Mail", "user", "bob", "pin", "1234", "host", "mx");
		open(home, "Mail");
		click(home, R.id.editBtn);
		// cancel2 clears row 2 only. On save the rows after it move up, so host moves into row 2
		// and row 3 becomes GONE.
		click(home, R.id.cancel2);
		assertEquals("", text(home, R.id.field2Name));
		click(home, R.id.addBtn);

		assertEquals("userFLDVALbobNEWENThostFLDVALmxNEWENT", prefs().getString("Mail", null));
		assertEquals("host", text(home, R.id.field2Name));
		assertEquals(View.GONE, home.findViewById(R.id.field3layout).getVisibility());
	}

	@Test
	public void deleteAfterConfirmRemovesItemAndClosesView() throws Exception {
		HomeActivity home = home();
		addItem(home, "Mail", "user", "bob");
		addItem(home, "Bank", "card", "4000");
		open(home, "Mail");
		click(home, R.id.deleteBtn);
		confirm();

		assertEquals(Collections.singletonList("Bank"), listed(home));
		assertNull(prefs().getString("Mail", null));
		// Deleting also rewrites the default backup without the item.
		assertFalse(defaultBackup().contains("Mail"));
	}
}
