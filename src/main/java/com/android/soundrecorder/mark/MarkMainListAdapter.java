/*
 * A ListView adapter that shows marks newest-first: row 0 is the last element of marks. Each row
 * shows the mark's 1-based list number and time. The delete button passes the mark's index in
 * marks, not the row position, to the OnDeleteListener. The list is held by reference, so rows
 * only change after notifyDataSetChanged.
 */
package com.android.soundrecorder.mark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soundrecorder.bean.MarkTimeBean;
import com.dalrira.android.soundrecorder.R;

import java.util.ArrayList;

public class MarkMainListAdapter extends BaseAdapter {
    private ArrayList<MarkTimeBean> marks;
    private LayoutInflater inflater;

    private OnDeleteListener deleteListener;

    public void setOnDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public MarkMainListAdapter(ArrayList<MarkTimeBean> marks, Context context) {
        // The list is kept by reference; call notifyDataSetChanged after changing it.
        this.marks = marks;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return marks.size();
    }

    @Override
    public Object getItem(int i) {
        return marks.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MarkMainViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new MarkMainViewHolder();
            convertView = inflater.inflate(R.layout.item_mark_main_list, parent, false);
            viewHolder.timeText = convertView.findViewById(R.id.tv_mark_time);
            viewHolder.deleteButton = convertView.findViewById(R.id.btn_mark_delete);
            viewHolder.indexText = convertView.findViewById(R.id.tv_mark_index);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MarkMainViewHolder) convertView.getTag();
        }
        // Converts the row to a list index in reverse. With 4 marks, row 0 gives index 3 and label
        // "4", and row 3 gives index 0 and label "1".
        final int index = marks.size() - 1 - position;
        String mark = String.valueOf(index + 1);
        viewHolder.indexText.setText(mark);
        viewHolder.timeText.setText(marks.get(marks.size() - 1 - position).getTimeStr());
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, the click is ignored.
                if (deleteListener != null) {
                    deleteListener.onDelete(index);
                }
            }
        });
        return convertView;
    }

    private class MarkMainViewHolder {
        private TextView timeText;
        private TextView indexText;
        private ImageView deleteButton;
    }

    /**
     * Receives an index into the marks list. MarkListAdapter and RecyclerMarkAdapter report
     * deletes through this interface as well.
     */
    public interface OnDeleteListener {
        void onDelete(int position);
    }
}
