/*
 * Static helpers shared by the recorder's screens: dp and screen-size conversions, splitting a
 * stored mark record into sorted mark times, formatting seconds as hours, minutes and seconds,
 * reflective lookup and calls, a cached typeface, and a process-wide talking flag. The reflection
 * helpers print the exceptions they catch and return null, so callers chain findConstructor or
 * findMethod into newInstanceSafely or invokeSafely and check for null at the end.
 * isInPrivacySpace works with getProcessUid: it reads rows from a content provider and compares
 * each row's instance id with a user id derived from this process's uid. State kept across calls
 * lives in static fields (the typeface cache and the flags), so every caller in the process sees
 * the same values.
 */
package com.android.soundrecorder.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.soundrecorder.bean.MarkBean;
import com.android.soundrecorder.bean.MarkTimeBean;
import com.dalrira.android.soundrecorder.R;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecorderUtils {
    public static String saveAlertKey = "key_save_alertm";
    public static String recordPrefsName = "shareprefence_record";
    public static String stateChangeAction = "com.android.qiku.soundrecorder.stateChange";
    public static String recordErrorAction = "com.android.qiku.soundrecorder.recorderror";
    public static String recordInfoAction = "com.android.qiku.soundrecorder.recordinfo";
    public static String recordSaveAction = "com.android.qiku.soundrecorder.recordsave";

    /**
     * Reads the height in pixels from the default display's metrics, filling a fresh
     * DisplayMetrics on each call.
     */
    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics info = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(info);
        return info.heightPixels;
    }

    /**
     * Converts dp to pixels with the current display density and adds 0.5 before truncating, so
     * positive results round to the nearest pixel; for example, 1.5dp at density 2.75 gives 4.125
     * + 0.5, which truncates to 4.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Rebuilds markTimes from the first entry of markBeans and returns that entry; the bean
     * argument is overwritten, not read, and markBeans must hold at least one element. Both stored
     * strings are pipe-separated and read in parallel, so index i of the time list pairs with
     * index i of the formatted list.
     */
    public static MarkBean parseMarkTimes(MarkBean bean, ArrayList<MarkBean> markBeans, ArrayList<MarkTimeBean> markTimes) {
        bean = markBeans.get(0);
        String timeListStr = bean.getMarkTimeList();
        String timeListFormatStr = bean.getMarkTimeStrList();
        // split takes a regex, so the pipe is escaped; unescaped, it would split between every
        // character.
        String[] timeList = timeListStr.split("\\|");
        String[] timeListFormat = timeListFormatStr.split("\\|");
        // Clearing first rebuilds the list in place, so a caller holding the same list sees only
        // the new marks.
        markTimes.clear();
        for (int i = 0; i < timeList.length; i++) {
            MarkTimeBean dataBean = new MarkTimeBean();
            // Positions where either side is an empty string, as a leading or doubled pipe
            // produces, are skipped; a non-numeric time makes parseLong throw
            // NumberFormatException out of the method.
            if (!timeList[i].equals("") && !timeListFormat[i].equals("")) {
                dataBean.setTime(Long.parseLong(timeList[i]));
                dataBean.setTimeStr(timeListFormat[i]);
                markTimes.add(dataBean);
            }
        }
        Collections.sort(markTimes, new Comparator<MarkTimeBean>() {
            @Override
            public int compare(MarkTimeBean markTimeBean, MarkTimeBean t1) {
                // Returns only the sign of the long difference, so large gaps are not cut short by
                // a cast to int; marks end up in ascending time order.
                long time = markTimeBean.getTime() - t1.getTime();
                return time > 0L ? 1 : (time == 0 ? 0 : -1);
            }
        });
        return bean;
    }

    /**
     * Creates an instance with the given arguments; a null constructor, or any exception thrown
     * while constructing, is printed and yields null, so callers must check for null.
     */
    public static Object newInstanceSafely(Constructor<?> mConstructor, Object... mArgs) {
        Object result = null;
        if (null != mConstructor) {
            try {
                result = mConstructor.newInstance(mArgs);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Calls the method on mThat and returns its result; a null method or null target skips the
     * call, and caught exceptions are printed, so null can mean failure, a null target, or a
     * method that returned null or void.
     */
    public static Object invokeSafely(Method mMethod, Object mThat, Object...mArgs){
        Object result = null;
        if (null != mMethod && null != mThat){
            try {
                result = mMethod.invoke(mThat,mArgs);
            }catch (IllegalArgumentException e){
                e.printStackTrace();
            }catch (IllegalAccessException e){
                e.printStackTrace();
            }catch (InvocationTargetException e){
                e.printStackTrace();
            }catch (SecurityException e){
                e.printStackTrace();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * time is in seconds, and minutes is what remains after whole hours: 3725 gives hours 1,
     * minutes 62 - 60 = 2, seconds 5, passed in that order to the timer_format_hour string.
     */
    public static String formatTime(Context context,long time){
        long hours = time / 3600L;
        long minutes = time / 60L - hours * 60L;
        long seconds = time % 60;
        return String.format(context.getResources().getString(R.string.timer_format_hour), new Object[]{Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds)});
    }

    public static boolean hasCallRecords = false;
    private static boolean talking = false;

    /**
     * Loads the class by name, which also initializes it (hence the ExceptionInInitializerError
     * catch), then looks up a public constructor with exactly these parameter types; any caught
     * failure gives null.
     */
    public static Constructor<?> findConstructor(String className,Class<?>...parameterTypes){
        Constructor<?> result = null;
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
            if (null != clazz) {
                result = clazz.getConstructor(parameterTypes);
            }
        }catch (ClassNotFoundException e) {
            e.printStackTrace();
        }catch (NoSuchMethodException e){
            e.printStackTrace();
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }catch (SecurityException e){
            e.printStackTrace();
        }catch (ExceptionInInitializerError e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Like findConstructor, but for a public method, inherited ones included, matched by name and
     * parameter types; a missing class or method gives null.
     */
    public static Method findMethod(String className,String methodName,Class<?> ...parameterTypes){
        Class<?> clazz = null;
        Method method = null;
        try {
            clazz = Class.forName(className);
            method = clazz.getMethod(methodName,parameterTypes);
        }catch (ClassNotFoundException e){
            e.printStackTrace();
        }catch (NoSuchMethodException e){
            e.printStackTrace();
        }catch (SecurityException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return method;
    }
    /**
     * Created on first use and then shared by every TextView passed to setCustomTypeface in the
     * process.
     */
    private static Typeface typeface = null;
    public static void setCustomTypeface(Context context, TextView textView) {
        if (null == typeface) {
            typeface = Typeface.create("NotoSansCJKsc-Medium", Typeface.BOLD);
        }
        textView.setTypeface(typeface);
    }

    /**
     * Process-wide flag read back through isTalking; each change is logged with its new value.
     */
    public static void setTalking(boolean value) {
        Log.d("QH_SoundRecorder", "setIsTalking " + value);
        talking = value;
    }

    public static boolean isTalking() {
        return talking;
    }

    /**
     * True when the path exists at the moment of the call, whether as a file or a directory.
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
    /**
     * Returns true when the provider lists this package with an instanceId equal to the current
     * user id. Any exception, including the NumberFormatException raised when getProcessUid
     * returns an empty string, makes the result false.
     */
    public static boolean isInPrivacySpace(Context context){
        Uri uri = Uri.parse("content://com.dalrira.android.privacyspace.provider/privateapp");
        String[] projection = new String[]{"packagename", "instanceId"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()) {
                    String packagename = cursor.getString(0);
                    int instanceId = cursor.getInt(1);
                    // The user id is the process uid divided by 100000
                    int currentId = Integer.parseInt(getProcessUid(context)) / 100000;
                    if (packagename.equals("com.dalrira.android.soundrecorder") && instanceId == currentId) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    /**
     * Finds the running process whose name matches this app's process name and returns its uid as
     * a string, or an empty string when no process matches or the lookup throws.
     */
    private static String getProcessUid(Context context) {
        String uid = "";
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ApplicationInfo app = context.getApplicationInfo();
            List<ActivityManager.RunningAppProcessInfo> runApp = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : runApp) {
                if (process.processName != null && process.processName.equals(app.processName)) {
                    uid = String.valueOf(process.uid);
                    break;
                }
            }
        } catch (Exception e) {
            uid = "";
        }
        return uid;
    }
}
