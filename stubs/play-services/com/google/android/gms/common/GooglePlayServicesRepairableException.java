/*
 * Stand-in for Google Play Services, a host program on the device that these machines lack:
 * only the members that the app calls. See the README.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
