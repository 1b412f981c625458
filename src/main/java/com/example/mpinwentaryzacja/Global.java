/*
 * Static settings shared across the app: a date pattern, intent-extra key names, two login flags,
 * one shared Handler and log switches derived from a single level.
 */
package com.example.mpinwentaryzacja;

import android.os.Handler;

public class Global {
	public static int currentapiVersion;
	public static String myDateFormat = "yyyy-MM-dd HH:mm:ss";

	public static final String VALUE_KEY = "NOSMANNAPP_VALUE";
	public static final String WHAT_KEY = "NOSMANNAPP_WHAT";
	public static final String NU_KEY = "NOSMANNAPP_NU";

	public static boolean loginPwd = false;
	public static boolean loginPwd2 = false;
	
	public static class TestHandler extends Handler {
	}

	public static final TestHandler mHandler = new TestHandler();

	/**
	 * These flags are computed once at class initialisation; with LOGLEVEL 0 all are false, and
	 * changing LOGLEVEL later does not recompute them.
	 */
	public static int LOGLEVEL = 0;
	public static boolean ERROR = LOGLEVEL > 0;
	public static boolean WARN = LOGLEVEL > 1;
	public static boolean INFO = LOGLEVEL > 2;
	public static boolean DEBUG = LOGLEVEL > 3;
	public static boolean ASSERT = LOGLEVEL > 4;
	public static boolean VERBOSE = LOGLEVEL > 5;

}
