/*
 * Backs a RecyclerView of recordings: it keeps its own list of items and binds each row to a
 * RecordingItemHolder. setItems replaces the list, drops checked entries that are gone, reports
 * whether the list is empty, re-points the player and refreshes. A long press on a row starts
 * selection mode. Checked state lives in two places: the checkedItems list, whose size is the
 * count reported, and each item's own checked flag, which getCheckedItems reads. Outside listeners
 * receive selection, play and empty-state events, and selection reports are held back while
 * FileListFragment.isDeleting is true.
 */
package com.android.soundrecorder.filelist;

import android.content.ContentResolver;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.soundrecorder.filelist.holder.FileListItemHolder;
import com.android.soundrecorder.filelist.holder.RecordingItemHolder;
import com.android.soundrecorder.filelist.listitem.BaseListItem;
import com.android.soundrecorder.filelist.listitem.MediaItem;
import com.android.soundrecorder.util.AudioHelper;
import com.android.soundrecorder.util.FileUtils;
import com.dalrira.android.soundrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class FileListRecyclerAdapter extends RecyclerView.Adapter {
    private final String logTag = "FileListRecyclerAdapter";
    /**
     * -1 means no row has played yet. The play-status callback reads it to refresh the row that
     * played before, then stores its own position.
     */
    private int lastPlayedPosition = -1;
    /**
     * -1 means no row is opened. isSameMediaList only compares lists when this is a valid index,
     * so with -1 every setItems call refreshes.
     */
    private int openedPosition = -1;
    private Context context;
    private AudioHelper audioHelper;

    /**
     * setItems copies elements into this list rather than keeping the caller's list, so later
     * changes to that list do not reach the adapter.
     */
    private List<BaseListItem> items = new ArrayList<>();
    /**
     * Holds each checked item at most once. onBindViewHolder uses it to restore a row's checked
     * flag, and its size is the count sent to selectionChangeListener.
     */
    private List<BaseListItem> checkedItems = new ArrayList<>();
    private boolean selectionMode = false;
    private ContentResolver contentResolver;
    private String[] voiceRecord;

    public interface OnSelectionChangeListener {
        void onSelectionChanged(int selectedCount, int totalCount, List<BaseListItem> checkedItems);

        void onSelectionEnd();

        void onSelectionReset();
    }

    public interface OnSelectionStartListener {
        void onSelectionStarted(int position);
    }

    public interface OnPlayerListener {
        void releasePlayer();

        void showItem(MediaItem item);

        MediaItem getPlayingItem();
    }

    public interface OnItemPlayListener {
        void onPlay(MediaItem item);
    }

    public interface OnEmptyStateListener {
        void onEmpty();

        void onNotEmpty();
    }

    private OnSelectionChangeListener selectionChangeListener;
    private OnSelectionStartListener selectionStartListener;
    private OnPlayerListener playerListener;
    private OnItemPlayListener itemPlayListener;
    private OnEmptyStateListener emptyStateListener;

    public FileListRecyclerAdapter(Context context, String[] recordRoots, String[] voiceRecord) {
        this.context = context;
        contentResolver = context.getContentResolver();
        this.voiceRecord = voiceRecord;
    }

    /**
     * Keeps checkedItems in step with the item's flag: an item is added only if absent and removed
     * only if present. Every call also closes and stops every row, so checking any row collapses
     * an opened one. Select-all suppresses the per-row report so toggleSelectAll can send a single
     * one after its loop.
     */
    private void setItemChecked(int position, boolean checked, boolean fromSelectAll) {
        BaseListItem item = items.get(position);
        item.setChecked(checked);
        if (checked) {
            if (!checkedItems.contains(item)) {
                checkedItems.add(item);
            }
        } else if (checkedItems.contains(item)) {
            checkedItems.remove(item);
        }
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setOpened(false);
            items.get(i).setPlaying(false);
        }

        // Reports only in selection mode, which is why clearSelection turns the mode off before
        // unchecking rows.
        if (selectionMode && !fromSelectAll && !FileListFragment.isDeleting) {
            notifySelectionChanged();
        }

    }

    /**
     * Only acts on the first long press. It releases the player and resets the selection UI
     * before checking the pressed row. selectionStartListener must be set by then, because it is
     * called without a null check.
     */
    private void startSelection(int position) {
        if (!selectionMode) {
            if (playerListener != null) {
                playerListener.releasePlayer();
            }
            if (selectionChangeListener != null) {
                selectionChangeListener.onSelectionReset();
            }
            this.selectionMode = true;
            setItemChecked(position, true, false);
            notifyDataSetChanged();
            selectionStartListener.onSelectionStarted(position);
        }
    }


    /**
     * Returns true only once a row was opened and both lists hold the same non-zero number of the
     * same items (same rows and paths, in the same order), the opened one with the same duration
     * in each. A true result makes setItems skip the refresh entirely, so reloading an unchanged
     * list leaves the opened row as it is.
     */
    private boolean isSameMediaList(List<BaseListItem> items) {
        boolean result = false;
        if (items != null && this.items != null && items.size() == this.items.size()) {
            if (items.size() > 0 && this.items.size() > 0) {
                if (openedPosition >= 0 && openedPosition < items.size()) {
                    MediaItem item = (MediaItem) items.get(openedPosition);
                    MediaItem thisItem = (MediaItem) this.items.get(openedPosition);
                    result = item.getDuration() == thisItem.getDuration();
                    for (int i = 0; result && i < items.size(); i++) {
                        result = items.get(i).equals(this.items.get(i))
                                && items.get(i).getPath().equals(this.items.get(i).getPath());
                    }
                }
            }
        }
        return result;
    }

    /**
     * The callback captures the bound position. A status change refreshes that row, and also the
     * last played row when it is a different one. Example: row 2 was playing and row 5 starts, so
     * rows 2 and 5 are refreshed and lastPlayedPosition becomes 5.
     */
    private void setupPlayListener(int position) {
        BaseListItem item = items.get(position);
        // Only MediaItem rows can play; any other item gets no listener.
        if (item == null || !(item instanceof MediaItem)) {
            return;
        }

        ((MediaItem) item).setItemPlayStatusListener(new MediaItem.PlayStatusListener() {
            @Override
            public void onStatusChanged(MediaItem.PlayStatus status) {
                if (status == MediaItem.PlayStatus.PLAYING) {
                    item.setPlaying(true);
                } else {
                    item.setPlaying(false);
                }

                // The range check skips a stored index that the list, after shrinking, no longer
                // has.
                if (lastPlayedPosition != position && lastPlayedPosition >= 0
                        && lastPlayedPosition < items.size()) {
                    notifyItemChanged(lastPlayedPosition);
                }

                notifyItemChanged(position);

                lastPlayedPosition = position;
            }
        });
    }

    private int getCheckedCount() {
        return checkedItems.size();
    }

    /**
     * Releases the player when its recording is gone from disk, otherwise points it at this
     * list's copy of the item. indexOf matches by equals, not by reference.
     */
    private void refreshPlayerState() {
        if (playerListener != null) {
            MediaItem currentItem = playerListener.getPlayingItem();
            if (currentItem == null || !FileUtils.exists(currentItem.getPath())) {
                playerListener.releasePlayer();
            } else {
                int index = items.indexOf(currentItem);
                if (index >= 0) {
                    BaseListItem item = items.get(index);
                    if (item instanceof MediaItem) {
                        playerListener.showItem((MediaItem) item);
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a listener. The count comes from checkedItems, while the list passed
     * comes from the items' flags through getCheckedItems.
     */
    private void notifySelectionChanged() {
        if (selectionChangeListener == null) {
            return;
        }

        int checkedCount = getCheckedCount();

        selectionChangeListener.onSelectionChanged(checkedCount, getSelectableCount(),
                getCheckedItems());
    }

    /**
     * This is the total sent alongside the checked count, and toggleSelectAll compares against it.
     */
    public int getSelectableCount() {
        int count = 0;
        for (BaseListItem item : items) {
            if (item.isSelectable()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Records the opened row for isSameMediaList, then closes and stops every row and opens the
     * given one. Whenever the list is non-empty, position must be a valid index.
     */
    public void setOpenedPosition(int position) {
        this.openedPosition = position;
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setOpened(false);
                items.get(i).setPlaying(false);
            }
            items.get(position).setOpened(true);
        }
    }

    public void setSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    public void setSelectionStartListener(OnSelectionStartListener listener) {
        this.selectionStartListener = listener;
    }

    public void setPlayerListener(OnPlayerListener listener) {
        this.playerListener = listener;
    }

    public void setItemPlayListener(OnItemPlayListener listener) {
        this.itemPlayListener = listener;
    }

    public void setEmptyStateListener(OnEmptyStateListener listener) {
        this.emptyStateListener = listener;
    }

    /**
     * Rebinds the row that holds an item equal to the given one.
     */
    public void refreshItem(BaseListItem item) {
        int position = items.indexOf(item);
        notifyItemChanged(position);
    }

    /**
     * notifyItemRemoved alone would leave the later rows with the positions setupPlayListener
     * captured, so the range change rebinds them. Example: with five items, removing index 1
     * leaves four and rebinds positions 1 to 3. When the last row is removed, position equals the
     * new count and nothing more is needed.
     */
    public void removeItem(BaseListItem item, boolean notify) {
        if (items.contains(item)) {
            int position = items.indexOf(item);
            items.remove(item);
            if (notify) {
                notifyItemRemoved(position);
                Log.i(logTag, "removeItem positon:" + position + " item count:" + getItemCount());
                if (position != getItemCount()) {
                    notifyItemRangeChanged(position, getItemCount() - position);
                }
            }
        }
    }

    public void setAudioHelper(AudioHelper audioHelper) {
        this.audioHelper = audioHelper;
    }

    /**
     * Skipped entirely when isSameMediaList matches. Otherwise the list is replaced and checked
     * entries no longer present (by equals) are dropped. The empty-state listener gets onEmpty for
     * a null or empty list and onNotEmpty otherwise, then the player is re-synced before the
     * selection report and the full refresh.
     */
    public void setItems(List<BaseListItem> items) {
        if (!isSameMediaList(items)) {
            this.items.clear();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    this.items.add(items.get(i));
                }

                // Loops over a copy, since removing from checkedItems while iterating it would
                // throw ConcurrentModificationException.
                List<BaseListItem> checked = new ArrayList<>();
                checked.addAll(checkedItems);
                for (BaseListItem checkedItem : checked) {
                    if (!this.items.contains(checkedItem)) {
                        checkedItems.remove(checkedItem);
                    }
                }

                if (emptyStateListener != null) {
                    if (this.items.size() <= 0) {
                        emptyStateListener.onEmpty();
                    } else {
                        emptyStateListener.onNotEmpty();
                    }
                }
            } else {
                if (emptyStateListener != null) {
                    emptyStateListener.onEmpty();
                }
            }

            // Runs after the new items are in place, so indexOf finds the player's item in the new
            // list.
            refreshPlayerState();

            if (!FileListFragment.isDeleting) {
                notifySelectionChanged();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Built from each item's checked flag, not from checkedItems, so it also includes rows whose
     * flag was set during binding.
     */
    public List<BaseListItem> getCheckedItems() {
        List<BaseListItem> checked = new ArrayList<>();
        for (BaseListItem item : items) {
            if (item.isChecked()) {
                checked.add(item);
            }
        }
        return checked;
    }

    public boolean isSelectionMode() {
        return this.selectionMode;
    }

    /**
     * The mode goes off before the loop so setItemChecked sends no per-row report. A single
     * onSelectionEnd follows the refresh.
     */
    public void clearSelection() {
        this.selectionMode = false;

        checkedItems.clear();
        int i = 0;
        for (int j = getItemCount(); i < j; i++) {
            setItemChecked(i, false, false);
        }

        notifyDataSetChanged();

        if (selectionChangeListener != null) {
            selectionChangeListener.onSelectionEnd();
        }
    }

    /**
     * Decides from the flags: if fewer items are checked than are selectable, every row is
     * checked, otherwise every row is unchecked. Example: 3 of 5 checked gives check all, and 5 of
     * 5 gives uncheck all. checkedItems is cleared first and refilled row by row through
     * setItemChecked.
     */
    public void toggleSelectAll() {
        if (!selectionMode) {
            return;
        }

        checkedItems.clear();
        boolean checked = getCheckedItems().size() < getSelectableCount();

        for (int i = 0; i < getItemCount(); i++) {
            setItemChecked(i, checked, true);
        }

        if (!FileListFragment.isDeleting) {
            notifySelectionChanged();
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds checkedItems from the items' flags so the two agree again.
     */
    public void syncCheckedItems() {
        checkedItems.clear();
        for (BaseListItem item : items) {
            if (item.isChecked()) {
                checkedItems.add(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FileListItemHolder) {
            if (items != null && items.size() > position) {
                ((FileListItemHolder) holder).setSelectionMode(selectionMode);

                // Sets the flag on a row that matches a remembered checked item through
                // isSameItem. Binding never clears a flag.
                for (BaseListItem item : checkedItems) {
                    if (item.isSameItem(items.get(position))) {
                        items.get(position).setChecked(true);
                        break;
                    }
                }
                ((FileListItemHolder) holder).bind(items.get(position), position);
                ((FileListItemHolder) holder)
                        .setActionListener(new FileListItemHolder.ItemActionListener() {
                            @Override
                            public void onPlay(BaseListItem item) {
                                // itemPlayListener must be set before any play action, because it
                                // is called without a null check.
                                itemPlayListener.onPlay((MediaItem) item);
                            }

                            @Override
                            public void onCheckChanged(BaseListItem item, boolean isChecked) {
                                // Reads the position at click time, so a row shifted by a removal
                                // still acts on its current index.
                                setItemChecked(holder.getAdapterPosition(), isChecked, false);
                            }

                            @Override
                            public void onLongClick(BaseListItem item) {
                                startSelection(holder.getAdapterPosition());
                            }
                        });

                setupPlayListener(position);
            }
        }

        // Sends a report on every bind, even for other holder types, unless a deletion is in
        // progress.
        if (!FileListFragment.isDeleting) {
            notifySelectionChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view is inflated without a parent, so the layout params are set by hand to fill the
        // width and wrap the height. Every view type gets the same RecordingItemHolder.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.file_list_item_recording, null);

        view.setLayoutParams(layoutParams);

        return new RecordingItemHolder(view, R.id.file_list_recording_layout, context,
                playerListener, audioHelper);
    }
}
