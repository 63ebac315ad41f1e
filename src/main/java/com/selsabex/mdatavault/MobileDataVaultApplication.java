/*
 * Application class for the app; its onCreate body is empty.
 */
package com.selsabex.mdatavault;

import android.app.Application;

public class MobileDataVaultApplication extends Application
{
	public void onCreate() 
	{
	}
}
