package com.selsabex.mdatavault;

public class MobileDataVaultApplication 
{
	public void onCreate() 
	{
	}
}
