/*
 * Stand-in for ConsentSDK (com.ayoubfletcher.consentsdk), the ad consent library, which no
 * registry here serves: no consent form; it hands out a plain ad request.
 */
package com.ayoubfletcher.consentsdk;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class ConsentSDK {
    public static AdRequest getAdRequest(Context context) {
        return new AdRequest();
    }
}
