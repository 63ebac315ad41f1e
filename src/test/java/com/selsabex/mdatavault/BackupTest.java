/*
 * Robolectric tests that drive the backup/restore screens through UserSteps: creating a backup and
 * checking its enciphered form, viewing and restoring it, and exporting it, deleting it and
 * importing it back. homeWithBackups leaves the user on the backup list with two items stored.
 * createBackup finds the new backup's name by comparing the list rows before and after the tap.
 */
package com.selsabex.mdatavault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class BackupTest extends UserSteps {

	/**
	 * Stores Mail and Bank and then opens settings and backup/restore, so the rows that listed()
	 * reads are backup file names.
	 */
	static HomeActivity homeWithBackups() {
		HomeActivity home = home();
		addItem(home, "Mail", "user", "bob");
		addItem(home, "Bank", "card", "4000");
		click(home, R.id.settings);
		click(home, R.id.backupRestoreBtn);
		return home;
	}

	/** Creates a backup on the backup/restore screen and gives the name that it lists. */
	static String createBackup(HomeActivity home) {
		List<String> listed = listed(home);
		click(home, R.id.createBackupBtn);
		List<String> now = listed(home);
		now.removeAll(listed);
		// Assumes exactly one new row appeared; get(0) throws if the tap added none.
		return now.get(0);
	}

	@Test
	public void createBackupListsAnEncipheredFile() throws Exception {
		HomeActivity home = homeWithBackups();
		// Saving items has already written the default backup, so it is listed before any manual
		// backup.
		assertEquals(Arrays.asList("MDV_DFLT_BKP.mdv"), listed(home));
		String name = createBackup(home);

		// M and d are unpadded, so a single-digit month or day shows as one digit. The regex then
		// requires six numeric groups in all, separated by underscores.
		String day = new SimpleDateFormat("'MDV_BKP_'yyyy_M_d_").format(new Date());
		assertTrue(name, name.startsWith(day) && name.matches("MDV_BKP_\\d+(_\\d+){5}\\.mdv"));
		// The stored file is Base64 text, so US-ASCII decoding gives exactly the string that
		// decipher takes.
		String file = new String(stored(name), "US-ASCII");
		// Neither the item text nor the TTL_END marker survives into the stored form.
		assertFalse(file.contains("Mail") || file.contains("bob") || file.contains("TTL_END"));
		assertTrue(backup(name).contains("MailTTL_ENDuserFLDVALbobNEWENTITM_END"));
		try {
			// The key is EMAIL plus CODE. Appending "other" gives a different SHA-256 key, so the
			// GCM tag check fails and decipher throws.
			CryptoHelper.decipher(EMAIL + "other", file);
			fail("another key gave the backup back");
		} catch (Exception expected) {
		}
	}

	@Test
	public void detailShowsTheItemsAndRestoreLeavesExactlyThem() {
		HomeActivity home = homeWithBackups();
		String name = createBackup(home);
		// Two back presses leave the backup screen and settings and return to the item list.
		// idle() runs the queued fragment pops.
		home.onBackPressed();
		home.onBackPressed();
		idle();
		open(home, "Mail");
		// Deleting Mail and adding Shop makes the local items differ from the backup, so the
		// restore's effect can be seen.
		click(home, R.id.deleteBtn);
		confirm();
		addItem(home, "Shop", "card", "7");

		click(home, R.id.settings);
		click(home, R.id.backupRestoreBtn);
		open(home, name);
		String shown = text(home, R.id.backupDetailTxt);
		assertTrue(shown, shown.contains("MailTTL_ENDuserFLDVALbobNEWENTITM_END"));
		assertTrue(shown, shown.contains("BankTTL_ENDcardFLDVAL4000NEWENTITM_END"));
		click(home, R.id.restoreBackupBtn);
		confirm();

		// The restore replaces the whole set: Shop is gone and Mail is back.
		assertEquals(new HashSet<String>(Arrays.asList("Mail", "Bank")), prefs().getStringSet("storedItems", null));
		home.onBackPressed();
		home.onBackPressed();
		home.onBackPressed();
		idle();
		assertEquals(Arrays.asList("Bank", "Mail"), listed(home));
		open(home, "Mail");
		assertEquals("bob", text(home, R.id.field1Value));
	}

	@Test
	public void backupUnderAnotherKeyLeavesLocalItems() {
		HomeActivity home = homeWithBackups();
		String name = createBackup(home);
		// Changing CODE changes the EMAIL+CODE key, so the restore cannot decipher the file.
		prefs().edit().putString("CODE", "other").commit();
		open(home, name);
		click(home, R.id.restoreBackupBtn);
		confirm();

		assertEquals("Error reading file. Please try later.", ShadowToast.getTextOfLatestToast());
		// The failed restore leaves both the title set and the item values untouched.
		assertEquals(new HashSet<String>(Arrays.asList("Mail", "Bank")), prefs().getStringSet("storedItems", null));
		assertEquals("userFLDVALbobNEWENT", prefs().getString("Mail", null));
	}

	@Test
	public void exportedBackupIsDeletedThenImportedBack() throws Exception {
		HomeActivity home = homeWithBackups();
		String name = createBackup(home);
		// The export lands under /sdcard/ with the same name, the root that FileChooserFragment
		// lists.
		File exported = new File("/sdcard/" + name);
		try {
			open(home, name);
			// While storage is reported as unmounted, export is refused and no file is written.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			click(home, R.id.exportBtn);
			confirm();
			assertEquals("External storage doesn't exist! Cannot export file!", ShadowToast.getTextOfLatestToast());
			assertFalse(exported.exists());

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			click(home, R.id.exportBtn);
			confirm();
			// The export copies the stored bytes unchanged.
			assertArrayEquals(stored(name), Files.readAllBytes(exported.toPath()));

			click(home, R.id.deleteBtn);
			confirm();
			assertFalse(listed(home).contains(name));
			// Delete removes both the row and the app-private file.
			assertFalse(app().getFileStreamPath(name).exists());

			click(home, R.id.importBackupBtn);
			// On the chooser screen, tapping the row imports the file and pops back to the backup
			// list.
			open(home, name);
			assertTrue(listed(home).contains(name));
			assertArrayEquals(Files.readAllBytes(exported.toPath()), stored(name));
			open(home, name);
			assertTrue(text(home, R.id.backupDetailTxt).contains("BankTTL_ENDcardFLDVAL4000NEWENTITM_END"));
		} finally {
			// Removes the exported file so that later tests do not find it in the chooser.
			exported.delete();
		}
	}
}
