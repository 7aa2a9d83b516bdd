/*
 * Builds a rename prompt around a text field, optionally with a checkbox, and hands the typed text
 * to a confirm listener when the positive button is pressed. The file constructor records the
 * file's parent path, name and display name, then inflates one of two layouts. create() attaches
 * that layout, stops outside touches from cancelling and asks for the soft keyboard. show() then
 * recolours the negative button and, in modes 2 or 3, caps input at 60 characters and focuses the
 * field, so the mode must be set before show().
 */
package com.android.soundrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.android.soundrecorder.util.FileUtils;
import com.dalrira.android.app.QkAlertDialog;
import com.dalrira.android.app.QkAlertDialog.QkAlertDialogBuilder;
import com.dalrira.android.soundrecorder.R;
import com.dalrira.android.widget.QkCheckBox;

import java.io.File;

public class RenameDialog extends QkAlertDialogBuilder {
	private EditText editText;
	private QkCheckBox checkBox;
	private View contentLayout;
	/**
	 * Defaults to 1; show() changes the field only when this is 2 or 3.
	 */
	private int mode = 1;

	private String parentPath;
	private String fileName;
	private String displayName = "";

	public RenameDialog(Context context, File file, boolean withCheckBox) {
		super(context);
		if (file != null) {
			parentPath = file.getParent();
			fileName = file.getName();
			displayName = FileUtils.getDisplayName(file, true);
		}
		// Keeps displayName non-null whether the file was null or the display-name lookup returned
		// null.
		if (displayName == null) {
			displayName = "";
		}

		// Inflated here so editText and checkBox exist before any setter runs; create() attaches
		// contentLayout later.
		inflateLayout(withCheckBox);
	}

	/**
	 * Only the layout chosen by withCheckBox is expected to hold the checkbox; with the no-checkbox
	 * layout checkBox may be null.
	 */
	private void inflateLayout(boolean withCheckBox) {
		if (withCheckBox) {
			contentLayout = View.inflate(getContext(), R.layout.rename_dialog, null);
		} else {
			contentLayout = View.inflate(getContext(), R.layout.rename_dialog_nocheckbox, null);
		}
		editText = contentLayout.findViewById(R.id.rename_edit_text);
		checkBox = contentLayout.findViewById(R.id.rename_checkbox);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Records no file details, so displayName stays "", and always uses the layout without a
	 * checkbox.
	 */
	public RenameDialog(Context context) {
		super(context);
		inflateLayout(false);
	}

	public interface OnConfirmListener {
		public abstract void onConfirm(DialogInterface dialog, int which, String newFileName);
	}

	/**
	 * A null listener is skipped, and the text is read at click time, not when the listener was
	 * registered.
	 */
	private void notifyConfirm(OnConfirmListener listener, DialogInterface dialog, int which) {
		if (listener != null) {
			listener.onConfirm(dialog, which, editText == null ? null : editText.getText()
					.toString());
		}
	}

	/**
	 * Returns this so builder calls can be chained.
	 */
	public RenameDialog setButton(int textId, final OnConfirmListener listener) {
		setPositiveButton(textId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				notifyConfirm(listener, dialog, which);
			}
		});
		return this;
	}

	public RenameDialog setCheckedListener(CompoundButton.OnCheckedChangeListener listener) {
		// Call only on a dialog built with withCheckBox true, per the note on inflateLayout.
		checkBox.setOnCheckedChangeListener(listener);
		return this;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setInputText(CharSequence text) {
		if (editText != null) {
			editText.setText(text);
			// Puts the caret after the new text, so setting "abc" leaves it at index 3.
			editText.setSelection(editText.getText().length());
		}
	}

	@SuppressLint("NewApi")
	@Override
	public QkAlertDialog show() {
		// The buttons exist only once super.show() has created the dialog.
		QkAlertDialog dialog = super.show();
		Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (btn != null) {
			btn.setTextColor(ContextCompat.getColor(getContext(), R.color.negative_button_color));
		}
		// Modes 2 and 3 cap input at 60 characters and take focus; the default mode 1 leaves the
		// field as it is.
		if (getMode() == 3 || getMode() == 2) {
			if (editText != null) {
				InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(60) };
				editText.setFilters(filters);
				editText.requestFocusFromTouch();
			}
		}
		return dialog;
	}

	/** Ends the field's IME composing text so getInputText returns all that was typed. */
	public void commitInput() {
		if (editText != null) {
			editText.clearComposingText();
		}
	}

	public String getInputText() {
		// Returns "" when there is no field, while notifyConfirm passes null in that case.
		return editText != null ? editText.getText().toString() : "";
	}

	@Override
	public QkAlertDialog create() {
		QkAlertDialog dialog = super.create();

		// Touches outside the dialog do not cancel it.
		dialog.setCanceledOnTouchOutside(false);

		Window win = dialog.getWindow();
		// Asks for the soft keyboard to be visible when the dialog window opens.
		win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.setView(contentLayout);
		return dialog;
	}

}
