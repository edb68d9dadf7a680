// Stand-in for Google Play services (com.google.android.gms.common.api), which no registry
// serves: written from this app's calls only. Names one service API a client is built for.
package com.google.android.gms.common.api;

public final class Api {
}
