/*
 * Turns a list of items into text rows, checking a compound button in the row whose item is the
 * one at the selected position, and filters rows by prefix. getView and getDropDownView share one
 * row builder, and getCount and getItem read the current list in objects. The filter copies the
 * full list into mOriginalValues under mLock on its first run, builds each result from that copy,
 * and publishResults then swaps objects for the result on the UI thread. Because the selected
 * position indexes the full list, checked rows stay right after filtering.
 */
package com.dalrira.android.app;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalrira.android.res.R;
import com.dalrira.android.widget.QkCompoundButton;
import com.dalrira.android.widget.QkRadioButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class QkArrayAdapter<T> extends BaseAdapter implements Filterable {
    private int mDropDownResource;
    private int mResource;
    private Context mContext;
    /**
     * Index into the unfiltered items; -1 means rows are not checked or unchecked at all, so
     * recycled buttons keep their old state.
     */
    public int mSelectedPosition = -1;
    private ArrayFilter mFilter;
    private int mFieldId = 0;
    /**
     * Null until the first filter run; after that it holds the full list that every later filter
     * starts from.
     */
    private ArrayList<T> mOriginalValues;
    /**
     * Starts as Arrays.asList over the constructor's array, which is fixed-size and backed by that
     * array, and is replaced by each filter result.
     */
    private List<T> objects;
    private boolean mNotifyOnChange = true;
    private LayoutInflater mInflater;
    /**
     * Guards the copies of the full list, since performFiltering runs on the Filter's worker
     * thread.
     */
    private final Object mLock = new Object();

    public QkArrayAdapter(Context context, int dropDownResource, int textViewResourceId, T[] objects, int selectedPosition) {
        init(context, dropDownResource, textViewResourceId, Arrays.asList(objects),selectedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, this.mResource);
    }

    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;
        // A recycled row is reused as it is; a new row is inflated against parent without being
        // attached to it.
        if (convertView == null) {
            view = this.mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }
        TextView text;
        try {
            // With a field id of 0 the whole row must be the TextView; otherwise the TextView is
            // looked up inside it, and a wrong type ends up as IllegalStateException.
            text = this.mFieldId == 0 ? (TextView) view : view.findViewById(this.mFieldId);
        } catch (ClassCastException ex) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", ex);
        }
        T item = getItem(position);
        // CharSequence items are set directly so spans survive; any other item shows its
        // toString(), so a null item throws NullPointerException.
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        // Rows whose layout has no qk_compound_button just show the text.
        QkCompoundButton button = view.findViewById(R.id.qk_compound_button);
        if (button != null) {
            // The button is made neither clickable nor focusable so that touches and focus go to
            // the list row instead.
            button.setClickable(false);
            button.setFocusable(false);
            if(mSelectedPosition != -1){
                // The selected position indexes the unfiltered items, so the row's item is
                // compared with the item there.
                List<T> all = mOriginalValues != null ? mOriginalValues : objects;
                // Items are compared by reference: with a selected position of 2 over [a, b, c]
                // and the list filtered to [c], row 0 holds c, which is all.get(2), so it is
                // checked; an equal but distinct object would not be.
                if (all.get(mSelectedPosition) == getItem(position)) {
                    // A QkRadioButton uses setCheckedImmediately; any other compound button uses
                    // setChecked.
                    if(button instanceof QkRadioButton) {
                        ((QkRadioButton)button).setCheckedImmediately(true);
                    }else {
                        button.setChecked(true);
                    }
                } else {
                    if(button instanceof QkRadioButton) {
                        ((QkRadioButton)button).setCheckedImmediately(false);
                    }else {
                        button.setChecked(false);
                    }
                }
            }
        }
        return view;
    }

    private void init(Context context, int resource, int textViewResourceId,
                      List<T> objects, int selectedPosition) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDropDownResource = resource;
        // The dropdown and normal views use the same layout resource.
        mResource = resource;
        this.objects = objects;
        mFieldId = textViewResourceId;
        mSelectedPosition = selectedPosition;
    }


    @Override
    public int getCount() {
        // Counts the current list, which after a filter pass holds only the matching items.
        return this.objects.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, this.mDropDownResource);
    }

    @Override
    public Filter getFilter() {
        if (this.mFilter == null) {
            this.mFilter = new ArrayFilter();
        }
        return this.mFilter;
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids change whenever filtering changes the rows.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        this.mNotifyOnChange = true;
    }

    private class ArrayFilter extends Filter {
        private ArrayFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            // Only the first run copies objects, so the full list is fixed from then on and later
            // runs never filter an already filtered list.
            if (QkArrayAdapter.this.mOriginalValues == null) {
                synchronized (QkArrayAdapter.this.mLock) {
                    QkArrayAdapter.this.mOriginalValues = new ArrayList<>(QkArrayAdapter.this.objects);
                }
            }
            // A null or empty prefix gives a copy of the whole list.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (QkArrayAdapter.this.mLock) {
                    list = new ArrayList<>(QkArrayAdapter.this.mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<T> values;
                // Both prefix and item text are lowercased, so matching ignores case.
                String prefixString = prefix.toString().toLowerCase();
                synchronized (QkArrayAdapter.this.mLock) {
                    values = new ArrayList<>(QkArrayAdapter.this.mOriginalValues);
                }
                int count = values.size();
                ArrayList<T> newValues = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    T value = values.get(i);
                    String valueText = value.toString().toLowerCase();
                    // An item matches if its whole text starts with the prefix or, failing that,
                    // any space-separated word does: prefix "ne" takes "new york" and "old new",
                    // but prefix "new y" matches only at the start, because no single word
                    // contains a space.
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // match any word of the item text against the prefix
                        String[] words = valueText.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                // The break stops a text with several matching words from being
                                // added more than once.
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread, so objects is swapped there and later getCount
            // and getItem calls see the result.
            objects = (List) results.values;
            // An empty result invalidates the data instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
