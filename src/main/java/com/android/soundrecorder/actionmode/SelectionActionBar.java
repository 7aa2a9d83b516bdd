/*
 * Drives the multi-select screen from selection callbacks. onSelectionChanged rewrites the count
 * text, the select-all or deselect-all labels, the bottom action bar and the action-mode menu
 * visibility. Popup menu and spinner picks are passed to the ActionMode.Callback, but only while
 * both callback and actionMode are non-null. All views are looked up once in the constructor, from
 * the inflated root layout and from the titleLayout and bottomBar the caller passes in, so those
 * layouts must contain every id used here.
 */
package com.android.soundrecorder.actionmode;

import android.app.Activity;
import android.graphics.Color;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.soundrecorder.filelist.FileListActivity;
import com.android.soundrecorder.filelist.FileListRecyclerAdapter;
import com.android.soundrecorder.filelist.listitem.BaseListItem;
import com.dalrira.android.soundrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class SelectionActionBar implements View.OnClickListener,
        FileListRecyclerAdapter.OnSelectionChangeListener {
    //选择窗口的根View
    private View rootView;
    private RelativeLayout titleLayout;
    private TextView selectedItemText, cancelText, selectAllView;
    private LinearLayout bottomBar;
    private LinearLayout deleteLayout, detailLayout, renameLayout, shareLayout;
    private ImageView deleteIcon, infoIcon, editIcon, shareIcon;
    private TextView deleteLabel, infoLabel, shareLabel, editLabel;
    private Activity activity;
    //全选，取消全选view
    private ButtonWithPopupMenu selectionButton;
    private Spinner selectionSpinner;
    //全选、取消全选的文字
    private String selectAllLabel, deselectAllLabel;

    /**
     * ARGB strings parsed by setActionEnabled; disabled uses the same grey with lower alpha.
     */
    private String enabledTextColor = "#ff666666";
    private String disabledTextColor = "#99666666";


    /**
     * Menu lookups and click forwarding are skipped while this is null.
     */
    private ActionMode actionMode;
    private ActionMode.Callback callback;
    private String selectedCountFormat;


    public SelectionActionBar(Activity activity, int rootLayoutId, ActionMode.Callback callback,
                              RelativeLayout titleLayout, LinearLayout bottomBar){
        this.activity = activity;
        this.callback = callback;
        //创建根view
        rootView = LayoutInflater.from(activity).inflate(rootLayoutId,null);
        selectAllLabel = rootView.getResources().getString(R.string.action_mode_select_all);
        deselectAllLabel = rootView.getResources().getString(R.string.action_mode_deselect_all);
        selectionButton = rootView.findViewById(R.id.selection_button);
        // The popup must be loaded here, because updateSelectionState later looks up
        // action_select_all in it and calls setTitle on the result.
        selectionButton.loadPopupMenu(R.menu.select_all_popup_menu, popupMenuListener);
        selectedCountFormat = rootView.getResources().getString(R.string.item_has_selected);
        selectionSpinner = rootView.findViewById(R.id.selection_spinner);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        this.titleLayout = titleLayout;
        selectedItemText = this.titleLayout.findViewById(R.id.tv_item_select);
        cancelText = this.titleLayout.findViewById(R.id.tv_cancel);
        selectAllView = this.titleLayout.findViewById(R.id.tv_select_all);

        this.bottomBar = bottomBar;
        deleteLayout = this.bottomBar.findViewById(R.id.layout_delete);
        detailLayout = this.bottomBar.findViewById(R.id.layout_detail);
        renameLayout = this.bottomBar.findViewById(R.id.layout_rename);
        shareLayout = this.bottomBar.findViewById(R.id.layout_share);
        deleteIcon = this.bottomBar.findViewById(R.id.iv_delete);
        infoIcon = this.bottomBar.findViewById(R.id.iv_info);
        editIcon = this.bottomBar.findViewById(R.id.iv_edit);
        shareIcon = this.bottomBar.findViewById(R.id.iv_share);
        deleteLabel= this.bottomBar.findViewById(R.id.tv_delete);
        infoLabel = this.bottomBar.findViewById(R.id.tv_info);
        shareLabel = this.bottomBar.findViewById(R.id.tv_share);
        editLabel = this.bottomBar.findViewById(R.id.tv_edit);
    }

    //根据选中个数，对选择栏底部的Bar进行显示的处理
    private void updateBottomBar(int checkedCount){
        // Zero or fewer selected disables all four actions. Exactly one enables all four. More
        // than one leaves only delete enabled; for example, 3 selected gives delete clickable and
        // rename, detail and share greyed out.
        if(checkedCount <= 0){
            setActionEnabled(false,deleteLayout,deleteLabel);
            setActionEnabled(false,renameLayout,editLabel);
            setActionEnabled(false,detailLayout,infoLabel);
            setActionEnabled(false,shareLayout,shareLabel);
            deleteIcon.setImageResource(R.drawable.delete_unenable);
            editIcon.setImageResource(R.drawable.edit_unenable);
            infoIcon.setImageResource(R.drawable.info_unenable);
            shareIcon.setImageResource(R.drawable.share_unenable);
        }else if(checkedCount == 1){
            setActionEnabled(true,deleteLayout,deleteLabel);
            setActionEnabled(true,renameLayout,editLabel);
            setActionEnabled(true,detailLayout,infoLabel);
            setActionEnabled(true,shareLayout,shareLabel);
            deleteIcon.setImageResource(R.drawable.delete);
            editIcon.setImageResource(R.drawable.edit);
            infoIcon.setImageResource(R.drawable.info);
            shareIcon.setImageResource(R.drawable.share);
        }else{
            setActionEnabled(true,deleteLayout,deleteLabel);
            setActionEnabled(false,renameLayout,editLabel);
            setActionEnabled(false,detailLayout,infoLabel);
            setActionEnabled(false,shareLayout,shareLabel);
            deleteIcon.setImageResource(R.drawable.delete);
            editIcon.setImageResource(R.drawable.edit_unenable);
            infoIcon.setImageResource(R.drawable.info_unenable);
            shareIcon.setImageResource(R.drawable.share_unenable);
        }
    }

    /**
     * 调用时机：选择状态的item数变动时调用
     * 作用：用于对选择状态的总数进行更新显示
     * @param selectedCount
     *              当前选中Item总数
     * @param totalCount
     *              当前Item总数
     */
    private void updateSelectionState(int selectedCount, int totalCount) {
        //更新spinner
        List<String> spinnerList = new ArrayList<String>();
        // Entry 0 is the formatted count; entry 1 is the select-all or deselect-all action.
        spinnerList.add(String.format(selectedCountFormat, selectedCount));
        // With >=, the label flips to deselect once every item is selected, for example 5 of 5. It
        // also flips when 0 of 0 are selected.
        spinnerList.add(selectedCount >= totalCount ? deselectAllLabel : selectAllLabel);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(selectionSpinner.getContext(),
                R.layout.spinner_dropdown_item, spinnerList);
        // A fresh adapter and listener are installed on every update, so the spinner always
        // reflects the latest counts.
        selectionSpinner.setAdapter(spinnerAdapter);

        selectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only position 1, the select or deselect entry, triggers an action. Picking it is
                // forwarded as if the action_select_all menu item had been clicked.
                if (i == 1 && callback != null && actionMode != null) {
                    MenuItem selectAllItem = actionMode.getMenu().findItem(R.id.action_select_all);
                    callback.onActionItemClicked(actionMode, selectAllItem);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Returns the spinner to the count row after each update. The listener ignores position 0,
        // so this reset fires no action.
        selectionSpinner.setSelection(0, true);
        //更新选择按钮
        selectionButton.setText(String.format(selectedCountFormat,selectedCount));
        selectedItemText.setText(String.format(selectedCountFormat,selectedCount));
        // findPopupMenuItem returns null if the popup resource has no action_select_all item, so
        // that item must exist in the popup resource.
        MenuItem selectAllMenuItem = selectionButton.findPopupMenuItem(R.id.action_select_all);
        selectAllMenuItem.setTitle(selectedCount >= totalCount ? deselectAllLabel : selectAllLabel);
        selectAllView.setText(selectedCount >= totalCount ? deselectAllLabel : selectAllLabel);
        //更新bottom bar
        updateBottomBar(selectedCount);
    }

    //根据选中的list里的item，取出所有的支持的操作
    private void updateMenuFromItems(final int count, final List<BaseListItem> itemList) {
        if (actionMode != null) {
            // -1 has every bit set, so the AND starts neutral. For example, items with 3 and 7
            // give 3. After that, a count of 0 clears everything, and a count above 1 clears the
            // edit bit 4. An empty list with a nonzero count keeps -1, which shows every action.
            int supportedOperation = -1;
            for (BaseListItem baseListItem : itemList) {
                supportedOperation &= baseListItem.getSupportedOperation();
            }
            if (count == 0) {
                supportedOperation = 0;
            } else if (count > 1){
                //多选时不支持编辑
                supportedOperation &= ~4;
            }
            updateMenuVisibility(actionMode.getMenu(), supportedOperation);
        }
    }

    //设置上述得到的多选状态的支持操作到 操作按键上，操作位：1删除，2分享，4编辑
    private void updateMenuVisibility(Menu menu, final int supportedOperation) {
        setMenuItemVisible(menu, R.id.action_delete,
                (supportedOperation & 1) != 0);
        setMenuItemVisible(menu, R.id.action_share,
                (supportedOperation & 2) != 0);
        setMenuItemVisible(menu, R.id.action_edit,
                (supportedOperation & 4) != 0);
    }

    private void setMenuItemVisible(Menu menu, int menuItemId, boolean visible) {
        MenuItem item = menu.findItem(menuItemId);
        // Ids missing from the menu are skipped instead of failing.
        if (item != null) {
            item.setVisible(visible);
        }
    }

    //弹出菜单的点击回调，转交给ActionMode的Callback处理
    private PopupMenu.OnMenuItemClickListener popupMenuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returning false reports the click as unhandled when there is nothing to forward it
            // to.
            if (callback == null || actionMode == null) {
                return false;
            } else {
                return callback.onActionItemClicked(actionMode, menuItem);
            }
        }
    };


    /**
     * Only clickability and label colour change here; the icons are swapped separately in
     * updateBottomBar.
     */
    private void setActionEnabled(boolean enabled, LinearLayout actionLayout, TextView actionLabel) {
        if (enabled) {
            actionLayout.setClickable(true);
            actionLabel.setTextColor(Color.parseColor(enabledTextColor));
        } else {
            actionLayout.setClickable(false);
            actionLabel.setTextColor(Color.parseColor(disabledTextColor));
        }
    }

    //选择状态重置时，显示选择栏
    @Override
    public void onSelectionReset() {
        // Hosts other than FileListActivity get no visible change.
        if (activity instanceof FileListActivity) {
            ((FileListActivity) activity).showSelectionBar();
        }
    }

    //所选择的个数发生变化时调用此方法
    @Override
    public void onSelectionChanged(int selectedCount, int totalCount, List<BaseListItem> list) {
        // Labels and the bottom bar are refreshed first, then the action-mode menu visibility from
        // the selected items.
        updateSelectionState(selectedCount, totalCount);
        updateMenuFromItems(selectedCount, list);
    }

    //多选模式结束时的回调，隐藏选择栏
    @Override
    public void onSelectionEnd() {
        if (activity instanceof FileListActivity) {
            ((FileListActivity) activity).hideSelectionBar();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the cancel view is handled; it ends selection the same way onSelectionEnd does.
        switch (view.getId()) {
            case R.id.tv_cancel:
                onSelectionEnd();
                break;
            default:
                break;
        }
    }
}
