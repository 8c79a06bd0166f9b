/*
 * Stand-in for the ad SDK's AdListener (com.google.android.gms.ads), which no registry here serves.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
