package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics kit (crash reporting is a service, and it is not served): handed to
 * the Fabric stand-in, which does nothing with it.
 */
public class Crashlytics {
}
