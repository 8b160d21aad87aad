/*
 * Shows a file browser in an AlertDialog that starts at a given folder and lists entry names.
 * Tapping a folder moves into it and refills the same adapter. Tapping a file closes the dialog
 * and hands the file to the listener, and the back key climbs to the parent folder. currentDir is
 * the state shared by the click and key handlers, so the list always shows that folder's entries.
 */
package io.utk.content;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.utk.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class PickContent {

	private File currentDir;

	private AlertDialog dialog;

	private PickerListener listener;

	/**
	 * Must be called before a file is picked, since the click handler calls the listener directly.
	 * Returns this so it can be chained with showDialog.
	 */
	public PickContent setListener(PickerListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Orders folders before files, and each group by lowercase name, e.g. "Maps" (a folder), then
	 * "a.zip", then "B.png".
	 */
	Comparator<? super File> fileComparator = new Comparator<File>() {
		@Override
		public int compare(File file1, File file2) {
			if (file1.isDirectory()) {
				if (file2.isDirectory()) {
					return file1.getName().toLowerCase()
							.compareTo(file2.getName().toLowerCase());
				} else {
					return -1;
				}
			} else {
				if (file2.isDirectory()) {
					return 1;
				} else {
					return file1.getName().toLowerCase()
							.compareTo(file2.getName().toLowerCase());
				}
			}
		}
	};

	public PickContent showDialog(Context context, File baseDirectory) {
		currentDir = baseDirectory;

		String[] files;
		// A folder that cannot be read, or a path that is not a folder, lists as null and is shown
		// empty.
		if (currentDir.list() == null) {
			files = new String[0];
		} else {
			files = currentDir.list();
		}

		// Plain String order is case-sensitive, so "Zed" sorts before "apple".
		Arrays.sort(files);

		final ArrayList<String> fileList = new ArrayList<>();
		fileList.addAll(Arrays.asList(files));

		final ArrayAdapter<String> fileAdapter =
				new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, fileList);

		ListView listView = new ListView(context);

		listView.setAdapter(fileAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File picked = new File(currentDir, fileList.get(position));
				LogUtils.log(PickContent.class, "Picked " + picked.getAbsolutePath());
				// dialog is assigned before showDialog returns, so it is set by the time a tap
				// arrives. An entry that is neither file nor folder, such as one deleted
				// meanwhile, does nothing.
				if (picked.isFile()) {
					dialog.cancel();
					listener.filePicked(picked);
				} else if (picked.isDirectory()) {
					currentDir = picked;

					String[] currentDirectoryContent;
					if (currentDir.list() == null) {
						currentDirectoryContent = new String[0];
					} else {
						currentDirectoryContent = currentDir.list();
					}

					Arrays.sort(currentDirectoryContent);

					fileAdapter.clear();
					for (String file : currentDirectoryContent) {
						fileAdapter.add(file);
					}
					fileAdapter.notifyDataSetChanged();
				}
			}
		});

		dialog = new AlertDialog.Builder(context)
				.setTitle("Pick a File")
				.setCancelable(true)
				.setView(listView)
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Only the key release is handled, so one press moves up one level.
						// Returning true keeps the dialog open. At the root, where there is no
						// parent, false lets back close the cancelable dialog.
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& event.getAction() == KeyEvent.ACTION_UP) {
							if (currentDir.getParentFile() != null) {
								currentDir = currentDir.getParentFile();

								String[] currentDirectoryContent;
								if (currentDir.list() == null) {
									currentDirectoryContent = new String[0];
								} else {
									currentDirectoryContent = currentDir.list();
								}

								Arrays.sort(currentDirectoryContent);

								fileAdapter.clear();
								for (String file : currentDirectoryContent) {
									fileAdapter.add(file);
								}
								fileAdapter.notifyDataSetChanged();

								return true;
							}
						}
						return false;
					}
				})
				.show()
		;

		return this;
	}

	public interface PickerListener {
		public void filePicked(File file);
	}

}
