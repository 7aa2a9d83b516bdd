/*
 * Shows recorded audio files in a RecyclerView list and handles selecting, playing, renaming,
 * sharing and deleting them. Arguments read in onCreate decide whether the list covers the call,
 * FM and default record roots or one folder. onCreateView builds the views and the mark DAO, and
 * onActivityCreated then calls startLoader, which builds the FileListRecyclerAdapter and feeds it
 * through a CursorLoaderCallBack that queries MediaStore. The adapter reports selection, emptiness
 * and player events back through listeners set in initAdapter, and the action-mode menu and the
 * public methods route checked items to the rename, share and delete paths. Deletion runs either
 * inline or in DeleteTask, which publishes progress to a dialog and raises the static isDeleting
 * flag while it works.
 */
package com.android.soundrecorder.filelist;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.soundrecorder.RenameDialog;
import com.android.soundrecorder.actionmode.SelectionActionBar;
import com.android.soundrecorder.bean.MarkBean;
import com.android.soundrecorder.bean.MarkTimeBean;
import com.android.soundrecorder.filelist.listitem.BaseListItem;
import com.android.soundrecorder.filelist.listitem.MediaItem;
import com.android.soundrecorder.filelist.player.PlayerController;
import com.android.soundrecorder.service.CursorLoaderCallBack;
import com.android.soundrecorder.util.AudioHelper;
import com.android.soundrecorder.util.DatabaseHelper;
import com.android.soundrecorder.util.FileOperations;
import com.android.soundrecorder.util.FileUtils;
import com.android.soundrecorder.util.NameValidator;
import com.android.soundrecorder.util.PermissionUtils;
import com.android.soundrecorder.util.RecordConfig;
import com.android.soundrecorder.util.RecorderUtils;
import com.android.soundrecorder.util.StorageUtils;
import com.android.soundrecorder.util.SystemPropertyUtils;
import com.android.soundrecorder.view.ListLinearLayoutManager;
import com.j256.ormlite.dao.Dao;
import com.dalrira.android.app.QkAlertDialog;
import com.dalrira.android.soundrecorder.R;
import com.dalrira.android.widget.QkProgressView;

import java.io.File;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the adapter's selection-start and empty-state listener and as click listener for the
 * call-record entry; the host must implement OnItemPlayListener and, for initAdapter and openItem,
 * be a FileListActivity.
 */
