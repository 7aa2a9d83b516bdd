/*
 * Extends Button so that a click opens a PopupMenu inflated from a menu resource. The popupMenu
 * field is set only by loadPopupMenu, so until that is called a click shows nothing and
 * findPopupMenuItem returns null.
 */
package com.android.soundrecorder.actionmode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

/**
 * Button with the ability to show a popup menu
 */
public class ButtonWithPopupMenu extends Button {

    private PopupMenu popupMenu;

    public ButtonWithPopupMenu(Context context) {
        this(context, null);
    }

    public ButtonWithPopupMenu(Context context, AttributeSet attrs) {
        // Uses actionDropDownStyle as the default style attribute, so a button inflated from XML
        // is styled like a drop-down.
        this(context, attrs, android.R.attr.actionDropDownStyle);
    }

    public ButtonWithPopupMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuItem findPopupMenuItem(int itemId) {

        MenuItem popupMenuItem = null;
        if (popupMenu != null) {
            popupMenuItem = popupMenu.getMenu().findItem(itemId);
        }
        return popupMenuItem;
    }

    public void loadPopupMenu(int menuId, PopupMenu.OnMenuItemClickListener itemClickListener) {
        // Each call replaces the earlier menu and click listener. The popup is anchored to this
        // button.
        popupMenu = new PopupMenu(getContext(), this);
        popupMenu.getMenuInflater().inflate(menuId, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(itemClickListener);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu();
            }
        });
    }

    private void showPopupMenu() {
        if (popupMenu != null) {
            popupMenu.show();
        }
    }
}
