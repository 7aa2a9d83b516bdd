/*
 * Base holder for a file list row. A subclass fills the row in bind and reads the selection flag
 * and the action listener that its owner sets on the holder, and it uses them to decide what a tap
 * or a long press does.
 */
package com.android.soundrecorder.filelist.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.soundrecorder.filelist.listitem.BaseListItem;

public abstract class FileListItemHolder extends RecyclerView.ViewHolder {
    protected boolean selectionMode;
    protected ItemActionListener actionListener;

    /**
     * These are the callbacks a row reports to: RecordingItemHolder calls onCheckChanged on a tap
     * in selection mode and onLongClick on a long press.
     */
    public interface ItemActionListener {
        void onPlay(BaseListItem item);

        void onCheckChanged(BaseListItem item, boolean isChecked);

        void onLongClick(BaseListItem item);
    }

    public FileListItemHolder(View itemView) {
        super(itemView);
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setActionListener(ItemActionListener listener) {
        this.actionListener = listener;
    }

    public abstract void bind(BaseListItem item, int position);
}
