/*
 * Development and UI helpers. saveTestDevice writes a fixed set of values into row 1 of the
 * personal_settings table through DatBaz, then shows a confirmation toast. The font helpers load a
 * TTF from the assets fonts folder and apply it to buttons, text fields, labels and number
 * pickers; overrideFonts walks a view tree to reach every such view. getId and getResourceString
 * look up a resource id by field name through reflection.
 */
package ru.solnovik.easystarttext.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

import ru.solnovik.easystarttext.DatBaz;
import ru.solnovik.easystarttext.R;

public class DevUtils {

    /**
     * The toast appears once the database write returns; the row count from update is not
     * inspected. The toast text says the number was registered.
     */
    public static void saveTestDevice(Context context) {
        saveUserSettingsOnDataBase(context);
        Toast.makeText(context, "Номер зарегистрирован", Toast.LENGTH_LONG).show();
    }

    /**
     * Overwrites the listed columns in the row whose _ID is 1 and sets status to setupUserPhone.
     * update inserts nothing, so if that row is absent no row changes.
     */
    private static void saveUserSettingsOnDataBase(Context context) {
        DatBaz dbHelper = new DatBaz(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", "0");
        cv.put("easy_start_text_phone", "+71234567890");
        cv.put("heater_type", "hydronic");
        cv.put("user_phone", "+71234567890");
        cv.put("name", "");
        cv.put("auto_type", "0");
        cv.put("status", "setupUserPhone");
        db.update("personal_settings", cv, "_ID = ?", new String[]{"1"});
        db.close();
    }

    public static void setFont(Context c, View view) {
        setFont(c, view, "ToyotaText_Rg");
    }

    /**
     * Builds the asset path as fonts/<name>.ttf, so name "Bold" gives fonts/Bold.ttf. If loading
     * or applying throws, the exception is printed and the view keeps its typeface. Button and
     * EditText are tested before TextView, but all three call setTypeface. A NumberPicker is not a
     * TextView, so its inner field is reached through setNumberPickerFont.
     */
    public static void setFont(Context c, View view, String name) {
        try {
            String font = "fonts/" + name + ".ttf";
            Typeface newTypeface = Typeface.createFromAsset(c.getAssets(), font);
            if (view instanceof Button) {
                Button button = (Button) view;
                button.setTypeface(newTypeface);
            } else if (view instanceof EditText) {
                EditText edit = (EditText) view;
                edit.setTypeface(newTypeface);
            } else if (view instanceof TextView) {
                TextView txtView = (TextView) view;
                txtView.setTypeface(newTypeface);
            } else if(view instanceof NumberPicker) {
                NumberPicker pick = (NumberPicker) view;
                setNumberPickerFont(c, pick, newTypeface);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursively applies the default font. Number pickers and text views go to setFont, and any
     * other ViewGroup has each child visited. NumberPicker is tested first because it is itself a
     * ViewGroup; otherwise it would fall into the child-walking branch.
     */
    public static void overrideFonts(Context c, View view) {
        try {
            if(view instanceof NumberPicker) {
                setFont(c, view);
            } else if (view instanceof EditText) {
                setFont(c, view);
            } else if (view instanceof Button) {
                setFont(c, view);
            } else if (view instanceof TextView) {
                setFont(c, view);
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    overrideFonts(c, viewGroup.getChildAt(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the typeface on the first EditText child, the picker's input field, and redraws.
     * Returns true at that point, or false when there is no EditText child or every attempt threw.
     */
    public static boolean setNumberPickerFont(Context c, NumberPicker numberPicker, Typeface font) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    ((EditText) child).setTypeface(font);
                    numberPicker.invalidate();
                    return true;
                } catch (Exception ce) {
                    ce.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Maps a string resource name to its R.string id: a field named app_name yields the int value
     * of R.string.app_name. An unknown name yields 0, which no generated resource id uses.
     */
    public static int getResourceString(String name) {
        return getId(name, R.string.class);
    }

    /**
     * Reads the static int field named resourceName from class c; because the field is static, the
     * object passed to getInt is ignored. Any failure, such as NoSuchFieldException, is printed
     * and turned into 0.
     */
    public static int getId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
