package com.selsabex.mdatavault;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
