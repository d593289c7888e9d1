// Stand-in for the Google Mobile Ads SDK (not served here): the error a full-screen ad reports when
// it fails to show. The stand-in's ads always show, so it is only the callbacks' parameter type.
package com.google.android.gms.ads;

public class AdError {}
