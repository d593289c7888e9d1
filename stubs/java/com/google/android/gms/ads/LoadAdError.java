// Stand-in for the Google Mobile Ads SDK (not served here): the error an ad reports when it fails
// to load. The stand-in's ads always load, so it is only the callbacks' parameter type.
package com.google.android.gms.ads;

public class LoadAdError {}
