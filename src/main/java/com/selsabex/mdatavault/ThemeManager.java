/*
 * Recolours a caller-supplied list of views according to the THEME integer in the default
 * SharedPreferences. applyTheme reads that value on every call, using 9 when none is stored, and
 * for each control hands one set of four resources to setThemeColors. That method picks a styling
 * by the control's runtime class: layouts get a background drawable, editable fields and buttons a
 * rounded fill colour, and other text views a text colour. A stored value outside 1 to 9 matches
 * no case and leaves every control unchanged.
 */
package com.selsabex.mdatavault;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class ThemeManager {

    Context context;
    private SharedPreferences prefs;
    /**
     * Matches Themes.DEFAULT in SettingsFragment.
     */
    private static final int DEFAULT_THEME = 9;

    public ThemeManager(Context context) {
        this.context = context;
    }
    public void applyTheme(ArrayList<Object> controls) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int theme = prefs.getInt("THEME", DEFAULT_THEME);

        for(Object control : controls) {
            // Arguments are layout drawable, EditText fill, Button fill and text colour. Theme 1
            // reuses the grey layout drawable, and every theme uses black text.
            switch (theme) {
                case 1:
                    setThemeColors(control, R.drawable.plaingreybg, R.color.lightgrey, R.color.black, R.color.black);
                    break;
                case 2:
                    setThemeColors(control, R.drawable.plainbluebg, R.color.lightblue, R.color.blue, R.color.black);
                    break;
                case 3:
                    setThemeColors(control, R.drawable.plainredbg, R.color.lightred, R.color.red, R.color.black);
                    break;
                case 4:
                    setThemeColors(control, R.drawable.plaingreenbg, R.color.lightgreen, R.color.green, R.color.black);
                    break;
                case 5:
                    setThemeColors(control, R.drawable.plaincyanbg, R.color.lightcyan, R.color.cyan, R.color.black);
                    break;
                case 6:
                    setThemeColors(control, R.drawable.plaingreybg, R.color.lightgrey, R.color.grey, R.color.black);
                    break;
                case 7:
                    setThemeColors(control, R.drawable.plainpinkbg, R.color.lightpink, R.color.pink, R.color.black);
                    break;
                case 8:
                    setThemeColors(control, R.drawable.plainsaffronbg, R.color.lightsaffron, R.color.saffron, R.color.black);
                    break;
                case 9:
                    // Layout drawable 0 makes setBackgroundResource clear the layout's background.
                    setThemeColors(control, 0, R.color.lightgrey, R.color.grey, R.color.black);
                    break;
            }
        }
    }
    @SuppressLint("NewApi")
    private void setThemeColors(Object control, int layoutBg, int foreground, int background, int textColor) {
        GradientDrawable shape = new GradientDrawable();
        // The radius is in pixels, so the visible corner size varies with screen density.
        shape.setCornerRadius(12);

        if (control instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) control;
            layout.setBackgroundResource(layoutBg);
        } else if (control instanceof RelativeLayout) {
            RelativeLayout layout = (RelativeLayout) control;
            layout.setBackgroundResource(layoutBg);
        } else if (control instanceof ScrollView) {
            ScrollView layout = (ScrollView)control;
            layout.setBackgroundResource(layoutBg);
        } else if (control instanceof EditText) {
            EditText element = (EditText) control;
            // A new shape is built on every call, so no two controls share one drawable instance.
            shape.setColor(context.getResources().getColor(foreground));
            element.setBackground(shape);
        } else if (control instanceof Button) {
            Button element = (Button) control;
            shape.setColor(context.getResources().getColor(background));
            element.setBackground(shape);
        } else if (control instanceof TextView) {
            TextView element = (TextView) control;
            element.setTextColor(context.getResources().getColor(textColor));
        }
    }
}
