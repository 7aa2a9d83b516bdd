/*
 * Implements a preference that shows a single-choice list in a dialog built with
 * QkAlertDialogBuilder and stores the chosen entry value as a persisted string. Tapping the
 * preference calls showDialog, which builds the dialog, hooks it to the preference manager's
 * hidden activity-destroy callback through reflection and a dynamic proxy, and shows it. Picking a
 * list item records its index and, after a short delay, marks the positive button and dismisses
 * the dialog; onDismiss then unregisters the callback, and onDialogClosed commits the value if the
 * change listener agrees. Styleable arrays and hidden methods are looked up once by reflection in
 * static initializers, and an open dialog is carried across state saving by SavedState.
 */
package com.dalrira.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalrira.android.app.QkAlertDialog.QkAlertDialogBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class WarnedListPreference extends Preference
        implements DialogInterface.OnClickListener,DialogInterface.OnDismissListener{
    private static final String TAG = "QkDialogPreference";
    
    private QkAlertDialogBuilder mBuilder;
    private int mDialogLayoutResId;

    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    private String mValue;
    /**
     * Holds the summary as a format pattern; getSummary substitutes the current entry into it.
     */
    private String mSummary;
    /**
     * False until setValue first runs, so the first call persists even when the value equals the
     * current one.
     */
    private boolean mValueSet;
    
    private Drawable mDialogIcon;

    private CharSequence mDialogTitle;
    private CharSequence mDialogMessage;

    private Dialog mDialog;
    /**
     * Button reported by the last dialog click; showDialog resets it to BUTTON_NEGATIVE and
     * onDismiss reads it.
     */
    private int mWhichButtonClicked;
    /**
     * Index of the checked list row, or -1 when the current value matches no entry value;
     * onDialogClosed commits the value at this index.
     */
    private int mClickedDialogEntryIndex;

    /**
     * Both arrays stay null if the reflective lookup below fails or finds no field with that name.
     */
    private static int[] DialogPreferenceStyles;
    private static int[] ListPreferenceStyles;
    static {
        try {
            Class<?> clz = Class.forName("com.android.internal.R$styleable");
            Field[] fields = clz.getFields();
            int cnt = 0 ;
            for(Field field : fields){
                // The loop stops once both named fields have been found.
                if(cnt >= 2){
                    break;
                }
                if(field.getName().equals("ListPreference")){
                    ListPreferenceStyles = (int[])field.get(null);
                    cnt++;
                }else if(field.getName().equals("DialogPreference")){
                    DialogPreferenceStyles = (int[])field.get(null);
                    cnt++;
                }
            }
        } catch (Throwable e) {
            
        }

    }
    
    /**
     * True between onSaveInstanceState and the next onDialogClosed; while set,
     * onConfigurationChanged does not rebind the list.
     */
    private boolean hasSaveState;

    /**
     * Created in the constructor, so the delayed list-click runnables run on the thread that built
     * this preference.
     */
    private Handler mHandler;

    public WarnedListPreference(Context context){
        this(context, null);
    }

    public WarnedListPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WarnedListPreference(Context context, AttributeSet attrs, 
            int defStyleAttr){
        this(context, attrs, defStyleAttr ,0);
    }
    
    public WarnedListPreference(Context context, AttributeSet attrs, 
            int defStyleAttr ,int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);

        // The code reads index 0 of the list styleable as entries and index 1 as entry values, and
        // index 0 of the dialog styleable as the title, so these indices must match the order of
        // those arrays.
        TypedArray a = context.obtainStyledAttributes(
                attrs, ListPreferenceStyles, defStyleAttr, defStyleRes);
        mEntries = a.getTextArray(0);
        mEntryValues = a.getTextArray(1);
        a.recycle();
        
        a = context.obtainStyledAttributes(attrs, 
                DialogPreferenceStyles, defStyleAttr, defStyleRes);
        mDialogTitle = a.getText(0);
        a.recycle();
        
        // Only the negative text gets a default; the positive text stays null unless set.
        setNegativeButtonText(android.R.string.cancel);
        mHandler = new Handler();
    }

    /**
     * Re-applies the single-choice items to the stored builder with the row of the current value
     * checked, using the same delayed-commit listener as onPrepareDialogBuilder.
     */
    private void bindView() {

        mClickedDialogEntryIndex = getCurrentValueIndex();
        mBuilder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mClickedDialogEntryIndex = which;
                        // The 10 ms delay lets this click callback return before the dialog is
                        // dismissed; the runnable checks that the dialog still exists and is
                        // showing, because it may have closed in the meantime.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (getDialog() != null && getDialog().isShowing()) {
                                    // Recording BUTTON_POSITIVE before dismiss makes onDismiss
                                    // pass true to onDialogClosed, so a row tap commits the value.
                                    WarnedListPreference.this.onClick(getDialog(),
                                            DialogInterface.BUTTON_POSITIVE);
                                    getDialog().dismiss();
                                }
                            }
                        }, 10);
                    }
                });
    }

    private int getCurrentValueIndex() {
        return findIndexOfValue(getValue());
    }

    private CharSequence getDialogMessage() {
        return mDialogMessage;
    }

    /**
     * Returns the named int array field of the internal styleable class, or null when no field
     * matches or any reflective step throws.
     */
    public static final int[] getResourceDeclareStyleableIntArray(String name) {
        try {
            Class<?> r_stytleable = Class.forName("com.android.internal.R$styleable");
            Field[] fields = r_stytleable.getFields();

            for (Field field : fields) {
                if (field.getName().equals(name)) {

                    return (int[]) field.get(null);
                }
            }
        } catch (Throwable t) {
        }
        return null;
    }

    private int getValueIndex() {
        return findIndexOfValue(mValue);
    }

    private void registerOnActivityDestroyListener() {
        try {
             mActivityDestroyListener = createOnActivityDestroyListener(OnActivityDestroyListenerClazz);
             // If the static lookup failed, the method field is null and the resulting exception
             // is caught and printed here, so the dialog still opens without the destroy hook.
             registerOnActivityDestroyListenerMethod.invoke(getPreferenceManager(), mActivityDestroyListener);
        } catch (Exception e) {
             e.printStackTrace();
        }
    }

    private static Method unregisterOnActivityDestroyListenerMethod;
    public static Method registerOnActivityDestroyListenerMethod;
    private static Class<?> OnActivityDestroyListenerClazz;
    // The proxy last registered, so unregister removes that same listener.
    private Object mActivityDestroyListener;

    static {
        try {
            // Finds the hidden nested listener interface by a substring match on its simple name;
            // the first match is used.
            for (Class<?> clazz : PreferenceManager.class.getDeclaredClasses()) {
               if (clazz.getSimpleName().contains("OnActivityDestroyListener")) {
                  OnActivityDestroyListenerClazz = clazz;
                  break;
               }
            }
            registerOnActivityDestroyListenerMethod = PreferenceManager.class
                    .getDeclaredMethod("registerOnActivityDestroyListener", OnActivityDestroyListenerClazz);
            // setAccessible lets the non-public register and unregister methods be invoked from
            // this class; any failure leaves the Method fields null.
            registerOnActivityDestroyListenerMethod.setAccessible(true);
            unregisterOnActivityDestroyListenerMethod = PreferenceManager.class
                    .getDeclaredMethod("unregisterOnActivityDestroyListener", OnActivityDestroyListenerClazz);
            unregisterOnActivityDestroyListenerMethod.setAccessible(true);
         } catch (Throwable t) {
         }
    }

    /**
     * Proxy body for the hidden destroy-listener interface. onActivityDestroy (it takes no
     * arguments) is forwarded, equals compares identity, and every other call returns null.
     */
    private class ActivityDestroyHandler implements InvocationHandler {
        public ActivityDestroyHandler() {
        }

        @Override
        public Object invoke(Object proxy, Method method,
                Object[] args) throws Throwable {
            try {
                // A dynamic proxy passes null args for a method that takes no parameters, which is
                // how onActivityDestroy is told apart here.
                if (args == null) {
                   if (method.getName().equals("onActivityDestroy")) {
                       onActivityDestroy();
                   }
                } else if (method.getName().equals("equals")) {
                   return proxy == args[0];
                }
            } catch (Exception e) {
                 Log.e(TAG, "ProxyTranslucentHandler invoke:" + e);
            }
            return null;
        }
    }   

    /**
     * SOFT_INPUT_STATE_ALWAYS_VISIBLE asks the window to show the soft keyboard when the dialog
     * gets focus.
     */
    private void requestInputMethod(Dialog dialog) {
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void setDialogMessage(int dialogMessageResId) {
        setDialogMessage(getContext().getString(dialogMessageResId));
    }

    /**
     * Builds a proxy for the given interface, loaded by that interface's class loader, whose calls
     * go to a new ActivityDestroyHandler bound to this preference.
     */
    private Object createOnActivityDestroyListener(Class<?> cls) {
         Class<?>[] arrayOfClass = new Class[1];
         arrayOfClass[0] = cls;
         return Proxy.newProxyInstance(cls.getClassLoader(),arrayOfClass,
                 new ActivityDestroyHandler());
    }

    private void unregisterOnActivityDestroyListener() {
        try {
            unregisterOnActivityDestroyListenerMethod.invoke(getPreferenceManager(), mActivityDestroyListener);
         } catch (Exception e) {
            e.printStackTrace();
         }
    }

    /**
     * Calls the base Preference onClick directly, bypassing this class's override, so it does not
     * open the dialog itself.
     */
    public void click() {
        super.onClick();
    }

    /**
     * Scans from the last entry value down, so with duplicates the last match wins: for values
     * {"a","b","a"}, "a" gives 2; a null value or null values array gives -1.
     */
    public int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            for (int i = mEntryValues.length - 1; i >= 0; i--)
                if (mEntryValues[i].equals(value))
                    return i;
        }
        return -1;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public Drawable getDialogIcon() {
        return mDialogIcon;
    }

    public int getDialogLayoutResource() {
        return mDialogLayoutResId;
    }

    public CharSequence getDialogTitle() {
        return mDialogTitle;
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public CharSequence getEntry() {
        int index = getValueIndex();
        // Entries and entry values are matched by index, so the two arrays must be the same length
        // for this lookup to stay in range.
        return index < 0 || mEntries == null ? null : mEntries[index];
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public CharSequence getNegativeButtonText() {
        return mNegativeButtonText;
    }

    public CharSequence getPositiveButtonText() {
        return mPositiveButtonText;
    }

    /**
     * With mSummary "Mode: %s" and entry "Fast", this returns "Mode: Fast"; when no entry matches,
     * the entry is replaced by "" and it returns "Mode: ".
     */
    public CharSequence getSummary() {
        CharSequence entry = getEntry();
        if (mSummary == null)
            return super.getSummary();
        else
            return String.format(mSummary, new Object[]{
                    entry == null ? "" : entry
            });
    }

    public String getValue() {
        return mValue;
    }

    public boolean isDialogShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Subclasses return true to have showDialog request the soft keyboard for the dialog window.
     */
    protected boolean needInputMethod() {
        return false;
    }

    /**
     * Called through the proxy when the activity is destroyed; dismissing triggers onDismiss,
     * which unregisters the listener and closes the dialog with the last recorded button.
     */
    public void onActivityDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    protected void onBindDialogView(View view) {
    }

    protected void onClick() {
        // Skips opening a second dialog while one is already showing.
        if (getDialog() == null || !getDialog().isShowing())
            showDialog(null);
    }

    public void onClick(DialogInterface dialog, int which) {
        // Only records the button; the result is applied when the dialog is dismissed.
        mWhichButtonClicked = which;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if(!hasSaveState && mBuilder != null){
            bindView();
        }
    }

    protected View onCreateDialogView() {
        View view = null;
        if (mDialogLayoutResId != 0) {
            // Uses the builder's context, so mBuilder must already be set, as showDialog does just
            // before calling this.
            LayoutInflater inflater = LayoutInflater.from(mBuilder.getContext());
            view = inflater.inflate(mDialogLayoutResId, null);
        }
        return view;
    }

    protected void onDialogClosed(boolean positiveResult) {
        hasSaveState = false;
        CharSequence entryValues[] = getEntryValues();
        // A value is committed only for a positive close with a checked row and non-null entry
        // values, and only if callChangeListener accepts it.
        if (positiveResult && mClickedDialogEntryIndex >= 0 && entryValues != null) {
            String value = entryValues[mClickedDialogEntryIndex].toString();
            if(callChangeListener(value)){
                setValue(value);
            }
        }
    }

    public void onDismiss(DialogInterface dialog) {
        // Clearing mDialog makes isDialogShowing false and lets onClick open a new dialog.
        unregisterOnActivityDestroyListener();
        mDialog = null;
        // showDialog starts with BUTTON_NEGATIVE, so back or an outside
        // touch counts as negative.
        onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
    }
    
    protected void onPrepareDialogBuilder(QkAlertDialogBuilder builder) {
        // Entries and entry values are both required; the dialog is not built without them.
        if ((getEntries() == null) || (getEntryValues() == null)) 
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        
        mClickedDialogEntryIndex = getCurrentValueIndex();
        builder.setSingleChoiceItems(getEntries(), mClickedDialogEntryIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mClickedDialogEntryIndex = which;
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (getDialog() != null && getDialog().isShowing()) {
                                    WarnedListPreference.this.onClick(getDialog(),
                                            DialogInterface.BUTTON_POSITIVE);
                                    getDialog().dismiss();
                                }
                            }
                        }, 10);
                    }
                });
        
        // The positive button is set again with null text and null listener after showDialog set
        // it, leaving the row tap as the path that commits a choice.
        builder.setPositiveButton(null, null);
    }
    
    protected void onRestoreInstanceState(Parcelable state) {
        // Only this class's own SavedState is unwrapped; any other state goes straight to the
        // superclass.
        if (state != null && state.getClass().equals(SavedState.class)) {
            SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            // Reopens the dialog and feeds it the bundle saved with it.
            if (myState.dialogShowing)
                showDialog(myState.dialogState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }
    
    protected Parcelable onSaveInstanceState() {
        // Marks that state was saved, so a configuration change does not rebind the list into the
        // stored builder.
        hasSaveState = true;
        Parcelable superState = super.onSaveInstanceState();
        // The state is wrapped only while a dialog is showing; otherwise the superclass state is
        // returned as is.
        if (mDialog != null && mDialog.isShowing()) {
            SavedState myState = new SavedState(superState);
            myState.dialogShowing = true;
            myState.dialogState = mDialog.onSaveInstanceState();
            superState = myState;
        }
        return superState;
    }

    public void setDialogIcon(int dialogIconRes) {
        mDialogIcon = getContext().getDrawable(dialogIconRes);
    }

    public void setDialogIcon(Drawable dialogIcon) {
        mDialogIcon = dialogIcon;
    }

    public void setDialogLayoutResource(int dialogLayoutResId) {
        mDialogLayoutResId = dialogLayoutResId;
    }

    public void setDialogMessage(CharSequence dialogMessage) {
        mDialogMessage = dialogMessage;
    }

    public void setDialogTitle(int dialogTitleRes) {
        setDialogTitle(getContext().getString(dialogTitleRes));
    }

    public void setDialogTitle(CharSequence dialogTitle) {
        mDialogTitle = dialogTitle;
    }

    public void setEntries(int entriesResId) {
        setEntries(getContext().getResources().getTextArray(entriesResId));
    }

    public void setEntries(CharSequence entries[]) {
        mEntries = entries;
    }
    
    public void setEntryValues(int entryValuesResId) {
        setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
    }

    public void setEntryValues(CharSequence entryValues[]) {
        mEntryValues = entryValues;
    }

    public void setNegativeButtonText(int negativeButtonTextResId) {
        setNegativeButtonText(getContext().getString(negativeButtonTextResId));
    }

    public void setNegativeButtonText(CharSequence negativeButtonText) {
        mNegativeButtonText = negativeButtonText;
    }

    public void setPositiveButtonText(int positiveButtonTextResId) {
        setPositiveButtonText(getContext().getString(positiveButtonTextResId));
    }

    public void setPositiveButtonText(CharSequence positiveButtonText) {
        mPositiveButtonText = positiveButtonText;
    }

    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        // A null summary clears the pattern; a non-null one is stored as a string to be used as
        // the format pattern in getSummary.
        if (summary == null && mSummary != null)
            mSummary = null;
        else
        if (summary != null && !summary.equals(mSummary))
            mSummary = summary.toString();
    }

    public void setValue(String value) {
        // TextUtils.equals treats two nulls as equal, so setting null over null is not a change.
        boolean changed = !TextUtils.equals(mValue, value);
        if (changed || !mValueSet) {
            mValue = value;
            mValueSet = true;
            // Persists even when unchanged on the first call, but notifies listeners only on a
            // real change.
            persistString(value);
            if (changed)
                notifyChanged();
        }
    }

    public void setValueIndex(int index) {
        // No range check: an index outside the entry values array throws
        // ArrayIndexOutOfBoundsException.
        if (mEntryValues != null)
            setValue(mEntryValues[index].toString());
    }

    protected void showDialog(Bundle state) {
        Context context = getContext();
        // Starting at BUTTON_NEGATIVE means a close by back press or outside touch does not commit
        // a value.
        mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
        QkAlertDialogBuilder localBuilder = new QkAlertDialogBuilder(context)
                .setTitle(mDialogTitle)
                .setIcon(mDialogIcon)
                .setMessage(getDialogMessage())
                .setPositiveButton(mPositiveButtonText, this)
                .setNegativeButton(mNegativeButtonText, this);
        // Stored so onCreateDialogView and bindView can reach the builder after this method
        // returns.
        mBuilder = localBuilder;
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            localBuilder.setView(contentView);
        }
        // Runs after the custom view is set and before create, so list items and button changes
        // reach the built dialog.
        onPrepareDialogBuilder(localBuilder);
        // Registered before the dialog exists so an activity destroy can dismiss it; onDismiss
        // removes the registration.
        registerOnActivityDestroyListener();
        Dialog dialog = localBuilder.create();
        mDialog = dialog;
        // Restoring before show applies the saved dialog state to the new dialog.
        if (state != null)
            dialog.onRestoreInstanceState(state);
        if (needInputMethod())
            requestInputMethod(dialog);
        // Set before show so every close, by button or otherwise, goes through onDismiss.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /**
     * Carries whether the dialog was open and its saved bundle alongside the superclass state.
     */
    private static class SavedState extends BaseSavedState {

        public static final android.os.Parcelable.Creator<SavedState> CREATOR = new android.os.Parcelable.Creator() {

            public SavedState newSavedState(Parcel parcel) {
                return new SavedState(parcel);
            }

            public SavedState[] newSavedStateArray(int i) {
                return new SavedState[i];
            }

            // Both Creator methods delegate to the typed helpers above it.
            public Object createFromParcel(Parcel parcel) {
                return newSavedState(parcel);
            }

            public Object[] newArray(int i) {
                return newSavedStateArray(i);
            }
        };
        Bundle dialogState;
        boolean dialogShowing;

        public SavedState(Parcel source) {
            super(source);
            // Fields are read in the order writeToParcel writes them: the superclass state, then
            // the flag as an int with 1 meaning showing, then the bundle.
            dialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }
    }
}
