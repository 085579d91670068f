// Stand-in for Crashlytics (not served by any registry): a kit that Fabric.with takes and that reports nothing.
package com.crashlytics.android;

/**
 * Empty here; the real Crashlytics reports crashes.
 */
public class Crashlytics {
}
