// Stand-in for Google Play services' ConnectionResult (not served by Maven Central): the result
// code that the code compares with, and the type that connection-failure callbacks take.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
