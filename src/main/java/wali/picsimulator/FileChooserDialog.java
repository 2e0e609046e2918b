/*
 * Shows a dialog listing the readable entries of one directory and lets the user move through the
 * tree: tapping a directory reloads the listing and opens a fresh dialog, and tapping anything
 * else notifies the file listeners. loadDirectory sets currentDir and entries, and createDialog
 * reads both, so a listing must be loaded before a dialog is built; the constructor does that
 * first load. When dirsOnly is set, only directories are listed and a positive button reports
 * currentDir to the directory listeners.
 */
package wali.picsimulator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileChooserDialog {
	public interface FileSelectListener {
		void onFileSelected(File file);
	}
	
	public interface DirSelectListener {
		void onDirSelected(File dir);
	}
	
	private final String tag = getClass().getName();
	private ListenerList<FileSelectListener> fileSelectListeners = new ListenerList<FileChooserDialog.FileSelectListener>();
	private ListenerList<DirSelectListener> dirSelectListeners = new ListenerList<FileChooserDialog.DirSelectListener>();
	private File currentDir;
	private final Activity activity;
	private String[] entries;
	/**
	 * Compared with the lowercased file name using endsWith, so only a lowercase filter can match,
	 * e.g. ".asm" accepts "PROG.ASM"; null accepts every readable file.
	 */
	private String extensionFilter;
	private boolean dirsOnly;
	
	public FileChooserDialog(final Activity activity, File startDir) {
		this.activity = activity;
		// A start directory that does not exist falls back to the external storage root.
		if(!startDir.exists()) {
			startDir = Environment.getExternalStorageDirectory();
		}
		loadDirectory(startDir);
	}

	private File resolveFile(final String name) {
		// ".." is only offered when the current directory has a parent, so getParentFile here does
		// not return null for a listed entry.
		if(name.equals("..")) {
			return currentDir.getParentFile();
		}
		else {
			return new File(currentDir, name);
		}
	}
	
	private void notifyFileSelected(final File file) {
		fileSelectListeners.forEach(new ListenerList.Callback<FileChooserDialog.FileSelectListener>() {
			@Override
			public void accept(FileSelectListener listener) {
				listener.onFileSelected(file);
			}
		});
	}
	
	private void notifyDirSelected(final File dir) {
		dirSelectListeners.forEach(new ListenerList.Callback<FileChooserDialog.DirSelectListener>() {
			@Override
			public void accept(DirSelectListener listener) {
				listener.onDirSelected(dir);
			}
		});
	}

	private void loadDirectory(final File dir) {
		currentDir = dir;
		List<String> files = new ArrayList<String>();
		if(dir.exists()) {
			// The filesystem root has no parent, so it gets no ".." entry.
			if(dir.getParentFile() != null) {
				files.add("..");
			}
			String[] filesInDir = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					boolean accept = false;
					File file = new File(dir, name);
					if(file.canRead()) {
						if(dirsOnly) {
							accept = file.isDirectory();
						}
						else {
							// Directories always pass so the user can keep browsing; in
							// directories-only mode plain files never pass.
							accept = (extensionFilter != null ? name.toLowerCase().endsWith(extensionFilter) : true) || file.isDirectory();
						}
					}
					return accept;
				}
			});
			// File.list returns null when the directory cannot be read, leaving only ".." (if any)
			// in the listing.
			if(filesInDir != null) {
				for(String f : filesInDir) {
					files.add(f);
				}
			}
		}
		// A directory that does not exist produces an empty entries array rather than null.
		entries = files.toArray(new String[0]);
	}

	public Dialog createDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(currentDir.getPath());
		if(dirsOnly) {
			builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(tag, currentDir.getPath());
					notifyDirSelected(currentDir);
				}
			});
		}
		builder.setItems(entries, new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				String name =  entries[item];
				File file = resolveFile(name);
				// Choosing a directory replaces the shared listing, closes this dialog and opens a
				// new one built from the new entries.
				if(file.isDirectory()) {
					loadDirectory(file);
					dialog.cancel();
					dialog.dismiss();
					show();
				}
				else {
					notifyFileSelected(file);
				}
			}
		});
		// builder.show() already displays the dialog before returning it.
		return builder.show();
	}
	
	public void addFileSelectListener(FileSelectListener listener) {
		fileSelectListeners.add(listener);
	}

	public void show() {
		createDialog().show();
	}

}
