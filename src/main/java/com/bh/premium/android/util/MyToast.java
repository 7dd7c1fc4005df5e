package com.bh.premium.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toasts, from a string resource.
 */
public class MyToast {

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
