/*
 * Lists the time marks of the recording that the host FileListActivity reports as current. Tapping
 * a mark seeks the player to it, and a row's delete action lets the user rename or delete it. All
 * marks for a recording sit in one MarkBean row keyed by audioId, as two strings of times and
 * labels with each entry ending in '|'. onCreateView sets the context, then initViews builds the
 * list and starts playback, then reloadMarks fills markTimes and hands it to the player. addMark
 * appends to the strings, and saveMarks rebuilds them from markTimes so renames and deletions are
 * stored.
 */
package com.android.soundrecorder.filelist;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.soundrecorder.RenameDialog;
import com.android.soundrecorder.bean.MarkBean;
import com.android.soundrecorder.bean.MarkTimeBean;
import com.android.soundrecorder.filelist.listitem.MediaItem;
import com.android.soundrecorder.filelist.player.PlayerController;
import com.android.soundrecorder.mark.MarkListAdapter;
import com.android.soundrecorder.mark.MarkMainListAdapter;
import com.android.soundrecorder.util.DatabaseHelper;
import com.android.soundrecorder.util.NameValidator;
import com.android.soundrecorder.util.RecorderUtils;
import com.j256.ormlite.dao.Dao;
import com.dalrira.android.soundrecorder.R;

import java.util.ArrayList;

public class MarkListFragment extends Fragment implements AdapterView.OnItemClickListener,
        MarkMainListAdapter.OnDeleteListener {
    private View rootView;
    private DatabaseHelper dbHelper;
    private Context context;
    private Dao<MarkBean, Integer> markDao;
    private ArrayList<MarkTimeBean> markTimes;
    private MediaItem mediaItem;
    private ListView listView;
    /**
     * This is the row being edited, or null when the recording has no marks yet. In that case
     * addMark creates it.
     */
    private MarkBean currentMark;
    private MarkListAdapter markAdapter;
    private FrameLayout emptyView;

    private void initViews() {
        dbHelper = DatabaseHelper.getInstance(context);
        try {
            markDao = dbHelper.getMarkDao();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        listView = rootView.findViewById(R.id.listview);
        emptyView = rootView.findViewById(R.id.list_empty);
        markTimes = new ArrayList<>();
        markAdapter = new MarkListAdapter(markTimes, context);
        markAdapter.setOnDeleteListener(this);
        listView.setAdapter(markAdapter);
        listView.setOnItemClickListener(this);
        listView.setEmptyView(emptyView);
        // The host must be a FileListActivity, because both the item and the player are taken from
        // it by cast.
        mediaItem = ((FileListActivity) context).getCurrentItem();
        if (getPlayer() != null) {
            getPlayer().setItem(mediaItem);
            getPlayer().play();
        }
    }

    private PlayerController getPlayer() {
        return ((FileListActivity) context).getPlayerController();
    }

    public void reloadMarks() {
        try {
            if (mediaItem != null) {
                ArrayList<MarkBean> marks = (ArrayList<MarkBean>) markDao.queryBuilder().where().eq("audioId", mediaItem.getId()).query();
                if (marks != null && marks.size() > 0) {
                    // parseMarkTimes takes the previous currentMark, the queried rows and
                    // markTimes, and returns the mark to edit next.
                    currentMark = RecorderUtils.parseMarkTimes(currentMark, marks, markTimes);
                    markAdapter.notifyDataSetChanged();
                } else {
                    // Null makes the next addMark create a fresh row.
                    currentMark = null;
                }

                if (getPlayer() != null) {
                    getPlayer().setMarkTimeList(markTimes);
                }
            }
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry ends with '|'. Example: with "1000|" stored, adding time 2500 gives "1000|2500|".
     * A recording's first mark starts from empty strings on a new bean holding the item's id and
     * duration. createOrUpdate inserts the row the first time and updates it afterwards, and
     * reloadMarks parses it again.
     */
    public void addMark(long time, String timeStr) {
        String timeStrList = "";
        String timeList = "";
        if (currentMark == null) {
            currentMark = new MarkBean();
            currentMark.setAudioId(mediaItem.getId());
            currentMark.setDuration(mediaItem.getDuration());
        } else {
            timeStrList = currentMark.getMarkTimeStrList();
            timeList = currentMark.getMarkTimeList();
        }

        timeStrList += timeStr + "|";
        timeList += time + "|";
        currentMark.setMarkTimeStrList(timeStrList);
        currentMark.setMarkTimeList(timeList);

        try {
            markDao.createOrUpdate(currentMark);
            reloadMarks();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }

        listView.smoothScrollToPosition(listView.getBottom());
    }

    /**
     * Rebuilds both strings from markTimes in list order. currentMark must already be a stored
     * row, since it is dereferenced and written with update rather than createOrUpdate.
     */
    public void saveMarks() {
        String timeList = "";
        String timeStrList = "";
        MarkTimeBean markTimeBean;
        for (int i = 0; i < markTimes.size(); i++) {
            markTimeBean = markTimes.get(i);
            timeList += markTimeBean.getTime() + "|";
            timeStrList += markTimeBean.getTimeStr() + "|";
        }
        currentMark.setMarkTimeStrList(timeStrList);
        currentMark.setMarkTimeList(timeList);

        try {
            markDao.update(currentMark);
            reloadMarks();
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDelete(final int position) {
        try {
            RenameDialog dialog = new RenameDialog(context);
            dialog.setTitle(R.string.rename_dialog_title);
            dialog.setMode(1);
            dialog.setNegativeButton(R.string.delecte_mark, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        markTimes.remove(position);
                        saveMarks();
                    } catch (IndexOutOfBoundsException e) {
                        // do nothing
                    }
                    dialog.dismiss();
                }
            });

            dialog.setButton(R.string.button_ok, new RenameDialog.OnConfirmListener() {
                @Override
                public void onConfirm(DialogInterface dialog, int which, String timeStr) {
                    if (NameValidator.isBlank(timeStr)) {
                        Toast.makeText(context, R.string.empty_file_name, Toast.LENGTH_SHORT).show();
                    } else if (NameValidator.containsInvalidPathChars(timeStr)) {
                        Toast.makeText(context,
                                getString(R.string.rename_no) + "\\ / ? \" < > | '",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            markTimes.get(position).setTimeStr(timeStr);
                            saveMarks();
                        } catch (IndexOutOfBoundsException e) {
                            // do nothing
                        }
                        dialog.dismiss();
                    }
                }
            });
            // An out-of-range position throws here, before show, so no dialog appears.
            dialog.setInputText(markTimes.get(position).getTimeStr());
            dialog.show();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        context = this.getActivity();
        rootView = inflater.inflate(R.layout.fragment_mark_list, container, false);
        initViews();
        reloadMarks();
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Seeks to the stored time of the tapped mark, narrowed from long to int.
        getPlayer().seek((int) markTimes.get(position).getTime(), false);
    }
}
