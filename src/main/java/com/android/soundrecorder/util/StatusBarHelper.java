/*
 * Adjusts the system bar appearance of an activity window, and turns a recording hint in the
 * status bar on or off through a system UI content provider. applyNavBarColor chooses between two
 * styling paths by API level, and the private helpers serve the second path.
 */
package com.android.soundrecorder.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {

    public static void applyNavBarColor(Activity activity, int color) {
        // On API 21 to 25 the given color is applied together with the light status and navigation
        // flags. On all other levels the color argument is ignored and the fixed value 0xfffafafa
        // is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(color);
        } else {
            setNavBarColor(activity, 0xfffafafa);
            setLightNavigationBar(activity, true);
        }
    }

    private static void setLightNavigationBar(Activity activity, boolean navigationBarIsLight){
        View view = activity.getWindow().getDecorView();
        // Starts from the current flags, so only the light-navigation bit changes and the other
        // visibility flags are kept.
        int vis = view.getSystemUiVisibility();
        if (navigationBarIsLight) {
            vis |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            vis &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        view.setSystemUiVisibility(vis);
    }

    /**
     * Shows the hint with the given text or turns it off; any failure, including an unknown
     * provider, is printed and swallowed.
     */
    public static void setStatusBarHint(Context context, boolean show, String hint) {
        try {
            if (show) {
                Bundle bundle = new Bundle();
                bundle.putString("hint_text", hint);
                context.getContentResolver().call(Uri.parse("content://com.dalrira.systemui.statusbar.QikuHintProvider"), "setStatusBarHintOn", "mode_sound_record", bundle);
            } else {
                context.getContentResolver().call(Uri.parse("content://com.dalrira.systemui.statusbar.QikuHintProvider"), "setStatusBarHintOff", "mode_sound_record", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void setNavBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // Clears translucent navigation and enables bar backgrounds, because the window paints the
        // set color only with these flags.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
    }
}
