// Stand-in for the Google Mobile Ads SDK's LoadAdError: a banner did not load.
package com.google.android.gms.ads;

/**
 * Empty in this stub, unlike the SDK class, which carries an error code and message.
 */
public class LoadAdError {
}
