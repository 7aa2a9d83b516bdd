/*
 * A ListView adapter that shows marks in stored order, each with a 1-based number and its time
 * text. The delete button reports the row's position, which is also its index in marks, to the
 * OnDeleteListener type declared by MarkMainListAdapter. The list is held by reference, so changes
 * must be followed by notifyDataSetChanged.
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

public class MarkListAdapter extends BaseAdapter {
    private ArrayList<MarkTimeBean> marks;
    private Context context;
    private LayoutInflater inflater;
    private MarkMainListAdapter.OnDeleteListener deleteListener;

    public void setOnDeleteListener(MarkMainListAdapter.OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }
    public MarkListAdapter(ArrayList<MarkTimeBean> marks, Context context) {
        this.marks = marks;
        this.context = context;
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
        // The id is just the position, so ids shift when an earlier mark is removed.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        MarkListViewHolder viewHolder;
        // A recycled row reuses the holder stored in its tag and skips the findViewById calls.
        if (view == null) {
            viewHolder = new MarkListViewHolder();
            view = inflater.inflate(R.layout.item_mark_list, viewGroup, false);
            viewHolder.timeText = view.findViewById(R.id.tv_mark_time);
            viewHolder.deleteButton = view.findViewById(R.id.btn_mark_delete);
            viewHolder.indexText = view.findViewById(R.id.tv_mark_index);
            view.setTag(viewHolder);
        } else {
            viewHolder = (MarkListViewHolder) view.getTag();
        }
        // Position 0 is shown as "1".
        String index = String.valueOf(position + 1);
        viewHolder.timeText.setText(marks.get(position).getTimeStr());
        viewHolder.indexText.setText(index);
        // The click listener is replaced on each bind, so a recycled row reports its current
        // position.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so it may be set after binding but must be
                // set before a delete is clicked.
                deleteListener.onDelete(position);
            }
        });
        return view;
    }

    private class MarkListViewHolder {
        private TextView timeText, indexText;
        private ImageView deleteButton;
    }

}
