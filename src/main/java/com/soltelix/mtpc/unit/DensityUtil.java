/*
 * Reads the default display's width in pixels through the window manager service, which the given
 * context must be able to supply.
 */
package com.soltelix.mtpc.unit;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Window sizes in pixels.
 */
public class DensityUtil {

    public static int getWindowWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
}
