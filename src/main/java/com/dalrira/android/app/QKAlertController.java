/*
 * Holds a dialog's content and turns it into views. AlertParams.apply copies the builder's fields
 * into a controller, and install must then run. It inflates the alert layout into the window and
 * fills in the title with its icon, the message in a scroll view, an optional single-choice list,
 * a custom view and up to two buttons, hiding each part left empty. setTitle and setButtonWarnMode
 * can run before or after install: they store the value and apply it once the views exist.
 */
package com.dalrira.android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrira.android.res.R;

/**
 * Builds a QkAlertDialog's content (title, message, single-choice list, custom view, buttons)
 * into the dialog's window.
 */
public class QKAlertController {
    private final Context mContext;
    private final DialogInterface mDialog;
    private final Window mWindow;
    /**
     * The title is start-aligned and vertically centred unless setTitle passes another gravity.
     */
    int titleGravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private CharSequence mTitle, mMessage, mPositiveText, mNegativeText;
    private Drawable mIcon;
    private View mView;
    private int mViewLayout;
    private CharSequence[] mItems;
    /**
     * Stays -1 until apply sets a checked position; install hands it to the list adapter.
     */
    private int mCheckedItem = -1;
    private DialogInterface.OnClickListener mItemListener, mPositiveListener, mNegativeListener;
    /** -1: plain buttons; any mode set shows the positive button in the warn colour. */
    private int mButtonWarnMode = -1;
    private Button mButtonPositive, mButtonNegative;
    private TextView mTitleView;
    private ScrollView mScrollView;
    private View mContent;

    public QKAlertController(Context context, DialogInterface dialog, Window window) {
        mContext = context;
        mDialog = dialog;
        mWindow = window;
    }

    public void install() {
        mWindow.setContentView(R.layout.qkwidget_alert_dialog);
        mContent = mWindow.findViewById(R.id.qkwidget_parent_panel);
        mTitleView = mWindow.findViewById(R.id.qkwidget_alert_title);
        // The icon sits on the title's start side; a null icon leaves the title bare.
        mTitleView.setCompoundDrawablesRelativeWithIntrinsicBounds(mIcon, null, null, null);
        // Reapplies the title stored before install, now that the view exists.
        setTitle(mTitle, titleGravity);
        mScrollView = mWindow.findViewById(R.id.qkwidget_scroll_view);
        mScrollView.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);
        ((TextView) mWindow.findViewById(R.id.qkwidget_message)).setText(mMessage);

