/*
 * A mutable model of one row. The path identifies the row and the title labels it, while the
 * checked, opened and playing flags are UI state that the list sets and the row holder reads when
 * binding.
 */
package com.android.soundrecorder.filelist.listitem;

/**
 * A row of the file list. Two items are equal when they stand for the same file.
 */
public class BaseListItem {
    private String path;
    private String title;
    private boolean checked, opened, playing;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * Delegates to equals, so a subclass that overrides equals, as MediaItem does, changes this as
     * well.
     */
    public boolean isSameItem(BaseListItem item) {
        return equals(item);
    }

    /** Bitmask of the operations on this item: 1 delete, 2 share, 4 edit. */
    public int getSupportedOperation() {
        // All three bits together make 7, so a base item allows delete, share and edit.
        return 1 | 2 | 4;
    }

    @Override
    public boolean equals(Object o) {
        // An item with a null path equals nothing, itself included, while hashCode gives such an
        // item 0.
        return o instanceof BaseListItem && path != null && path.equals(((BaseListItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
