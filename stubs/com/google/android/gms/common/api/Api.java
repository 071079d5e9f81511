// Stand-in for Play services' Api (play-services-basement, not served here): names an API that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