        ListView list = mWindow.findViewById(R.id.qkwidget_select_list);
        if (mItems != null) {
            final QkArrayAdapter<CharSequence> adapter = new QkArrayAdapter<>(mContext,
                    R.layout.qkwidget_select_dialog_singlechoice, R.id.qkwidget_text1, mItems, mCheckedItem);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row becomes the checked one and the list redraws before the
                    // listener is told; a row tap does not dismiss the dialog.
                    adapter.mSelectedPosition = position;
                    adapter.notifyDataSetChanged();
                    if (mItemListener != null) {
                        mItemListener.onClick(mDialog, position);
                    }
                }
            });
        } else {
            list.setVisibility(View.GONE);
        }

        FrameLayout custom = mWindow.findViewById(R.id.qkwidget_custom);
        // A view given directly wins over a layout id. A layout is inflated against the frame for
        // its layout params, not attached, and then added.
        View view = mView != null ? mView
                : mViewLayout != 0 ? LayoutInflater.from(mContext).inflate(mViewLayout, custom, false) : null;
        if (view != null) {
            custom.addView(view);
        } else {
            custom.setVisibility(View.GONE);
        }

        mButtonPositive = setupButton(R.id.qkwidget_button_positive, mPositiveText, mPositiveListener,
                DialogInterface.BUTTON_POSITIVE);
        mButtonNegative = setupButton(R.id.qkwidget_button_negative, mNegativeText, mNegativeListener,
                DialogInterface.BUTTON_NEGATIVE);
        // Applies a warn mode stored before install, now that the positive button exists.
        setButtonWarnMode(mButtonWarnMode);
        // With no text on either button, the whole button panel is hidden, not just the two
        // buttons.
        if (TextUtils.isEmpty(mPositiveText) && TextUtils.isEmpty(mNegativeText)) {
            mWindow.findViewById(R.id.qkwidget_button_panel).setVisibility(View.GONE);
        }
    }

    private Button setupButton(int id, CharSequence text, final DialogInterface.OnClickListener listener,
                               final int which) {
        Button button = mWindow.findViewById(id);
        button.setText(text);
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs first, and the dialog is then dismissed whether or not a
                // listener was given.
                if (listener != null) {
                    listener.onClick(mDialog, which);
                }
                mDialog.dismiss();
            }
        });
        return button;
    }

    /**
     * Returns null before install, and for any id other than positive and negative.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return mButtonPositive;
            case DialogInterface.BUTTON_NEGATIVE:
                return mButtonNegative;
            default:
                return null;
        }
    }

    public void setView(View view) {
        mView = view;
        // Clears the layout id so that only this view is used.
        mViewLayout = 0;
    }

    public void setButtonWarnMode(int mode) {
        mButtonWarnMode = mode;
        // Before install only the mode is stored; install calls this method again to colour the
        // button.
        if (mButtonPositive != null && mode >= 0) {
            mButtonPositive.setTextColor(mContext.getColor(R.color.qkwidget_warn_color));
        }
    }

    public void setTitle(CharSequence title, int gravity) {
        mTitle = title;
        titleGravity = gravity;
        // Before install only the values are kept, for install to apply later.
        if (mTitleView != null) {
            mTitleView.setText(title);
            mTitleView.setGravity(gravity);
            // An empty title hides the title view.
            mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    /** Lets the message scroll with the arrow keys, as the framework's alert does. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go to the scroll view only while a message is shown; false leaves the event to the
        // dialog.
        return mScrollView != null && mScrollView.getVisibility() == View.VISIBLE
                && mScrollView.executeKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mScrollView != null && mScrollView.getVisibility() == View.VISIBLE
                && mScrollView.executeKeyEvent(event);
    }

    public void animateContentIn(boolean animate) {
        // The content is made visible first; with animate it then fades in from transparent over
        // 150 ms.
        mContent.setVisibility(View.VISIBLE);
        if (animate) {
            mContent.setAlpha(0f);
            mContent.animate().alpha(1f).setDuration(150);
        }
    }

    /**
     * Holds the builder's collected settings; apply copies the content fields into a controller
     * before install.
     */
    public static class AlertParams {
        public Context context;
        public boolean cancelable = true;
        public DialogInterface.OnCancelListener cancelListener;
        public DialogInterface.OnDismissListener dismissListener;
        public DialogInterface.OnKeyListener keyListener;
        public Drawable icon;
        public CharSequence title, message, positiveButtonText, negativeButtonText;
        public DialogInterface.OnClickListener positiveButtonListener, negativeButtonListener;
        public View view;
        public int viewLayout;
        public boolean viewSpacingSpecified;
        public CharSequence[] items;
        public DialogInterface.OnClickListener itemClickListener;
        public int checkedItem = -1;
        public boolean isSingleChoice;

        public AlertParams(Context context) {
            this.context = context;
        }

        public void apply(QKAlertController c) {
            c.mIcon = icon;
            c.mTitle = title;
            c.mMessage = message;
            c.mPositiveText = positiveButtonText;
            c.mPositiveListener = positiveButtonListener;
            c.mNegativeText = negativeButtonText;
            c.mNegativeListener = negativeButtonListener;
            c.mView = view;
            c.mViewLayout = viewLayout;
            // List fields are copied only for a single-choice dialog; otherwise mItems stays null
            // and install hides the list.
            if (isSingleChoice) {
                c.mItems = items;
                c.mCheckedItem = checkedItem;
                c.mItemListener = itemClickListener;
            }
        }
    }
}
