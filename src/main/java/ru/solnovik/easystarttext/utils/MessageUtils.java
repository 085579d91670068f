/*
 * Shows text as a long-duration Android Toast: showLongMessage fixes the duration, and the private
 * showMessage builds the toast on the given context and shows it.
 */
package ru.solnovik.easystarttext.utils;

import android.content.Context;
import android.widget.Toast;

public class MessageUtils {

    public static void showLongMessage(Context context, String text) {
        showMessage(context, text, Toast.LENGTH_LONG);
    }

    private static void showMessage(Context context, String text, int time) {
        Toast toast = Toast.makeText(context, text, time);
        toast.show();
    }
}
