/*
 * Stand-in for Fabric (Fabric and its crash and event services can't be had here): it starts the
 * kits it is given, which then log locally.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " started");
        }
    }
}
