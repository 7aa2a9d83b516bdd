/*
 * A RecyclerView adapter that mirrors MarkMainListAdapter. It uses the same row layout and the
 * same newest-first order, and its delete button reports the mark's index in marks. Holders are
 * created in onCreateViewHolder with their views looked up once; onBindViewHolder only fills text
 * and the click listener. The list is held by reference, so a change needs a notify call before
 * rows update.
 */
package com.android.soundrecorder.mark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.soundrecorder.bean.MarkTimeBean;
import com.dalrira.android.soundrecorder.R;

import java.util.ArrayList;

public class RecyclerMarkAdapter extends RecyclerView.Adapter {
    private ArrayList<MarkTimeBean> marks;
    private LayoutInflater inflater;
    private Context context;
    private MarkMainListAdapter.OnDeleteListener deleteListener;

    public void setOnDeleteListener(MarkMainListAdapter.OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public RecyclerMarkAdapter(Context context, ArrayList<MarkTimeBean> marks) {
        this.context = context;
        this.marks = marks;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return marks.size();
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Reverses the order. With 3 marks, position 0 binds index 2 and shows "3".
        final int index = marks.size() - 1 - i;
        // The adapter is declared with the raw RecyclerView.Adapter type, so each holder is cast
        // to the RecyclerMarkViewHolder that onCreateViewHolder always returns.
        String mark = String.valueOf(index + 1);
        ((RecyclerMarkViewHolder)viewHolder).indexText.setText(mark);
        ((RecyclerMarkViewHolder)viewHolder).timeText.setText(marks.get(marks.size() - 1 - i).getTimeStr());
        ((RecyclerMarkViewHolder)viewHolder).deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes are dropped while no listener is set.
                if (deleteListener != null) {
                    deleteListener.onDelete(index);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The parent is passed so the layout params resolve, but attaching is left to the
        // RecyclerView.
        View view = inflater.inflate(R.layout.item_mark_main_list, viewGroup, false);
        return new RecyclerMarkViewHolder(view);
    }

    class RecyclerMarkViewHolder extends RecyclerView.ViewHolder {
        TextView timeText;
        TextView indexText;
        ImageView deleteButton;
        public RecyclerMarkViewHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.tv_mark_time);
            deleteButton = itemView.findViewById(R.id.btn_mark_delete);
            indexText = itemView.findViewById(R.id.tv_mark_index);
        }
    }

}
