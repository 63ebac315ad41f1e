/*
 * Lets BackupManager tell its caller which file a backup write task has finished with.
 */
package com.selsabex.mdatavault;

public interface BackupCallback {
	public void refresh(String fileName);
}
