/*
 * Stand-in for an API of Google Play services that a client asks for.
 */
package com.google.android.gms.common.api;

public final class Api {
}
