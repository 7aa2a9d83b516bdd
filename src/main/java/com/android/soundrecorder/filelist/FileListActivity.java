/*
 * Hosts the file list and a player screen in one fragment container. The list fragment is added
 * once under tag "list", and onPlay hides it, adds a MarkListFragment under "marks" and shows the
 * player layout. markListFragment being non-null is what marks the player screen as open: Back,
 * the mark button and closePlayer all test or reset it, and currentItem is the recording shown
 * meanwhile. The selection bar's buttons and the mark button all come through onClick, which hands
 * them to the list fragment or to the mark fragment. Back closes the player first, then clears a
 * selection, and only then leaves.
 */
package com.android.soundrecorder.filelist;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.soundrecorder.filelist.listitem.MediaItem;
import com.android.soundrecorder.filelist.player.PlayerController;
import com.android.soundrecorder.util.PermissionUtils;
import com.android.soundrecorder.util.RecorderUtils;
import com.dalrira.android.soundrecorder.R;

/**
 * The file list screen. It shows FileListFragment, and on onPlay the player screen:
 * MarkListFragment over the full player panel.
 */
public class FileListActivity extends Activity implements
        FileListRecyclerAdapter.OnItemPlayListener, View.OnClickListener {
    private FileListFragment fileListFragment;
    private MarkListFragment markListFragment;
    private View titleView, playerLayout;
    private RelativeLayout topLayout;
    private LinearLayout bottomLayout;
    private PlayerController playerController;
    private MediaItem currentItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_list_activity);
        titleView = findViewById(R.id.tv_list_title);
        topLayout = findViewById(R.id.layout_selection_title);
        bottomLayout = findViewById(R.id.layout_bottom_bar);
        playerLayout = findViewById(R.id.layout_player);
        // SelectionActionBar only looks these views up; the clicks are handled here.
        int[] clickIds = {R.id.tv_cancel, R.id.tv_select_all, R.id.layout_delete,
                R.id.layout_detail, R.id.layout_rename, R.id.layout_share, R.id.player_mark};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
        playerController = new PlayerController(this, findViewById(R.id.player_panel),
                findViewById(R.id.player_play), findViewById(R.id.player_mark),
                findViewById(R.id.player_status), findViewById(R.id.player_mark_label));
        // After the activity is recreated, the fragment manager restores the list under tag
        // "list", so it is looked up first and a second copy is added only when none is found.
        fileListFragment = (FileListFragment) getFragmentManager().findFragmentByTag("list");
        if (fileListFragment == null) {
            fileListFragment = new FileListFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fileListFragment, "list").commit();
        }
    }

    public RelativeLayout getTopLayout() {
        return topLayout;
    }

    public LinearLayout getBottomLayout() {
        return bottomLayout;
    }

    /**
     * Swaps the plain title for the selection top bar and shows the bottom action bar;
     * hideSelectionBar undoes exactly these three visibility changes.
     */
    public void showSelectionBar() {
        titleView.setVisibility(View.GONE);
        topLayout.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    public void hideSelectionBar() {
        topLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        titleView.setVisibility(View.VISIBLE);
    }

    public MediaItem getCurrentItem() {
        return currentItem;
    }

    public PlayerController getPlayerController() {
        return playerController;
    }

    /** Opens the player screen; MarkListFragment starts playing the item when its view is made. */
    @Override
    public void onPlay(MediaItem item) {
        // The list fragment's own player is released before the player screen opens, so that
        // player does not keep running under the new screen.
        if (fileListFragment.getAudioPlayer() != null) {
            fileListFragment.getAudioPlayer().release();
        }
        // currentItem is what getCurrentItem hands out for as long as the player screen is open;
        // closePlayer sets it back to null.
        currentItem = item;
        markListFragment = new MarkListFragment();
        getFragmentManager().beginTransaction().hide(fileListFragment)
                .add(R.id.fragment_container, markListFragment, "marks").commit();
        playerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes onPlay: it clears the controller, removes the mark fragment, shows the list again and
     * sets markListFragment to null, so that Back and the mark button treat the player screen as
     * closed.
     */
    private void closePlayer() {
        playerController.clear();
        getFragmentManager().beginTransaction().remove(markListFragment)
                .show(fileListFragment).commit();
        markListFragment = null;
        currentItem = null;
        playerLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // A disabled action of the bottom bar is made unclickable by SelectionActionBar.
        if (!v.isClickable()) {
            return;
        }
        switch (v.getId()) {
            case R.id.tv_cancel:
                fileListFragment.clearSelection();
                break;
            case R.id.tv_select_all:
                fileListFragment.selectAll();
                break;
            case R.id.layout_delete:
                fileListFragment.deleteSelected();
                break;
            case R.id.layout_detail:
                fileListFragment.showDetailDialog();
                break;
            case R.id.layout_rename:
                fileListFragment.editFirstItem();
                break;
            case R.id.layout_share:
                fileListFragment.shareSelected();
                break;
            case R.id.player_mark:
                // Marks are taken only while a recording is loaded, with the record screen's format.
                int position = playerController.getPosition();
                if (markListFragment != null && position >= 0) {
                    // The label uses whole seconds while the mark keeps the full position: at
                    // 65400 ms the mark is stored at 65400 and its label is formatTime(65).
                    markListFragment.addMark(position, RecorderUtils.formatTime(this, position / 1000));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open player screen is closed first, then a visible selection bar is
        // cleared, and only with neither of them does Back leave the activity.
        if (markListFragment != null) {
            closePlayer();
        } else if (topLayout.getVisibility() == View.VISIBLE) {
            fileListFragment.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // FileListFragment asks for the play permission with request code 1.
        if (requestCode == 1 && PermissionUtils.isAllGranted(permissions, grantResults)) {
            // The list is loaded again only once every permission asked for is granted; if any is
            // denied, nothing is loaded.
            fileListFragment.startLoader();
        }
    }

    @Override
    protected void onDestroy() {
        // Before the activity goes away, the list's delete and detail dialogs are dismissed and
        // the player controller is stopped.
        fileListFragment.dismissDeleteDialog();
        fileListFragment.dismissDetailDialog();
        playerController.stop();
        super.onDestroy();
    }
}
