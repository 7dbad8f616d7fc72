/*
 * Stand-in for the result of a failed connection to Google Play services.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
