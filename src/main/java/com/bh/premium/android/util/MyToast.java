package com.bh.premium.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toasts, from a string resource or a text.
 */
public class MyToast {

    public static Toast makeText(Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
