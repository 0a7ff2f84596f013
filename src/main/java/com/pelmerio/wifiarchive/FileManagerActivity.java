/*
 * Shows a browsable list of storage volumes, media categories, favorites and folder contents, and
 * lets the user navigate, search, sort and manage files. Taps go through execute, which pushes the
 * opened entry onto HistoryManager and fills the shared FileAdapter; back pops that stack and
 * restores the parent's scroll position. The sortBy string, saved in preferences, orders every
 * list via sortFiles. Typing in the keyword box starts a SearchTask that walks from the current
 * level and streams matches into the adapter, gated by the shared searchEnabled flag and the
 * task's own cancel state.
 */
package com.pelmerio.wifiarchive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmerio.globallib.app.AdvancedDialog;
import com.pelmerio.globallib.app.MenuDialog;
import com.pelmerio.globallib.util.AdsBuilder;
import com.pelmerio.globallib.util.FileTools;
import com.pelmerio.globallib.util.StringUtils;
import com.pelmerio.globallib.widget.MenuAdapter;
import com.pelmerio.wifiarchive.filemanager.FavoriteFiles;
import com.pelmerio.wifiarchive.filemanager.FileAdapter;
import com.pelmerio.wifiarchive.filemanager.FileInfo;
import com.pelmerio.wifiarchive.filemanager.MediaFiles;
import com.pelmerio.wifiarchive.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressLint("StringFormatMatches")
public class FileManagerActivity extends Activity {
	/**
	 * Stack of opened entries; when it is empty the root list of volumes and categories is shown,
	 * and its last entry is what reload, search and the create actions act on.
	 */
	private final HistoryManager historyManager = new HistoryManager();
	private ListView listView;
	private EditText etKeyword;
	private FileAdapter adapter;
	private TextView tvCurrentPath;
	private FavoriteFiles favoriteFiles;
	/**
	 * The running search, or null when none; cleared by cancelSearchTask and by onPostExecute.
	 */
	private SearchTask searchTask = null;
	private SharedPreferences preferences;
	/**
	 * Shared with the background walk and with onProgressUpdate, which both stop as soon as
	 * cancelSearchTask clears it.
	 */
	private boolean searchEnabled = false;
	/**
	 * Field and order joined by a dash, e.g. "type-desc"; a saved "sort_by" value replaces it in
	 * onCreate.
	 */
	private String sortBy = "type-desc";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		new AdsBuilder(this, R.id.LLAdMob, getString(R.string.admob_unit_id)).load();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		sortBy = preferences.getString("sort_by", sortBy);
		tvCurrentPath = findViewById(R.id.TVCurrentPath);
		etKeyword = findViewById(R.id.ETKeyword);
		favoriteFiles = new FavoriteFiles(this);
		listView = findViewById(R.id.ListView);
		listView.setEmptyView(findViewById(R.id.TVEmptyListView));
		// The running search is cancelled before navigating, so its late results are not appended
		// to the list that execute is about to replace.
		listView.setOnItemClickListener((parent, v, position, id) -> {
			cancelSearchTask();
			execute(adapter.getItem(position), true);
		});
		final Activity context = this;
		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			final FileInfo fi = adapter.getItem(position);
			int fileType = fi.getType();
			// only directories and files have options
			if (fileType != FileInfo.T_DIRECTORY && fileType != FileInfo.T_FILE) {
				return true;
			}
			// The order here fixes the indexes handled by the switch below: 0 rename, 1 delete, 2
			// share, 3 favorite toggle, 4 information.
			ArrayList<MenuAdapter.MenuItem> items = new ArrayList<MenuAdapter.MenuItem>() {{
				add(new MenuAdapter.MenuItem(getString(R.string.rename)));
				add(new MenuAdapter.MenuItem(getString(R.string.delete)));
				add(new MenuAdapter.MenuItem(getString(R.string.share)));
				// The label reflects the favorite state at the moment the menu opens, matching
				// what case 3 then toggles.
				add(new MenuAdapter.MenuItem(getString(favoriteFiles.contains(fi.getPath()) ? R.string.remove_from_favorites : R.string.add_to_favorites)));
				add(new MenuAdapter.MenuItem(getString(R.string.information)));
			}};
			MenuDialog dialog = new MenuDialog(FileManagerActivity.this);
			dialog.setItems(items);
			dialog.setTitle(getString(R.string.options));
			dialog.setOnItemClickListener((item, which, v) -> {
				switch (which) {
					case 4:
						showInformationDialog(fi);
						break;
					case 3:
						String path = fi.getPath();
						// Only removal reloads, so that when the favorites list is the level being
						// shown the removed entry disappears from it.
						if (favoriteFiles.contains(path)) {
							favoriteFiles.remove(path);
							reload();
						} else {
							favoriteFiles.add(path);
						}
						break;
					case 2:
						if (fi.getType() != FileInfo.T_FILE) {
							Toast.makeText(context, R.string.only_files_can_be_sent, Toast.LENGTH_SHORT).show();
							return;
						}
						shareFile(fi);
						break;
					case 1:
						String message = String.format(getString(R.string.do_you_really_want_to_delete), fi.getName());
						// The file is deleted only when the user answers yes, then the current
						// level is reloaded.
						AdvancedDialog.showQuestion(context, getString(R.string.confirmation), message, AdvancedDialog.BUTTON_YESNO, button -> {
							if (button == AdvancedDialog.RESULT_YES) {
								FileTools.delete(fi.toFile());
								reload();
							}
						});
						break;
					case 0:
						// The prompt starts with the current name, and the new name is placed in
						// the same parent folder.
						AdvancedDialog.showPrompt(context, getString(R.string.new_name), fi.getName(), (value, editText) -> {
							File file = fi.toFile();
							file.renameTo(new File(file.getParent(), value));
							reload();
							return true;
						});
						break;
				}
			});
			dialog.create();
			dialog.show();
			return true;
		});
		etKeyword.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Every keystroke restarts the search with the trimmed text; clearing the box returns
			// to the current level.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				search(s.toString().trim());
			}
		});
		adapter = new FileAdapter(this);
		listView.setAdapter(adapter);

		// Null asks loadFiles for the root list, and refresh sets the label for an empty history.
		loadFiles(null);
		historyManager.refresh();
	}

	/**
	 * Re-runs the last history entry without pushing it again; with an empty history last returns
	 * null and execute reloads the root.
	 */
	private void reload() {
		execute(historyManager.last(), false);
	}

	private void shareFile(FileInfo fi) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fi.getExtension());
		intent.setType(mime != null ? mime : "*/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fi.toFile()));
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		cancelSearchTask();
		if (historyManager.isEmpty()) {
			super.onBackPressed();
		} else {
			historyManager.back();
		}
	}

	public void cancelSearchTask() {
		// The flag is cleared first so the recursive walk and any queued progress updates stop
		// even for a task already finished.
		searchEnabled = false;
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
	}

	/**
	 * An empty keyword reloads the current level and refresh replaces the "searching" counter in
	 * the label; a non-empty one clears the list, shows a count of 0 and starts a new task after
	 * the previous one was cancelled.
	 */
	private void search(String keyword) {
		cancelSearchTask();
		if (keyword.equals("")) {
			reload();
			historyManager.refresh(); // restore the current path label
		} else {
			searchEnabled = true;
			adapter.clear();
			tvCurrentPath.setText(String.format(getString(R.string.searching), 0));
			searchTask = new SearchTask();
			searchTask.execute(keyword);
		}
	}

	/**
	 * listFiles returns null for non-directories or unreadable folders, which counts as zero
	 * entries.
	 */
	private int getEntryCount(File file) {
		File[] files = file.listFiles();
		return files != null ? files.length : 0;
	}

	/**
	 * Builds the fixed root category entries, which carry a label, type and count but no path.
	 */
	private FileInfo createFileInfo(int labelId, int type, int count) {
		FileInfo info = new FileInfo();
		info.setName(getString(labelId));
		info.setType(type);
		info.setCount(count);
		return info;
	}

	/**
	 * A null file builds the root list: each existing storage volume followed by five category
	 * entries. Otherwise the non-hidden children of the folder are listed; if listFiles returns
	 * null the loop throws, the catch logs it and the list shows empty.
	 */
	public void loadFiles(File file) {
		ArrayList<FileInfo> itemList = new ArrayList<>();
		if (file == null) {
			List<StorageUtils.StorageInfo> list = StorageUtils.getStorageList(this);
			for (StorageUtils.StorageInfo sdcard : list) {
				File sdcardFile = sdcard.toFile();
				// Volumes whose path does not exist are left out of the root list.
				if (sdcardFile.exists()) {
					FileInfo info = new FileInfo();
					info.setName(sdcard.getName());
					info.setSize(sdcardFile.getTotalSpace());
					info.setFreeSpace(sdcardFile.getFreeSpace());
					info.setModifiedDate(sdcardFile.lastModified());
					info.setPath(sdcard.path);
					info.setType(FileInfo.T_STORAGE_UNIT);
					itemList.add(info);
				}
			}
			itemList.add(createFileInfo(R.string.images, FileInfo.T_DIRECTORY_IMAGE, MediaFiles.getCount(this, FileInfo.T_DIRECTORY_IMAGE)));
			itemList.add(createFileInfo(R.string.musics, FileInfo.T_DIRECTORY_MUSIC, MediaFiles.getCount(this, FileInfo.T_DIRECTORY_MUSIC)));
			itemList.add(createFileInfo(R.string.videos, FileInfo.T_DIRECTORY_VIDEO, MediaFiles.getCount(this, FileInfo.T_DIRECTORY_VIDEO)));
			itemList.add(createFileInfo(R.string.applications, FileInfo.T_APPLICATION, ApplicationsActivity.getCount(this)));
			itemList.add(createFileInfo(R.string.favorites, FileInfo.T_DIRECTORY_FAVORITE, favoriteFiles.getCount()));
		} else {
			File[] files = file.listFiles();
			try {
				for (File f : files) {
					if (!f.isHidden()) {
						FileInfo info = new FileInfo();
						info.setName(f.getName());
						info.setModifiedDate(f.lastModified());
						info.setPath(f.getPath());
						// An entry that is neither a directory nor a file keeps the default type
						// and size.
						if (f.isDirectory()) {
							info.setCount(getEntryCount(f));
							info.setType(FileInfo.T_DIRECTORY);
						} else if (f.isFile()) {
							info.setType(FileInfo.T_FILE);
							info.setSize(f.length());
						}
						itemList.add(info);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sortFiles(itemList);
		adapter.setData(itemList);
	}

	/**
	 * A sortBy value without a dash throws on the second token; the catch then leaves the list in
	 * its loaded order.
	 */
	private void sortFiles(ArrayList<FileInfo> itemList) {
		try {
			String[] sortByTokens = sortBy.split("\\-");
			final String value = sortByTokens[0];
			final boolean asc = sortByTokens[1].equals("asc");
			final boolean desc = sortByTokens[1].equals("desc");
			Collections.sort(itemList, new Comparator<FileInfo>() {
				public int compare(FileInfo o1, FileInfo o2) {
					// For names, i1 and i2 hold compareTo in both directions, so "a" against "b"
					// gives i1 negative and i2 positive, and the shared comparison below orders
					// them like numbers.
					long i1 = 0, i2 = 0;
					if (value.equals("name")) {
						i1 = o1.getName().compareTo(o2.getName());
						i2 = o2.getName().compareTo(o1.getName());
					} else if (value.equals("modified_date")) {
						i1 = o1.getModifiedDate();
						i2 = o2.getModifiedDate();
					} else if (value.equals("type")) {
						i1 = o1.getType();
						i2 = o2.getType();
					} else if (value.equals("size")) {
						i1 = o1.getSize();
						i2 = o2.getSize();
					}
					// With asc, a larger value sorts after a smaller one; with desc it sorts
					// before. For sizes 10 and 5 under "size-desc", i1 > i2 returns -1 and 10
					// comes first.
					if (i1 > i2) {
						return asc ? 1 : -1;
					} else if (i1 < i2) {
						return desc ? 1 : -1;
					}
					return 0;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With addToHistory false, as in reload and back, the list is refreshed without adding a
	 * history level.
	 */
	private void execute(FileInfo fi, boolean addToHistory) {
		// A null entry, as returned by an empty history, means the root list.
		if (fi == null) {
			loadFiles(null);
			return;
		}
		switch (fi.getType()) {
			case FileInfo.T_DIRECTORY:
			case FileInfo.T_STORAGE_UNIT:
				// save runs before the new contents are loaded, so it records the scroll position
				// of the parent list still on screen.
				if (addToHistory) {
					historyManager.save(fi);
				}
				loadFiles(fi.toFile());
				break;
			case FileInfo.T_DIRECTORY_IMAGE:
			case FileInfo.T_DIRECTORY_VIDEO:
			case FileInfo.T_DIRECTORY_MUSIC:
				// Media categories are loaded through MediaFiles and sorted like folders.
				ArrayList<FileInfo> items = MediaFiles.load(this, fi.getType());
				sortFiles(items);
				if (addToHistory) {
					historyManager.save(fi);
				}
				adapter.setData(items);
				break;
			case FileInfo.T_FILE:
				// Files are opened in another app and are not pushed onto the history.
				open(fi);
				break;
			case FileInfo.T_DIRECTORY_FAVORITE:
				items = favoriteFiles.load();
				sortFiles(items);
				if (addToHistory) {
					historyManager.save(fi);
				}
				adapter.setData(items);
				break;
			case FileInfo.T_APPLICATION:
				// Applications open in their own activity, so the history stays unchanged.
				startActivity(new Intent(this, ApplicationsActivity.class));
				break;
		}
	}

	private void open(FileInfo fi) {
		try {
			// FileProvider needs a provider declared with this exact authority, or getUriForFile
			// throws; that and a missing viewer app both end in the catch and its toast.
			Uri fileUri = FileProvider.getUriForFile(this, "com.example.wifiarchive.fileprovider", new File(fi.getPath()));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fi.getExtension());
			// The read grant lets the receiving app open the content URI.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(fileUri, mime);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.this_file_can_not_be_opened), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a small HTML-formatted text view with name, type, date, size and path and shows it in
	 * a dialog with a single OK button.
	 */
	private void showInformationDialog(FileInfo fi) {
		TextView textView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout container = new RelativeLayout(this);
		params.setMargins(8, 8, 8, 8);

		textView.setLayoutParams(params);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		String size = null;
		String type = null;
		switch (fi.getType()) {
			// Storage volumes show the size set from their total space in loadFiles and are
			// labelled as folders.
			case FileInfo.T_STORAGE_UNIT:
				size = fi.getFormattedSize();
				type = getString(R.string.folder);
				break;

			case FileInfo.T_FILE:
				size = fi.getFormattedSize();
				type = getString(R.string.file) + " " + fi.getExtension().toUpperCase();
				break;

			case FileInfo.T_DIRECTORY:
				// Folder size is computed at the moment the dialog opens by FileTools.getSize on
				// the folder.
				size = FileTools.formatBytes(FileTools.getSize(fi.toFile()));
				type = getString(R.string.folder);
				break;

			case FileInfo.T_DIRECTORY_IMAGE:
			case FileInfo.T_DIRECTORY_MUSIC:
			case FileInfo.T_DIRECTORY_VIDEO:
				size = FileTools.formatBytes(MediaFiles.getSize(this, fi.getType()));
				type = getString(R.string.folder);
				break;

			// Favorites get no size or type; both become empty strings below.
			case FileInfo.T_DIRECTORY_FAVORITE:
				break;
		}

		if (size == null) {
			size = "";
		}
		if (type == null) {
			type = "";
		}

		String path = fi.getPath();
		// Category entries have no path, so a dash is shown instead.
		if (path == null || path.equals("")) {
			path = "—";
		}

		textView.setText(Html.fromHtml("<b>" + getString(R.string.name) + ":</b> " + fi.getName() +
			"<br /><b>" + getString(R.string.type) + ":</b> " + type +
			"<br /><b>" + getString(R.string.modified_date) + ":</b> " + fi.getFormattedModifiedDate() +
			"<br /><b>" + getString(R.string.size) + ":</b> " + size +
			"<br /><b>" + getString(R.string.path) + ":</b> " + path));

		container.setLayoutParams(params);
		container.addView(textView);

		AdvancedDialog.Builder builder = new AdvancedDialog.Builder(this);
		builder.setTitle(getString(R.string.information));
		builder.setContentView(container);
		builder.setPositiveButton(getString(R.string.ok), null);
		AdvancedDialog infoDialog = builder.create();
		infoDialog.show();
	}

	/**
	 * fi is the current level taken when the menu opened; it is null at the root.
	 */
	private void createFolder(FileInfo fi) {
		// folders can only be created inside a directory or a storage root
		if (fi == null || fi.getType() != FileInfo.T_DIRECTORY && fi.getType() != FileInfo.T_STORAGE_UNIT) {
			Toast.makeText(this, R.string.you_can_not_create_a_folder_here, Toast.LENGTH_SHORT).show();
		} else {
			AdvancedDialog.showPrompt(this, getString(R.string.create_folder), (value, editText) -> {
				File newFolder = new File(fi.toFile(), value);
				// An existing folder of that name is reported and nothing is created.
				if (newFolder.isDirectory()) {
					Toast.makeText(FileManagerActivity.this, R.string.there_is_already_a_folder_with_that_name, Toast.LENGTH_SHORT).show();
					return false;
				}
				newFolder.mkdir();
				reload();
				return true;
			});
		}
	}

	private void createFile(FileInfo fi) {
		// files can only be created inside a directory or a storage root
		if (fi == null || fi.getType() != FileInfo.T_DIRECTORY && fi.getType() != FileInfo.T_STORAGE_UNIT) {
			Toast.makeText(this, R.string.you_can_not_create_a_file_here, Toast.LENGTH_SHORT).show();
		} else {
			// The prompt is prefilled with the "new file" label plus ".txt".
			AdvancedDialog.showPrompt(this, getString(R.string.new_file) + ".txt", (value, editText) -> {
				File newFile = new File(fi.toFile(), value);
				// An existing file of that name is only reported; otherwise a failure of
				// createNewFile shows an error toast, and the level is reloaded in both cases.
				if (newFile.isFile()) {
					Toast.makeText(FileManagerActivity.this, R.string.there_is_already_a_file_with_that_name, Toast.LENGTH_SHORT).show();
					return true;
				} else {
					try {
						newFile.createNewFile();
					} catch (IOException e) {
						Toast.makeText(FileManagerActivity.this, R.string.error_on_create_file, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				reload();
				return true;
			});
		}
	}

	/**
	 * Keeps the opened entries in order together with the list scroll position each was opened
	 * from, and writes the path label from their names.
	 */
	public class HistoryManager {
		private ArrayList<HistoryItem> historyItems = new ArrayList<>();

		public boolean isEmpty() {
			return historyItems.size() == 0;
		}

		/**
		 * History [Internal, DCIM] gives "Internal/DCIM"; an empty history shows the folders
		 * label.
		 */
		public void refresh() {
			String path = "";
			for (HistoryItem item : historyItems) {
				path += (path.equals("") ? "" : "/") + item.fileInfo.getName();
			}
			tvCurrentPath.setText(path.equals("") ? getString(R.string.folders) : path);
		}

		/**
		 * Stores the position of the first visible row and its pixel offset before the new level
		 * replaces the list data.
		 */
		public void save(FileInfo fi) {
			int firstVisiblePosition = listView.getFirstVisiblePosition();
			View item = listView.getChildAt(0);
			// getTop is negative when the top row is partly scrolled off, e.g. -30 with no padding
			// gives -30, which setSelectionFromTop later restores.
			int scroll = item != null ? item.getTop() - listView.getPaddingTop() : 0;
			historyItems.add(new HistoryItem(fi, firstVisiblePosition, scroll));
			refresh();
		}

		public FileInfo last() {
			return historyItems.size() > 0 ? historyItems.get(historyItems.size() - 1).fileInfo : null;
		}

		/**
		 * Pops the last entry, reloads the new last one without pushing (null means the root) and
		 * then applies the popped entry's saved offset, which was captured while that parent list
		 * was showing.
		 */
		public void back() {
			int firstVisibleItem = 0;
			int firstVisibleItemScroll = 0;
			if (historyItems.size() > 0) {
				int lastItemIndex = historyItems.size() - 1;
				HistoryItem lastHistoryItem = historyItems.get(lastItemIndex);
				firstVisibleItem = lastHistoryItem.firstVisibleItem;
				firstVisibleItemScroll = lastHistoryItem.scrollTop;
				historyItems.remove(lastItemIndex);
			}
			execute(last(), false);
			listView.setSelectionFromTop(firstVisibleItem, firstVisibleItemScroll);
			refresh();
		}

		/**
		 * One history level: the opened entry and the scroll state of the list it was opened from.
		 */
		public class HistoryItem {
			public final FileInfo fileInfo;
			public final int firstVisibleItem;
			public final int scrollTop;

			public HistoryItem(FileInfo fileInfo, int firstVisibleItem, int scrollTop) {
				this.fileInfo = fileInfo;
				this.firstVisibleItem = firstVisibleItem;
				this.scrollTop = scrollTop;
			}
		}
	}

	/**
	 * Searches in the background and hands each match to the UI thread through publishProgress;
	 * count is the number of matches shown so far.
	 */
	public class SearchTask extends AsyncTask<String, FileInfo, Void> {
		private int count = 0;

		private void loadFilesR(File file, String keyword) {
			// Checked on each level so that cancelSearchTask stops the recursive walk. The task's own
			// cancel also counts, as the next search has already set searchEnabled again.
			if (!searchEnabled || isCancelled()) {
				return;
			}
			File[] files = file.listFiles();
			try {
				// Names are matched case-insensitively against the already lowercased keyword, and
				// every directory is descended into whether it matched or not, so a matching
				// folder is both listed and searched.
				for (File f : files) {
					String name = f.getName();
					if (name.toLowerCase().contains(keyword)) {
						FileInfo info = new FileInfo();
						info.setName(name);
						info.setModifiedDate(f.lastModified());
						info.setPath(f.getPath());
						info.setTag(keyword);
						if (f.isDirectory()) {
							info.setCount(getEntryCount(f));
							info.setType(FileInfo.T_DIRECTORY);
						} else if (f.isFile()) {
							info.setType(FileInfo.T_FILE);
							info.setSize(f.length());
						}
						publishProgress(info);
					}
					if (f.isDirectory()) {
						loadFilesR(f, keyword);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String... strings) {
			// The keyword is lowercased once here; names are lowercased per comparison.
			String keyword = strings[0].toLowerCase();
			// An empty history searches every existing storage volume; otherwise only the current
			// level is searched.
			if (historyManager.isEmpty()) {
				List<StorageUtils.StorageInfo> list = StorageUtils.getStorageList(FileManagerActivity.this);
				for (StorageUtils.StorageInfo storage : list) {
					File file = storage.toFile();
					if (file.exists()) {
						loadFilesR(file, keyword);
					}
				}
			} else {
				FileInfo fi = historyManager.last();
				// Types not listed here, such as the favorites list, find nothing and the search
				// ends with a count of 0.
				switch (fi.getType()) {
					case FileInfo.T_DIRECTORY:
					case FileInfo.T_STORAGE_UNIT:
						loadFilesR(fi.toFile(), keyword);
						break;
					case FileInfo.T_DIRECTORY_IMAGE:
					case FileInfo.T_DIRECTORY_VIDEO:
					case FileInfo.T_DIRECTORY_MUSIC:
						// Media categories match on file names read from the media store's data
						// column, without walking folders; their results carry no type.
						String column = MediaFiles.getDataColumn(fi.getType());
						String[] projection = { column };
						Uri uri = MediaFiles.getMediaContentUri(fi.getType());
						Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
						while (cursor.moveToNext()) {
							File file = new File(cursor.getString(cursor.getColumnIndex(column)));
							String name = file.getName();
							if (name.toLowerCase().contains(keyword)) {
								FileInfo info = new FileInfo();
								info.setName(name);
								info.setSize(file.length());
								info.setModifiedDate(file.lastModified());
								info.setTag(keyword);
								info.setPath(file.getPath());
								publishProgress(info);
							}
						}
						cursor.close();
						break;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(FileInfo... values) {
			super.onProgressUpdate(values);
			// Progress posted before a cancel can still arrive afterwards, even once the next search
			// has set searchEnabled again: the task's own cancel keeps those stale results out.
			if (!searchEnabled || isCancelled()) {
				return;
			}
			// count rises only for results actually added to the list.
			count++;
			adapter.addItem(values[0]);
			tvCurrentPath.setText(String.format(getString(R.string.searching), count));
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			tvCurrentPath.setText(String.format(getString(R.string.search_done), count));
			searchTask = null;
		}
	}

	/**
	 * Opens the options menu; indexes are 0 create folder, 1 create file, 2 order by, 3 exit. The
	 * order-by row shows the current sort, e.g. "type-desc" gives the label for "type" plus "
	 * (descending)".
	 */
	public void onBTMenuClick(View v) {
		String[] sortByTokens = sortBy.split("\\-");
		String toggle = "";
		if (sortByTokens.length > 1) {
			if (sortByTokens[1].equals("asc")) {
				toggle = " (" + getString(R.string.ascending) + ")";
			} else if (sortByTokens[1].equals("desc")) {
				toggle = " (" + getString(R.string.descending) + ")";
			}
		}
		ArrayList<MenuAdapter.MenuItem> items = new ArrayList<>();
		// Taken when the menu opens, so the create actions target the level shown at that time.
		FileInfo fi = historyManager.last();
		items.add(new MenuAdapter.MenuItem(getString(R.string.create_folder)));
		items.add(new MenuAdapter.MenuItem(getString(R.string.create_file)));
		items.add(new MenuAdapter.MenuItem(getString(R.string.order_by), 0, null, StringUtils.getString(this, sortByTokens[0]) + toggle));
		items.add(new MenuAdapter.MenuItem(getString(R.string.exit)));
		MenuDialog dialog = new MenuDialog(FileManagerActivity.this);
		dialog.setItems(items);
		dialog.setTitle(getString(R.string.options));
		dialog.setOnItemClickListener((item, which, view) -> {
			switch (which) {
				case 3:
					finish();
					break;
				case 2:
					// Group 1 items choose the field and group 2 the order; picking one replaces
					// only its half of sortBy, e.g. "type-desc" plus "name" gives "name-desc".
					ArrayList<MenuAdapter.MenuItem> sortByItems = new ArrayList<MenuAdapter.MenuItem>() {{
						add(new MenuAdapter.MenuItem(getString(R.string.name), 0, "name", 1));
						add(new MenuAdapter.MenuItem(getString(R.string.modified_date), 0, "modified_date", 1));
						add(new MenuAdapter.MenuItem(getString(R.string.type), 0, "type", 1));
						add(new MenuAdapter.MenuItem(getString(R.string.size), 0, "size", 1));
						add(new MenuAdapter.MenuItem(getString(R.string.ascending_order), 0, "asc", 2));
						add(new MenuAdapter.MenuItem(getString(R.string.descending_order), 0, "desc", 2));
					}};
					MenuDialog sortByDialog = new MenuDialog(FileManagerActivity.this);
					sortByDialog.setItems(sortByItems);
					sortByDialog.setTitle(getString(R.string.order_by));
					sortByDialog.setShowRadioButton(true);
					sortByDialog.setShowListDivider(false);
					sortByDialog.setOnItemClickListener((sortByItem, sortByWhich, sortByView) -> {
						String[] tokens = sortBy.split("\\-");
						if (sortByItem.group == 1) {
							sortBy = sortByItem.tag.toString() + "-" + tokens[1];
						} else if (sortByItem.group == 2) {
							sortBy = tokens[0] + "-" + sortByItem.tag.toString();
						}
						// The new order is saved for later launches and applied at once by reload.
						preferences.edit()
							.putString("sort_by", sortBy)
							.apply();
						reload();
					});
					sortByDialog.create();
					String[] selectedTokens = sortBy.split("\\-");
					// Defaults to name and ascending when nothing matches; "type-desc" finds
					// "type" at index 2 and desc selects size - 1 = 5, giving {2, 5}.
					int[] selectedItems = new int[] { 0, 4 };
					for (int i = 0; i < sortByItems.size(); i++) {
						MenuAdapter.MenuItem sortMenuItem = sortByItems.get(i);
						if (sortMenuItem.tag.toString().equals(selectedTokens[0])) {
							selectedItems[0] = i;
							break;
						}
					}
					if (selectedTokens[1].equals("asc")) {
						selectedItems[1] = sortByItems.size() - 2;
					} else if (selectedTokens[1].equals("desc")) {
						selectedItems[1] = sortByItems.size() - 1;
					}
					sortByDialog.getAdapter().setSelectedPositions(selectedItems);
					sortByDialog.show();
					break;
				case 1:
					createFile(fi);
					break;
				case 0:
					createFolder(fi);
					break;
			}
		});
		dialog.create();
		dialog.show();
	}

	public void onBTBackClick(View v) {
		// The on-screen back button behaves exactly like the system back key.
		onBackPressed();
	}
}
