// Stand-in for Google Play services' Api (not served by Maven Central): the token that names an
// API when a GoogleApiClient is built; it holds nothing.
package com.google.android.gms.common.api;

public final class Api {
}
