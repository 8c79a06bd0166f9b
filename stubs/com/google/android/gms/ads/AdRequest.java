/*
 * Stand-in for the ad SDK's AdRequest (com.google.android.gms.ads), which no registry here serves:
 * the ad service is not rebuilt, and a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
}
