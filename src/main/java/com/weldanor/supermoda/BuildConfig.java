package com.weldanor.supermoda;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.weldanor.supermoda";
	public static final String BUILD_TYPE = "release";
	public static final String FLAVOR = "";
	@Deprecated
	public static final String PACKAGE_NAME = "com.weldanor.supermoda";
	public static final int VERSION_CODE = 18;
	public static final String VERSION_NAME = "2.4.0.1";
}
