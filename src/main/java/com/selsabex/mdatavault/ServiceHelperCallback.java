/*
 * Lets a background registration task hand the backend's token back to its screen.
 */
package com.selsabex.mdatavault;

public interface ServiceHelperCallback 
{
	public void onExecuteService(String token);
}
