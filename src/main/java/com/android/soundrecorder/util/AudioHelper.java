package com.android.soundrecorder.util;

import com.android.soundrecorder.filelist.listitem.MediaItem;
import com.android.soundrecorder.filelist.player.PlayerController;

/**
 * Row actions of an opened recording row, handled by the list fragment.
 */
public interface AudioHelper {
    void onDelete(MediaItem item);

    void onRename(MediaItem item);

    void onOpen(MediaItem item);

    /**
     * Hands the fragment the row's player together with that row's position and item.
     */
    void onPlayerAttached(int position, PlayerController player, MediaItem item);
}