public class FileListFragment extends Fragment implements View.OnClickListener,
		FileListRecyclerAdapter.OnSelectionStartListener, FileListRecyclerAdapter.OnEmptyStateListener {
	
	/**
	 * Set true when a DeleteTask starts deleting in the background and false in onDeleteFinished;
	 * being public and static, it is not tied to one fragment instance.
	 */
	public static boolean isDeleting = false;
	private RelativeLayout emptyLayout;
	
	/**
	 * Set only by the adapter's onPlayerAttached callback, so it stays null until a player has
	 * been attached; callers check it through getAudioPlayer.
	 */
	private PlayerController audioPlayer;
	
	/**
	 * Null when no folder_path argument was given, which puts the fragment in root mode.
	 */
	private String folderPath;
	private CursorLoaderCallBack mCursorLoaderCallBack;
	
	private RelativeLayout mCallRecordLayout;
	private LinearLayout mCallRecordListLayout;
	private FileListRecyclerAdapter adapter;
	
	/**
	 * Latest delete confirmation, which dismissDeleteDialog closes if it is still showing.
	 */
	private QkAlertDialog deleteDialog = null;
	
	private boolean isRootFolder = true;
	private FileListRecyclerView recyclerView;
	private MediaItem selectedItem = null;
	
	private Activity mActivity;
	
	private FileListRecyclerAdapter.OnItemPlayListener itemPlayListener;
	
	/**
	 * One list, created in onCreateView, cleared and refilled with the marks of each recording a
	 * player is attached for.
	 */
	private ArrayList<MarkTimeBean> mMarkTimeList;
	
	private DatabaseHelper databaseHelper;
	private Dao<MarkBean, Integer> markDao;
	
	/**
	 * Row count the call-record provider returned on the last resume; updateEmptyView and onEmpty
	 * keep the empty view hidden while it is positive.
	 */
	private int mCallRecordCount = 0;
	
	QkAlertDialog detailDialog;
	
	private void readArguments(Bundle args) {
		if (args != null) {
			folderPath = args.getString("folder_path");
		}
		// Root mode whenever no path was supplied, including when there are no arguments at all.
		isRootFolder = (folderPath == null);
	}
	
	/**
	 * Commits the open rename dialog's text and moves the file when FileUtils.needsRename agrees;
	 * unlike the dialog's confirm listener it runs no NameValidator checks and does not touch the
	 * list item or adapter. Does nothing before any rename dialog has been created.
	 */
	public void renameCurrentFile(){
		if(renameDialog!=null){
			renameDialog.commitInput();
			String newFile = renameDialog.getInputText();
			if(currentFile!=null&&FileUtils.needsRename(mActivity, currentFile, newFile, false)) {
				File rename=FileUtils.buildRenamedFile(currentFile,newFile);
				FileOperations.moveFile(mActivity,currentFile,rename);
			}
		}
	}
	
	/**
	 * Dialog and target file of the latest renameItem call, which renameCurrentFile acts on later.
	 */
	private RenameDialog renameDialog;
	private File currentFile;
	/**
	 * Opens a rename dialog prefilled with the file's base name. On confirm, the text is checked
	 * in order for blank, invalid characters and length, and the first failing check only shows a
	 * toast.
	 */
	private void renameItem(final BaseListItem item) {
		File file = new File(item.getPath());
		currentFile = file;
		renameDialog = new RenameDialog(mActivity, file, false);
		renameDialog.setTitle(R.string.rename_dialog_title);
		renameDialog.setMode(2);
		renameDialog.setNegativeButton(R.string.cancel, null);
		renameDialog.setButton(R.string.button_ok, new RenameDialog.OnConfirmListener() {
			@Override
			public void onConfirm(DialogInterface dialog, int which,
					String text) {
				if (NameValidator.isBlank(text)) {
					Toast.makeText(mActivity, R.string.empty_file_name, Toast.LENGTH_SHORT).show();
				} else if (NameValidator.containsInvalidChars(text)) {
					Toast.makeText(mActivity, mActivity.getString(R.string.rename_no)+"\\ / : * ? \" < > | '", Toast.LENGTH_SHORT).show();		
				} else if (!NameValidator.isLengthValid(text)) {
					Toast.makeText(mActivity, R.string.Recorder_error_message_file_limit, Toast.LENGTH_SHORT).show();
				} else {
					// The base name is everything before the first dot, so for a.b.amr it is a;
					// entering that same text leaves the file untouched and shows nothing.
					String originName = currentFile.getName().split("\\.")[0];
					if (!originName.equals(text)) {
						String Filesuffix = FileUtils.getSuffix(currentFile,true);
						// Refuses the rename when a file with the new name and the old suffix
						// already exists in the same folder, instead of moving over it.
						if (FileUtils.fileExists(currentFile.getParent()+File.separator+text+Filesuffix)) {
							Toast.makeText(mActivity,R.string.rename_fail,Toast.LENGTH_SHORT).show();
						} else{
							File newFile = FileUtils.buildRenamedFile(currentFile, text);
							FileOperations.moveFile(mActivity, currentFile, newFile);
							// The item is updated in place so the adapter row and, if it is the
							// one loaded in the player, the player view show the new name without
							// a reload.
							item.setPath(newFile.getAbsolutePath());
							item.setTitle(text);
							if (adapter != null) {
								adapter.refreshItem(item);
							}
							if (getAudioPlayer()!=null&&getAudioPlayer().isCurrent(item)) {
					        	getAudioPlayer().showItem((MediaItem)item);
					         }
							 // Rename from the action bar happens in selection mode, which is
							 // ended once the rename succeeds.
							 if (adapter.isSelectionMode()) {
						      	    clearSelection();
							  }
					 }
				}
			}
		}
		});
		renameDialog.setInputText(FileUtils.getBaseName(currentFile, false));
		renameDialog.show();
	}
	
	/**
	 * Removal happens only when FileUtils.deleteFile succeeds. This also runs on the DeleteTask
	 * background thread.
	 */
	private void deleteItem(final BaseListItem item, boolean deleteCompletely) {
		File file = new File(item.getPath());

		if (FileUtils.deleteFile(file, mActivity) && adapter != null) {
			adapter.removeItem(item, deleteCompletely);
		}
	}

	/**
	 * Collects one URI per checked file, expanding directories through FileUtils.listFiles, and
	 * picks the send action by count: zero returns without sharing, one uses ACTION_SEND with a
	 * single EXTRA_STREAM, more use ACTION_SEND_MULTIPLE with the whole list.
	 */
	private void shareItems(List<BaseListItem> items) {
		ArrayList<Uri> fileUris = new ArrayList<Uri>();
		for (BaseListItem item : items) {
			File f = new File(item.getPath());
			if (f.isDirectory()) {
				fileUris.addAll(FileUtils.listFiles(f));
			} else {
				// Prefers a MediaStore content URI and falls back to a FileProvider or file URI;
				// see getItemContentUri.
				Uri fileUri = getItemContentUri(item.getPath());
				fileUris.add(fileUri);
			}
		}
		// The read-permission flag added below lets the receiving app open the content or
		// FileProvider URIs.
		Intent shareIntent = new Intent();
		// check action and set Intent Action
		int count = fileUris.size();
		if (count == 0) {
			return;
		} else if (count > 1) {
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE).setType(
					"audio/*");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
					fileUris);
		} else {
			Uri uri = fileUris.get(0);
			shareIntent.setAction(Intent.ACTION_SEND).setType("audio/*");
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		}
		// share file
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
		String title = getResources().getString(R.string.share_title);
		mActivity.startActivity(Intent.createChooser(shareIntent, title));
	}
	
	/**
	 * Asks for confirmation with a pluralised message, then deletes. With deleteCompletely true
	 * the items are deleted one by one on the UI thread inside the click handler; with false the
	 * work goes to DeleteTask, which shows progress and can be cancelled. The action-menu delete
	 * and the per-item delete pass true, deleteSelected passes false.
	 */
	private void confirmDelete(final List<BaseListItem> items,
			final boolean deleteCompletely) {
		
		String message = getResources().getQuantityString(
				R.plurals.delete_selection_message, items.size());
		
		deleteDialog = new QkAlertDialog.QkAlertDialogBuilder(mActivity)
				.setMessage(message)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.delete_dialog_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (deleteCompletely) {
									for (BaseListItem item : items) {
										deleteItem(item, deleteCompletely);

										// An item loaded in the player is cleared from it so the
										// player does not keep showing a deleted file.
										if (getAudioPlayer() != null
												&& getAudioPlayer().isCurrent(item)) {
											getAudioPlayer().clear();
										}
										// Checked after each removal: deleting 3 of 5 items leaves
										// 4 rows after the first, so nothing happens, then 3 after
										// the second, and 3 >= 3 ends selection mode.
										if (items.size() >= adapter
												.getItemCount()) {
											clearSelection();
										}
									}
								} else {
									// The list is handed over, but DeleteTask re-reads the checked
									// items in onPreExecute for its total count.
									new DeleteTask().execute(items);
								}
							}
						}).create();
		// Passing 0 shows the positive button in the warn colour.
		deleteDialog.setButtonWarnMode(0);
		deleteDialog.show();
		// Tint the negative button text
		Button btnNegative = deleteDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (btnNegative != null) {
			btnNegative.setTextColor(ContextCompat.getColor(mActivity, R.color.negative_button_color));
		}
	}

	/**
	 * Drives the contextual action bar that SelectionActionBar shows while items are selected.
	 * Each known menu action reports handled even when the adapter is missing, and leaving the
	 * mode clears the adapter's selection.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.list_action_mode_menu, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = false;
			switch (item.getItemId()) {
			case R.id.action_select_all:
				if (adapter != null) {
					adapter.toggleSelectAll();
				}
				result = true;
				break;
			case R.id.action_delete:
				if (adapter != null) {
					// Menu delete removes files synchronously, without the progress dialog.
					confirmDelete(adapter.getCheckedItems(), true);
				}
				result = true;
				break;
			case R.id.action_share:
				if (adapter != null) {
					shareItems(adapter.getCheckedItems());
				}
				result = true;
				break;
			case R.id.action_edit:
				if (adapter != null) {
					List<BaseListItem> items = adapter.getCheckedItems();
					if (items.size() > 0) {
						// Only the first checked item is renamed when several are selected.
						renameItem(items.get(0));
					}
				}
				result = true;
				break;
			default:
				break;
			}
			return result;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			clearSelection();
		}
	};

	/**
	 * Returns a FileProvider URI only on API levels above M when the integer system property read
	 * here is non-zero; in every other case a plain file URI.
	 */
	private Uri getFileUri(String file) {
		int abroad=SystemPropertyUtils.getInt("persist.qiku.operators.isabroad",0);
           Uri uri;
          if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M&&abroad!=0){
              uri=FileProvider.getUriForFile(mActivity, "com.dalrira.android.soundrecorder.fileprovider", new File(file));
           }else {
              uri=Uri.fromFile(new File(file));
          }
        return uri;
	}
	
	/**
	 * Looks the path up in the MediaStore files table and returns its content URI only for a row
	 * with a non-empty MIME type and audio media type, for example the files URI with /42 appended
	 * for _ID 42. A missing row, another media type, an empty MIME type or any query exception
	 * falls back to getFileUri. The elapsed time is logged.
	 */
	public Uri getItemContentUri(String filePath) {
		long tm = System.currentTimeMillis();
		Uri baseUri = null;
		Cursor c = null;
		String[] projection = new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MIME_TYPE };
		String where = MediaStore.Files.FileColumns.DATA + " = ?";
		Uri contentUri = MediaStore.Files.getContentUri("external");

		mActivity.grantUriPermission("com.android.providers.media.MediaProvider", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Log.d("OpenFileUtil", "getItemContentUri, filePath = " + filePath
				+ ", projection = " + Arrays.toString(projection)
				+ ", where = " + where + ", baseUri = " + contentUri);
		try {
			String[] args = { filePath };
			c = mActivity.getContentResolver().query(contentUri, projection, where, args, null);
			// Only the first matching row is read; moveToNext on a fresh cursor moves onto it.
			if (c != null && c.moveToNext()) {
				int type = c.getInt(c
						.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE));
				String mime = c.getString(c
						.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
				if (mime != null && !mime.equals("")) {
					if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
						baseUri = Uri.withAppendedPath(contentUri, String.valueOf(c.getLong(c
								.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID))));
					}
				}
			}
		} catch (Exception e) {
			Log.e("OpenFileUtil", "getItemContentUri Exception e = " + e);
			baseUri = null;
		} finally {
			// Closed in finally so the cursor is released on both the success and exception paths.
			if (c != null) {
				c.close();
			}
		}
		if (baseUri == null) {
			baseUri = getFileUri(filePath);
		}
		Log.d("OpenFileUtil", "getItemContentUri, time = " + (System.currentTimeMillis()-tm));
		return baseUri;
	}
	

	/**
	 * Builds the adapter for the current mode and wires its listeners; it needs recyclerView from
	 * onCreateView and a FileListActivity host, whose top and bottom layouts the selection bar
	 * uses. Root mode scans the call and FM roots plus the default record folder; folder mode
	 * scans only folderPath, with recordRoots left null.
	 */
	private void initAdapter() {
		String[] recordRoots = null;
		String[] voiceRecord;
		if (isRootFolder) {
			recordRoots = new String[] {StorageUtils.getCallRoot(), StorageUtils.getFmRoot()};
			voiceRecord = new String[] {StorageUtils.getFullFolderPath()};
		} else {
			voiceRecord = new String[] { folderPath };
		}
		adapter = new FileListRecyclerAdapter(mActivity, 
				recordRoots, voiceRecord);
		adapter.setEmptyStateListener(this);
		adapter.setSelectionStartListener(this);
		adapter.setItemPlayListener(itemPlayListener);
		// Player hooks go through audioPlayer, which may still be null, so each does nothing or
		// returns null until a player is attached.
		adapter.setPlayerListener(new FileListRecyclerAdapter.OnPlayerListener() {
			
			@Override
			public void showItem(MediaItem item) {
				if(getAudioPlayer()!=null){
					getAudioPlayer().showItem(item);
				}
				
			}
			
			@Override
			public MediaItem getPlayingItem() {
				return getAudioPlayer()!=null?getAudioPlayer().getCurrentItem():null;
			}
			
			@Override
			public void releasePlayer() {
				if(getAudioPlayer()!=null){
					getAudioPlayer().release();
				}
			}
		});
		adapter.setSelectionChangeListener(new SelectionActionBar(mActivity,
				R.layout.file_list_action_mode, actionModeCallback,((FileListActivity)mActivity).getTopLayout(),((FileListActivity)mActivity).getBottomLayout()));
		adapter.setAudioHelper(new AudioHelper() {
			@Override
			public void onDelete(MediaItem item) {
				List<BaseListItem> items = new ArrayList<BaseListItem>();
				items.add(item);
				confirmDelete(items, true);

			}

			@Override
			public void onRename(MediaItem item) {
				renameItem(item);
			}

			@Override
			public void onOpen(MediaItem item) {
				openItem(item);
			}

			// Runs when a player is attached for a row: remembers the open position, keeps the
			// player for the other callbacks, scrolls to the row and loads that recording's marks.
			// mMarkTimeList is cleared and refilled from the MarkBean rows whose audioId equals
			// the item's id; with no rows the emptied list is still handed to the player. On a
			// query or parse error the trace is printed and setMarkTimeList is skipped.
			@Override
			public void onPlayerAttached(int position, PlayerController player,MediaItem playItem) {
				adapter.setOpenedPosition(position);
				audioPlayer = player;
				recyclerView.smoothScrollToPosition(position);
				 if (playItem != null) {
					 try {
						 mMarkTimeList.clear();
						long audioId = playItem.getId();
						ArrayList<MarkBean> markList = (ArrayList<MarkBean>) markDao.queryBuilder().where()
								.eq("audioId", audioId).query();
						MarkBean mb = new MarkBean();
						if (markList != null && markList.size() > 0) {
							RecorderUtils.parseMarkTimes(mb,
									markList, mMarkTimeList);
						}
						if (player != null) {
							player.setMarkTimeList(mMarkTimeList);
						}
					} catch (SQLException | IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		});
		recyclerView.setAdapter(adapter);
	}
	
	/**
	 * Counts rows in the call-record content provider to decide whether the call-record entry is
	 * shown, and publishes the result in RecorderUtils.hasCallRecords. A null cursor hides the
	 * entry but leaves mCallRecordCount and the flag as they were.
	 */
	private void updateCallRecordVisibility() {
		Cursor mCursor = mActivity.getContentResolver().query(
				Uri.parse("content://com.dalrira.android.provider.call.records/record"),
				null, null, null, null);
		if (mCursor == null) {
			mCallRecordListLayout.setVisibility(View.GONE);
			
		} else {
			mCallRecordCount = mCursor.getCount();
			mCursor.close();
			if (mCallRecordCount <= 0) {
				RecorderUtils.hasCallRecords = false;
				mCallRecordListLayout.setVisibility(View.GONE);
			} else {
				RecorderUtils.hasCallRecords = true;
				mCallRecordListLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Shows the empty view, and ends selection, only when the list has no items and no call
	 * records were counted; the call-record entry counts as content.
	 */
	private void updateEmptyView() {
		if (adapter == null || adapter.getItemCount() <= 0) {
			if (mCallRecordCount <= 0) {
				emptyLayout.setVisibility(View.VISIBLE);
				clearSelection();
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Creates the adapter and loader callback on the first call, or again if either is missing,
	 * then asks the LoaderManager for the loader keyed by the layout id; initLoader reuses an
	 * existing loader with that id rather than starting another.
	 */
	public void startLoader() {
		if (mCursorLoaderCallBack== null
				|| adapter == null) {
			initAdapter();
			
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			String selection = "";
			
			// With a configured record folder both LIKE clauses match that same folder; otherwise
			// the default normal and FM record folders are matched.
			if (RecordConfig.isConfigFound()&& !RecordConfig.getFolder().equals("")) {
				selection = "_data like '%"+RecordConfig.getFolder()+"/%'  or _data like '%" + RecordConfig.getFolder()+ "/%'";
			} else {
				selection = "_data like '%/My Records/Normal Records/%' or _data like '%/My Records/FM Records/%'";	
			}
			
			// Rows are sorted newest modified first, with equal times ordered by title descending.
			mCursorLoaderCallBack = new CursorLoaderCallBack(
					mActivity, adapter, uri, selection, null,
					MediaStore.Audio.AudioColumns.DATE_MODIFIED + " DESC"+", "+MediaStore.Audio.Media.TITLE + " DESC",
					CursorLoaderCallBack.ContentMode.COMMON);
			
		}
		
		mActivity.getLoaderManager().initLoader(
				R.layout.file_list_fragment, null, mCursorLoaderCallBack);
		
	}
	
	public void clearSelection() {
		if (adapter != null) {
			adapter.clearSelection();
		}
	}

	/**
	 * Keeps the row that started selection mode on screen.
	 */
	@Override
	public void onSelectionStarted(int position) {
		if(recyclerView!=null){
			recyclerView.scrollToPosition(position);
		}
	}

	/**
	 * Plays startItem through the host when given; otherwise plays the first checked item and
	 * leaves selection mode. Nothing happens unless the host is a FileListActivity and the adapter
	 * exists.
	 */
	public void openItem(MediaItem startItem) {
		if (mActivity instanceof FileListActivity && adapter != null) {
			if (startItem != null) {
				((FileListActivity) mActivity).onPlay(startItem);
			} else {
				List<BaseListItem> audios = adapter.getCheckedItems();
				if (audios.size() > 0) {
					((FileListActivity) mActivity)
							.onPlay((MediaItem) audios.get(0));
					clearSelection();
				}
			}
		}
	}

	public PlayerController getAudioPlayer() {
		return audioPlayer;
	}
	
	public void selectAll() {
		if (adapter != null) {
			adapter.toggleSelectAll();
		}
	}
	
	public void editFirstItem() {
		if (adapter != null) {
			List<BaseListItem> audios = adapter.getCheckedItems();
			if (audios.size() > 0) {
				renameItem(audios.get(0));
			}
		}
	}
	
	/**
	 * Unlike the action-menu delete, this path deletes in DeleteTask behind a progress dialog.
	 */
	public void deleteSelected() {
		if (adapter != null) {
			confirmDelete(adapter.getCheckedItems(), false);
		}
	}
	
	public void shareSelected() {
		if (adapter != null) {
			shareItems(adapter.getCheckedItems());
		}
	}
	
	public void dismissDeleteDialog() {
		if ((deleteDialog != null)) {
			if (deleteDialog.isShowing()) {
				deleteDialog.dismiss();				
			}
		}
	}
	
	/**
	 * Shows the display path of the first checked item and returns without a dialog when nothing
	 * is checked. It reads the adapter directly, so it expects startLoader to have built it.
	 */
	public void showDetailDialog() {
		List<BaseListItem> items = adapter.getCheckedItems();
		if ((items == null) || (items.size() <= 0)) {
			return;
		}
		detailDialog= new QkAlertDialog.QkAlertDialogBuilder(mActivity)
		        .setMessage(StorageUtils.toDisplayPath(items.get(0).getPath(), getContext()))
				.setTitle(R.string.record_detail)
				.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		detailDialog.show();
	}
	
	public void dismissDetailDialog() {
		if ((detailDialog != null)) {
			if (detailDialog.isShowing())
				detailDialog.dismiss();
		}
	}
	
	/**
	 * Adapter callback when the list empties: the empty view appears only if no call records were
	 * counted, and this method only ever makes it visible.
	 */
	@Override
	public void onEmpty() {
		 if (mCallRecordCount <= 0) {
		     emptyLayout.setVisibility(View.VISIBLE);
			 clearSelection();
		 }
	}

	@Override
	public void onNotEmpty() {
		emptyLayout.setVisibility(View.GONE);
	}

	/**
	 * Loading starts here, after onCreateView, because initAdapter uses recyclerView. On M and
	 * above it starts only if PermissionUtils.checkPermission reports the play permission, and any
	 * exception from startLoader is swallowed.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (PermissionUtils.checkPermission(
					mActivity,
					PermissionUtils.PermissionType.PLAY,
					1)) {
				try {
					startLoader();
				} catch (Exception e) {
				}
			}
		} else {
			try {
				startLoader();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Both onAttach overloads do the same cast, so itemPlayListener is set whichever one the
	 * platform calls; a host that does not implement OnItemPlayListener fails with a
	 * ClassCastException.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	itemPlayListener = (FileListRecyclerAdapter.OnItemPlayListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " didn't implement ItemOnMarkListListener");
		}
    }
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			itemPlayListener = (FileListRecyclerAdapter.OnItemPlayListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					context.toString() + " didn't implement ItemOnMarkListListener");
		}
	}

	/**
	 * Only the call-record entry is handled; it starts the call-record screen, choosing the intent
	 * action by whether the platform is O or later.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_record_layout:
			Intent intent = new Intent();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			    intent.setAction("qiku.intent.action.CALL_RECORD");
			}else {
			    intent.setAction("android.intent.action.CALL_RECORD");
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readArguments(getArguments());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates the list and sets mActivity, which most other methods use, then prepares the
		// mark DAO and mark list used when a player attaches. If getMarkDao throws, the trace is
		// printed and markDao stays null.
		View view = inflater.inflate(R.layout.file_list_fragment, container,
				false);
		mActivity = getActivity();
		recyclerView = view
				.findViewById(R.id.recycler_view);
		emptyLayout = view.findViewById(R.id.list_empty);
		ListLinearLayoutManager layoutManager = new ListLinearLayoutManager(
				mActivity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(null);

		// Set the divider
		DividerItemDecoration dividerDecoration = new DividerItemDecoration(
				mActivity, DividerItemDecoration.VERTICAL);
		dividerDecoration.setDrawable(getResources().getDrawable(
				R.drawable.recyclerview_divider));
		recyclerView.addItemDecoration(dividerDecoration);

		mCallRecordLayout = view
				.findViewById(R.id.call_record_layout);
		mCallRecordLayout.setOnClickListener(this);
		mCallRecordListLayout = view
				.findViewById(R.id.call_record_linear_layout);
		
		databaseHelper = DatabaseHelper.getInstance(mActivity);
		try {
			markDao = databaseHelper.getMarkDao();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		mMarkTimeList = new ArrayList<MarkTimeBean>();
		return view;
	}

	@Override
	public void onDestroy() {
		// Stops any attached player before the fragment goes away.
		if(audioPlayer!=null){
			audioPlayer.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) {
			adapter.syncCheckedItems();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Call records are counted first because updateEmptyView reads mCallRecordCount.
		updateCallRecordVisibility();
		updateEmptyView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	/**
	 * Deletes items in the background while a progress dialog shows the count and percent. The
	 * cancel button only sets isCancel, which the loop checks before each item, so the item being
	 * deleted still finishes.
	 */
	class DeleteTask extends AsyncTask<List<BaseListItem>, Integer, Integer> {

		private List<BaseListItem> items;
		private NumberFormat numberFormat;
		private int updateStep = 1;
		private int totalCount = 0;
		private boolean isCancel = false;
		
		private QkProgressView progressBar;
		private QkAlertDialog progressDialog;
		private TextView progressNumberTv, totalNumberTv, percentTv;

		@Override
		protected Integer doInBackground(List<BaseListItem>... lists) {
			isDeleting = true;
			int deleteNumber = 0;
			for (BaseListItem item : lists[0]) {
				// The flag is reset so the task ends with isCancel false.
				if (isCancel) {
					isCancel = false;
					break;
				}
				deleteNumber++;
				deleteItem(item, false);
				publishProgress(deleteNumber);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The total shown in the dialog comes from the adapter's checked items at this moment,
			// not from the list passed to execute.
			items = adapter.getCheckedItems();
			numberFormat = NumberFormat.getInstance();
			totalCount = items.size();
			LayoutInflater mInflater = LayoutInflater.from(getContext());
			View mProgressView = mInflater.inflate(R.layout.linear_progress_view, null);
			progressBar = mProgressView.findViewById(R.id.linear_Progress);
			progressNumberTv = mProgressView.findViewById(R.id.progressnumber);
			progressNumberTv.setText("0");
			totalNumberTv = mProgressView.findViewById(R.id.totalnumber);
			totalNumberTv.setText("/" + totalCount);
			percentTv = mProgressView.findViewById(R.id.current_progress);
			progressBar.setType(QkProgressView.LINEAR);
			progressBar.setHasAnimation(false);
			progressBar.setMax(totalCount);
			progressDialog = new QkAlertDialog.QkAlertDialogBuilder(getContext())
					.setView(mProgressView)
					.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isCancel = true;
							dialog.dismiss();
						}
					})
					.create();
			// Back presses and outside touches do not close it, so it closes only through its
			// cancel button or onDeleteFinished.
			progressDialog.setCancelable(false);
			progressDialog.show();

			updateStep = items.size() / 100;
			if (updateStep == 0) {
				updateStep = 1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDeleteFinished(result);
		}

		/**
		 * Runs on the UI thread after the loop ends, including after a cancel: closes the dialog,
		 * ends selection mode and lowers the static isDeleting flag.
		 */
		protected void onDeleteFinished(Integer result) {
			progressDialog.dismiss();
			clearSelection();
			isDeleting = false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		/**
		 * Shows the count and a whole-number percent. The fraction goes through the default-locale
		 * NumberFormat, index 1 is forced to a dot and the text is parsed back: 1 of 4 gives 0.25
		 * or 0,25, both read as 0.25 and shown as 25%; 1 of 3 gives 0.333, shown as 33%; 4 of 4
		 * formats as 1 and shows 100%.
		 */
		protected void updateProgress(Integer... values) {
			progressNumberTv.setText("" + values[0]);
			char[] digits = numberFormat.format(((float) values[0].intValue()) / totalCount).toCharArray();
			// Put '.' in place of the formatted decimal separator so the text parses as a double
			if (digits.length > 2) {
				digits[1] = '.';
			}
			String percentText = new String(digits);
			progressBar.setProgress(values[0].floatValue());
			try {
				// Text that still fails to parse is printed and the percent label keeps its
				// previous value.
				percentTv.setText((int) (Double.parseDouble(percentText) * 100.0) + "%");
			} catch (NumberFormatException numberFormatException) {
				numberFormatException.printStackTrace();
			}
		}
	}
}
