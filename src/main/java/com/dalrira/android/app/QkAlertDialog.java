/*
 * Shows an alert dialog whose views are built and driven by a QKAlertController. The nested
 * builder stores every setting in an AlertParams until create() builds a new dialog, applies those
 * settings to the dialog's controller, and then copies the cancel, dismiss and key settings onto
 * the Dialog itself. Once the dialog is running, onCreate installs the controller, key events go
 * to the controller before the Dialog's own handling, and show() starts the controller's content
 * animation after the window is shown. Every style lookup goes through resolveDialogStyle.
 */
package com.dalrira.android.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.dalrira.android.res.R;

public class QkAlertDialog extends Dialog implements DialogInterface {
    /**
     * Created in the constructor with this dialog's window; getButton, setView, setButtonWarnMode
     * and setTitle all delegate to it.
     */
    private QKAlertController mAlert;
    private Context mContext;

    public static class QkAlertDialogBuilder {
        /**
         * Holds every builder setting until create(); no dialog exists before that, so setters
         * only change these params.
         */
        private final QKAlertController.AlertParams P;
        /**
         * The dialog from the most recent create(); each create() replaces it, and dismiss() acts
         * only on this one, so calling dismiss() before create() throws NullPointerException.
         */
        QkAlertDialog alertDialog;

        public Context getContext() {
            return this.P.context;
        }

        public QkAlertDialogBuilder(Context context) {
            // Passes 0 as the theme, which resolveDialogStyle maps to the same library style as
            // any other id.
            this(context, QkAlertDialog.resolveDialogStyle(context, 0));
        }

        public QkAlertDialogBuilder(Context context, int themeResId) {
            // The themed wrapper becomes P.context, so the int setters resolve their text through
            // it and create() builds the dialog with it.
            this.P = new QKAlertController.AlertParams(new ContextThemeWrapper(context, QkAlertDialog.resolveDialogStyle(context, themeResId)));
        }

        public QkAlertDialog create() {
            // A new dialog is built on every call, so settings changed after create() only reach
            // the next create().
            this.alertDialog = new QkAlertDialog(this.P.context, 0,false);
            // Params are applied to the controller before the Dialog flags below are set.
            this.P.apply(this.alertDialog.mAlert);
            this.alertDialog.setCancelable(this.P.cancelable);
            // Touch-outside cancelling is switched on only for a cancelable dialog; otherwise that
            // setting is left as the Dialog has it.
            if (this.P.cancelable) {
                this.alertDialog.setCanceledOnTouchOutside(true);
            }
            this.alertDialog.setOnCancelListener(this.P.cancelListener);
            this.alertDialog.setOnDismissListener(this.P.dismissListener);
            // The key listener is set only when non-null, while the cancel and dismiss listeners
            // above are set even when null.
            if (this.P.keyListener != null) {
                this.alertDialog.setOnKeyListener(this.P.keyListener);
            }
            return this.alertDialog;
        }

        public QkAlertDialog show() {
            QkAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }

        public QkAlertDialogBuilder setIcon(Drawable icon) {
            this.P.icon = icon;
            return this;
        }

        public QkAlertDialogBuilder setTitle(int titleId) {
            this.P.title = this.P.context.getText(titleId);
            return this;
        }

        public QkAlertDialogBuilder setTitle(CharSequence title) {
            this.P.title = title;
            return this;
        }


        public QkAlertDialogBuilder setMessage(CharSequence message) {
            this.P.message = message;
            return this;
        }

        public QkAlertDialogBuilder setCancelable(boolean cancelable) {
            this.P.cancelable = cancelable;
            return this;
        }

        public QkAlertDialogBuilder setOnCancelListener(OnCancelListener onCancelListener) {
            this.P.cancelListener = onCancelListener;
            return this;
        }

        public QkAlertDialogBuilder setOnDismissListener(OnDismissListener onDismissListener) {
            this.P.dismissListener = onDismissListener;
            return this;
        }

        public QkAlertDialogBuilder setPositiveButton(int textId, OnClickListener listener) {
            this.P.positiveButtonText = this.P.context.getText(textId);
            this.P.positiveButtonListener = listener;
            return this;
        }

        public QkAlertDialogBuilder setPositiveButton(CharSequence text, OnClickListener listener) {
            this.P.positiveButtonText = text;
            this.P.positiveButtonListener = listener;
            return this;
        }

        public QkAlertDialogBuilder setNegativeButton(int textId, OnClickListener listener) {
            this.P.negativeButtonText = this.P.context.getText(textId);
            this.P.negativeButtonListener = listener;
            return this;
        }

        public QkAlertDialogBuilder setNegativeButton(CharSequence text, OnClickListener listener) {
            this.P.negativeButtonText = text;
            this.P.negativeButtonListener = listener;
            return this;
        }

        /**
         * Clearing viewLayout and the spacing flag means the given view is used as it is, with no
         * layout resource or custom spacing.
         */
        public QkAlertDialogBuilder setView(View view) {
            this.P.view = view;
            this.P.viewLayout = 0;
            this.P.viewSpacingSpecified = false;
            return this;
        }

        public QkAlertDialogBuilder setMessage(int messageId) {
            this.P.message = this.P.context.getText(messageId);
            return this;
        }

        /**
         * checkedItem is stored as given together with the single-choice flag; the controller
         * decides how the list shows it.
         */
        public QkAlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            this.P.items = items;
            this.P.itemClickListener = listener;
            this.P.checkedItem = checkedItem;
            this.P.isSingleChoice = true;
            return this;
        }

        public void dismiss() {
            this.alertDialog.dismiss();
        }
    }


    QkAlertDialog(Context context, int themeResId,boolean custom) {
        // The style always comes from resolveDialogStyle with 0, which returns the library's fixed
        // dialog style.
        super(context, QkAlertDialog.resolveDialogStyle(context, 0));
        this.mContext = context;
        // getContext() here is the Dialog's themed context, and the window passed is this dialog's
        // own.
        this.mAlert = new QKAlertController(getContext(), this, getWindow());
    }

    static int resolveDialogStyle(Context context, int resid) {
        // Every call returns the same library dialog style, whatever the context or id.
        return R.style.qkwidget_Custom_DialogStyle;
    }

    public Button getButton(int whichButton) {
        return this.mAlert.getButton(whichButton);
    }

    public void setView(View view) {
        this.mAlert.setView(view);
    }

    public void setButtonWarnMode(int mode) {
        this.mAlert.setButtonWarnMode(mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is installed after super.onCreate, so it sets up the content only when
        // the dialog is being created for display.
        this.mAlert.install();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller gets the key first; if it consumes the event, the Dialog's default
        // handling, such as cancelling on Back, does not run.
        if (this.mAlert.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.mAlert.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void setTitle(CharSequence title) {
        // The title is set through the controller with its current titleGravity, so the gravity
        // stays as it was.
        this.mAlert.setTitle(title, this.mAlert.titleGravity);
    }

    @Override
    public void show() {
        super.show();
        // The content animation starts only after super.show(), when the window is on screen.
        this.mAlert.animateContentIn(false);
    }
}
