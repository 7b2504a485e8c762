/*
 * Shows the saved drawings and folders of the app's gallery in a grid and routes the user's
 * choices elsewhere: opening or creating an image starts the Editor activity, and a
 * multi-selection action mode copies, moves, deletes, prints or shares entries. A GalleryModel
 * fragment, found by tag, owns the entry list, the thumbnail cache and a pausable executor, and
 * the GalleryAdapter listens to it through a weak reference and turns each model event into a
 * RecyclerView notification. Long jobs such as saving the editor's image, zip backup and restore
 * run on BackgroundTask threads. Those threads reach the activity only through a weak reference,
 * which onCreate re-points at the new instance after a configuration change. When the editor
 * reports unsaved changes, an action is parked in a dialog's arguments and replayed by
 * retryPendingAction after the user decides.
 */
package com.soltenia.artflow.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.unlock.BillingManager;

import com.soltenia.artflow.Editor;
import com.soltenia.artflow.Exporter;
import com.soltenia.artflow.ProgressTextUpdater;
import com.soltenia.artflow.Format;
import com.soltenia.artflow.FsUtils;
import com.soltenia.artflow.GalleryUtils;
import com.soltenia.artflow.Metadata;
import com.soltenia.artflow.NewImageDialogFragment;
import com.soltenia.artflow.NewImageSpec;
import com.soltenia.artflow.R;
import com.soltenia.artflow.Size;
import com.soltenia.artflow.UiUtils;
import com.soltenia.artflow.UnsavedChangesDialogFragment;
import com.soltenia.artflow.UpgradeDialogFragment;
import com.soltenia.artflow.gallery.GalleryModel.GalleryEntry;
import com.soltenia.artflow.settings.SettingsActivity;
import com.soltenia.artflow.util.InputDialogFragment;
import com.soltenia.artflow.util.ToastSnack;
import com.soltenia.artflow.widget.BreadcrumbsView;
import com.soltenia.artflow.widget.SquareItemView;
import com.soltenia.speeddial.FabSpeedDial;
import com.soltenia.util.AlertDialogFragment;
import com.soltenia.util.ConfirmDialogFragment;

import executor.PausableExecutor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ParallelScatterZipCreator;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipMethod;
import org.json.JSONException;
import org.json.JSONObject;

import base.LocalSettings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.GravityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;


@SuppressLint("DefaultLocale")
public class GalleryActivity
		extends AppCompatActivity
		implements com.soltenia.util.AlertDialogFragment.PositiveListener, com.soltenia.util.AlertDialogFragment.ItemClickListener, Exporter.ImageProvider
{
	// Dialog request codes
	private static final int REQUEST_DELETE_FILES_CONFIRM = 1;
	/**
	 * Dialog ids come back through onPositive and onItemClick, while activity request codes come
	 * back through onActivityResult, so the two groups may reuse a value; 7 is both
	 * REQUEST_CREATE_FOLDER and REQUEST_SHOW_DETAILS.
	 */
	private static final int REQUEST_NEW_IMAGE            = 2;
	private static final int REQUEST_OPEN_IMAGE_FILE      = 3;
	private static final int REQUEST_NEW_IMAGE_DIALOG     = 4;
	private static final int REQUEST_UPGRADE              = 5;
	private static final int REQUEST_IMPORT_DATA_URI      = 6;
	private static final int REQUEST_CREATE_FOLDER        = 7;
	private static final int REQUEST_RENAME_FOLDER        = 8;

	// Activity request codes
	private static final int REQUEST_PICK_IMAGE_DOCUMENT  = 1;
	/**
	 * Only onActivityResult compares against these, and no two of them are equal, so each result
	 * matches at most one branch there.
	 */
	private static final int REQUEST_SHOW_DETAILS         = 7;
	private static final int REQUEST_CREATE_BACKUP        = 9;
	private static final int REQUEST_PERFORM_RESTORE      = 10;

	// Buttons of the unsaved changes dialog
	private static final int BUTTON_POSITIVE = 1;
	/**
	 * onItemClick treats only these two values as "save first"; any other button value skips
	 * saving and replays the parked action at once.
	 */
	private static final int BUTTON_NEUTRAL  = 2;

    public static final ByteArrayInputStream EMPTY_STREAM = new ByteArrayInputStream(new byte[]{});

    /**
     * Set in onCreate when the launching intent's action is the gallery action. In that mode,
     * starting the Editor also finishes this activity, and onCreateOptionsMenu shows no menu.
     */
    public boolean            galleryMode;
	/**
	 * Wraps the local settings store; its localPrefs hold the most recent width, height and dpi
	 * used for the "initial" new-image choice.
	 */
	public LocalSettings       prefs;
	public RecyclerView        recyclerView;
	public BreadcrumbsView     breadcrumbs;
	public GalleryAdapter      adapter;
	/**
	 * Holds the selection tracker, the focus anchor position, the check decoration and the current
	 * action mode, all built in onCreate.
	 */
	public SelectionSupport    selection;
	public BillingManager      billing;
	public FabSpeedDial        fabSpeedDial;
	/**
	 * The most recently started background thread, or null. It is returned from
	 * onRetainCustomNonConfigurationInstance so that a new instance after rotation can attach
	 * itself to the running work.
	 */
	public BackgroundTask      task;

	// Pauses the model's background work while the grid is settling after a fling
	public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
	{
		@Override
		public final void onScrollStateChanged(RecyclerView view, int newState)
		{
			// SCROLL_STATE_SETTLING is the state after a fling. The model's executor is paused
			// until any other state arrives.
			if (RecyclerView.SCROLL_STATE_SETTLING == newState)
			{
				// The flag is written under the pause lock so that threads using the same
				// PauseLock see it together with its condition.
				PausableExecutor.PauseLock pauseLock = adapter.getModel().executor.pauseLock;
				ReentrantLock lock = pauseLock.lock;
				lock.lock();
				try
				{
					pauseLock.paused = true;
				}
				finally
				{
					lock.unlock();
				}
			}
			else
			{
				PausableExecutor.PauseLock pauseLock = adapter.getModel().executor.pauseLock;
				ReentrantLock lock = pauseLock.lock;
				lock.lock();
				try
				{
					// signalAll runs only when a pause was actually in effect, so repeated idle or
					// dragging states cost nothing beyond taking the lock.
					if (pauseLock.paused)
					{
						pauseLock.paused = false;
						pauseLock.unpausedCondition.signalAll();
					}
				}
				finally
				{
					lock.unlock();
				}
			}
		}
	};

	/**
	 * Loads the native library named "main" when the class is first loaded, before any instance
	 * exists; a missing library fails here with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("main");
	}

	/**
	 * Hands the running task, or null, to the next instance; onCreate reads it back with
	 * getLastCustomNonConfigurationInstance and points its weak activity reference at the new
	 * activity.
	 */
	@Override
	public final Object onRetainCustomNonConfigurationInstance()
	{
		return task;
	}

    /**
     * With ask set and the launching intent marking the editor's image as modified, the spec is
     * parked under "new_image_spec" in an unsaved-changes dialog instead, and collectDialogArgs
     * reads it back by that key. "Save" is offered only when the intent names a current file.
     * Otherwise the Editor is started directly.
     */
    public final void openNewImage(NewImageSpec spec, boolean ask) {
        if (ask && getIntent().getBooleanExtra("com.soltenia.artflow.gallery.MODIFIED", false)) {
            UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder builder = new UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder(this);
            builder.setDialogId(REQUEST_NEW_IMAGE);
            builder.setSaveCopyEnabled(getIntent().getStringExtra("com.soltenia.artflow.gallery.CURRENT_FILE_NAME") != null);
            builder.args.putParcelable("new_image_spec", spec);
            builder.show();
        } else {
            Intent data = new Intent(this, Editor.class);
            // CLEAR_TOP makes an Editor already in the task come to the front with the activities
            // above it closed, rather than stacking a second editor.
            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            data.putExtra("com.soltenia.artflow.REQUEST", Editor.REQUEST_NEW_IMAGE);
            data.putExtra("com.soltenia.artflow.NEW_IMAGE_SPEC", spec);
            data.putExtra("com.soltenia.artflow.ASK_FOR_SAVE", galleryMode);
            startActivity(data);
            // In gallery mode this activity goes away once the editor is opened, so back from the
            // editor does not return here.
            if (galleryMode)
                finish();
        }
    }

	/**
	 * Follows the same park-or-launch rule as openNewImage, parking the path under
	 * "open_image_file_name" and otherwise asking the Editor to open a recent file by that path.
	 */
	public final void openImageFile(String fullPath, boolean ask)
	{
		if (ask && getIntent().getBooleanExtra("com.soltenia.artflow.gallery.MODIFIED", false))
		{
			UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder builder = new UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder(this);
			builder.setDialogId(REQUEST_OPEN_IMAGE_FILE);
			builder.setSaveCopyEnabled(getIntent().getStringExtra("com.soltenia.artflow.gallery.CURRENT_FILE_NAME") != null);
			builder.args.putString("open_image_file_name", fullPath);
			builder.show();
		}
		else
		{
			Intent data = new Intent(this, Editor.class);
			data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			data.putExtra("com.soltenia.artflow.REQUEST", Editor.REQUEST_OPEN_RECENT);
			data.putExtra("com.soltenia.artflow.FILE_NAME", fullPath);
			data.putExtra("com.soltenia.artflow.ASK_FOR_SAVE", galleryMode);
			startActivity(data);
			if (galleryMode)
				finish();
		}
	}

	/**
	 * Parks both the URI and the MIME type, since the replay needs both. The direct path hands the
	 * document to the Editor as an ACTION_VIEW intent with the URI set as data and as
	 * EXTRA_STREAM.
	 */
	public final void importDataUri(Uri uri, String mime, boolean ask)
	{
		if (ask && getIntent().getBooleanExtra("com.soltenia.artflow.gallery.MODIFIED", false))
		{
			UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder builder = new UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder(this);
			builder.setDialogId(REQUEST_IMPORT_DATA_URI);
			builder.setSaveCopyEnabled(getIntent().getStringExtra("com.soltenia.artflow.gallery.CURRENT_FILE_NAME") != null);
			builder.args.putParcelable("import_data_uri", uri);
			builder.args.putString("import_mime", mime);
			builder.show();
		}
		else
		{
			Intent data = new Intent(this, Editor.class);
			data.setAction(Intent.ACTION_VIEW);
			data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			data.putExtra(Intent.EXTRA_STREAM, uri);
			data.putExtra("com.soltenia.artflow.ASK_FOR_SAVE", galleryMode);
			data.setDataAndType(uri, mime);
			startActivity(data);
			if (galleryMode)
				finish();
		}
	}

	/**
	 * Replays a parked action with ask set to false, so the unsaved-changes dialog is not shown a
	 * second time. The element order of args must match what collectDialogArgs builds for the same
	 * id; unknown ids do nothing.
	 */
	public final void retryPendingAction(int request, @NonNull Object... args)
	{
		switch (request)
		{
			case REQUEST_NEW_IMAGE:
				openNewImage((NewImageSpec)args[0], false);
				break;
			case REQUEST_OPEN_IMAGE_FILE:
				openImageFile((String)args[0], false);
				break;
			case REQUEST_IMPORT_DATA_URI:
				importDataUri((Uri)args[0], (String)args[1], false);
				break;
		}
	}

	/**
	 * Reads back the arguments under the same keys the three launch methods used when parking
	 * them. For any other dialog id it returns an empty array, which retryPendingAction never
	 * indexes because it ignores those ids.
	 */
	@NonNull
	public static Object[] collectDialogArgs(AlertDialogFragment dialog)
	{
		switch (dialog.getDialogId())
		{
			case REQUEST_NEW_IMAGE:
				return new Object[]{ dialog.getArgument("new_image_spec") };
			case REQUEST_OPEN_IMAGE_FILE:
				return new Object[]{ dialog.getArgument("open_image_file_name") };
			case REQUEST_IMPORT_DATA_URI:
				return new Object[]{ dialog.getArgument("import_data_uri"), dialog.getArgument("import_mime") };
			default:
				return new Object[]{};
		}
	}

	/**
	 * Saves the editor's current image on its own thread, then, on success, posts an
	 * ActivityDispatchTask to the UI thread carrying requestCode and args.
	 */
	public static final class SaveAsTask
			extends BackgroundTask
	{
		public String	fileName;
		public String	filePath;
		public int		requestCode;
		public Object[]	args;

		public SaveAsTask(GalleryActivity owner)
		{
			super(owner);
		}

		@Override
		public final void run()
		{
			// fileName is null when the editor's image has no name yet; filePath is the absolute
			// destination chosen in onItemClick.
			boolean saved = GalleryUtils.saveCurrentAs(fileName, filePath);
			// Null here means no activity instance is attached, for example while a rotation is in
			// progress, and then the outcome is not reported.
			GalleryActivity owner = (GalleryActivity)getActivity();
			if (null != owner)
			{
				UiUtils.dismissBusyMessage(owner);
				if (saved)
					owner.runOnUiThread(new ActivityDispatchTask(this, owner));
			}
		}
	}

	/**
	 * Counts every key in the selection, so any selected folder is included in the number reported
	 * to the exporter.
	 */
	@Override
	public final int getImageCount()
	{
		return selection.tracker.getSelection().size();
	}

	/**
	 * Handles the unsaved-changes dialog. Positive and neutral both save before continuing, with a
	 * busy message shown while the SaveAsTask runs; any other button replays the parked action
	 * right away, dropping the editor's changes.
	 */
	@Override
	public final void onItemClick(AlertDialogFragment dialog, int button)
	{
		if (BUTTON_POSITIVE == button || BUTTON_NEUTRAL == button)
		{
			UiUtils.showBusyMessage(this, R.string.message_saving);
			String fileName = getIntent().getStringExtra("com.soltenia.artflow.gallery.CURRENT_FILE_NAME");
			// Positive ("save") writes over the current file inside the gallery folder, or to a
			// fresh file when the image has no name. Neutral ("save a copy") always writes to a
			// fresh file. For example, with a current name of "x", positive writes to
			// galleryPath/x and neutral to a file from getNewImageFile.
			File file = (BUTTON_POSITIVE == button ?
					((null == getIntent().getStringExtra("com.soltenia.artflow.gallery.CURRENT_FILE_NAME") ?
							FsUtils.getNewImageFile(this) :
							new File(FsUtils.getGalleryPath(this), getIntent().getStringExtra("com.soltenia.artflow.gallery.CURRENT_FILE_NAME")))) :
					(FsUtils.getNewImageFile(this)));
			String fullPath = file.getAbsolutePath();
			int request = dialog.getDialogId();
			Object[] args = collectDialogArgs(dialog);
			// The task is stored in the field so onRetainCustomNonConfigurationInstance() can hand
			// it over across a configuration change. The action saved in requestCode and args is
			// retried once saving succeeds.
			task = new SaveAsTask(this);
			((SaveAsTask)task).fileName = (TextUtils.isEmpty(fileName) ? null : fileName);
			((SaveAsTask)task).filePath = fullPath;
			((SaveAsTask)task).requestCode = request;
			((SaveAsTask)task).args = args;
			// The constructor leaves activityRef pointing at null, so the reference must be set
			// before start() or the task could never report back.
			task.activityRef = new WeakReference<>(this);
			task.start();
		}
		else
		{
            retryPendingAction(dialog.getDialogId(), collectDialogArgs(dialog));
		}
	}

	/**
	 * Dispatches confirmed dialogs by id. Each case reads its own arguments from the dialog that
	 * was built for it.
	 */
	@Override
	public final void onPositive(AlertDialogFragment dialog)
	{
		switch (dialog.getDialogId())
		{
			case REQUEST_NEW_IMAGE_DIALOG:
				NewImageDialogFragment newImageDialog = (NewImageDialogFragment)dialog;
				// A dpi field that does not parse as an integer, including an empty one, leaves
				// dpi at -1. For example, "300" gives 300 and "" gives -1.
				NewImageSpec newImageSpec = new NewImageSpec(newImageDialog.parseWidth(), newImageDialog.parseHeight());
				Metadata metadata = newImageSpec.metadata;
				int dpi = -1;
				try
				{
					dpi = Integer.parseInt(newImageDialog.dpiLayout.getEditText().getText().toString());
				}
				catch (NumberFormatException ignored)
				{
				}
				metadata.dpi = dpi;
				openNewImage(newImageSpec, true);
				break;
			case REQUEST_DELETE_FILES_CONFIRM:
			{
				GalleryModel model = adapter.getModel();
				// Positions are read from the tracker before anything is removed, because removal
				// shifts later positions and would break the key-to-position mapping.
				ArrayList<Integer> selected = selection.getSelectedPositions();
				ArrayList<File> files = new ArrayList<>(selected.size());
				for (int id : selected)
				{
					GalleryEntry entry = model.entries.get(id);
					// Each entry is dropped from the thumbnail cache before its removal. Entries
					// without a file are removed from the list but leave nothing for the task to
					// delete.
					model.thumbnailCache.remove(entry);
					if (entry.getFile() != null)
						files.add(entry.getFile());
				}
				File currentFolder = model.getFolder();
				// True only inside a folder and only when the number of files collected equals the
				// total number of entries. For example, a folder with 3 entries, all selected and
				// all backed by files, gives true, and the view then drops back to the root state.
				boolean folderIsEmpty = (model.currentFolder != null && files.size() == model.entries.size());
				if (folderIsEmpty)
				{
					model.entries.clear();
					GalleryModel.ModelListener listener = model.listener.get();
					if (null != listener)
						listener.onModelCleared();
					// Reset after the listener has run, so the adapter's clear handling still runs
					// while the model is in the folder.
					model.currentFolder = null;
				}
				else
				{
					GalleryModel.ModelListener listener = model.listener.get();
					// Removing from the highest position down keeps the lower positions valid. For
					// [1, 3], index 3 goes first and then 1; in ascending order, removing 1 first
					// would shift the old index 3 down to 2.
					selected.sort(Collections.reverseOrder());
					for (int id : selected)
					{
						model.entries.remove(id);
						if (null != listener)
							listener.onItemRemoved(id);
					}
				}
				// Both the current and the legacy gallery roots go to the task together with the
				// emptied-folder flag and the folder itself.
				File galleryPath = new File(FsUtils.getGalleryPath(model.getActivity()));
				File legacyGalleryPath = new File(FsUtils.getLegacyGalleryPath(model.getActivity()));
				DeleteFilesTask task = new DeleteFilesTask(model, files, galleryPath, legacyGalleryPath, folderIsEmpty, currentFolder);
				model.executor.submit(task);
				// Cleared last, after every position has been used, since the selected positions
				// come from this tracker.
				selection.tracker.clearSelection();
			}
			break;
			case REQUEST_CREATE_FOLDER:
			{
				// The typed name and the selected positions go to moveToFolder; the selection is
				// cleared afterwards so the action mode stops showing stale items.
				String newName = ((InputDialogFragment)dialog).getInputText();
				GalleryModel model = adapter.getModel();
				model.moveToFolder(newName, selection.getSelectedPositions());
				GalleryActivity.this.selection.tracker.clearSelection();
			}
			break;
			case REQUEST_RENAME_FOLDER:
			{
				GalleryModel model = adapter.getModel();
				File source = new File((String)dialog.getArgument("rename_folder_path"));
				InputDialogFragment inputDialog = (InputDialogFragment)dialog;
				String folderName = inputDialog.getInputText();
				// The new folder is a sibling of the old one. An unchanged name gives an equal
				// File and nothing is submitted; a folder that is no longer in the model gives -1
				// from indexOf and is skipped as well.
				File dest = new File(source.getParent(), folderName);
				if (!source.equals(dest))
				{
					int position = model.indexOf(source, GalleryEntry.EntryKind.FOLDER);
					if (position >= 0)
					{
						GalleryEntry entry = model.entries.get(position);
						RenameFileTask task = new RenameFileTask(model, source, dest, entry);
						model.executor.submit(task);
					}
				}
			}
			break;
			case REQUEST_UPGRADE:
			{
				billing.purchase(this, "com.soltenia.artflow.license.basic");
			}
			break;
		}
	}

	/**
	 * Each result is checked on its own; a cancelled picker (any result other than RESULT_OK)
	 * falls through every branch with no effect.
	 */
	@Override
	public final void onActivityResult(int request, int result, Intent data)
	{
		super.onActivityResult(request, result, data);
		if (request == REQUEST_PICK_IMAGE_DOCUMENT && Activity.RESULT_OK == result)
		{
			if (data != null && data.getData() != null)
			{
				Uri uri = data.getData();
				DocumentFile document = DocumentFile.fromSingleUri(this, uri);
				// The import needs a document that exists, read permission for the caller and a
				// non-empty MIME type from the provider. Otherwise the bad-type message below is
				// shown.
				boolean exists = document.exists();
				boolean canRead = document.canRead();
				String mime = document.getType();
				if (exists && canRead && !TextUtils.isEmpty(mime))
				{
					importDataUri(data.getData(), mime, true);
					return;
				}
			}
            // Reached on RESULT_OK when there is no URI or the document fails a check above.
            ToastSnack snack = new ToastSnack(this);
            snack.setMessage(R.string.message_import_bad_type);
            snack.setDuration(2);
            snack.show();
		}
		if (request == REQUEST_SHOW_DETAILS && Activity.RESULT_OK == result)
		{
			GalleryModel model = adapter.getModel();
            // The details screen echoes the file back with the edited title and dpi; dpi defaults
            // to 0 when the extra is missing. The update runs on the model's executor.
            File file = (File)data.getSerializableExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_FILE");
            String title = data.getStringExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_TITLE");
            int dpi = data.getIntExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_DPI", 0);
            UpdateMetadataTask task = new UpdateMetadataTask(model, file, title, dpi);
            model.executor.execute(task);
		}
		if (request == REQUEST_CREATE_BACKUP && Activity.RESULT_OK == result)
		{
			// The busy message is shown before the thread starts and is dismissed by the task when
			// it ends, whether it succeeds or fails.
			UiUtils.showBusyMessage(this, R.string.message_backing_up);
			task = new BackupTask(this, data.getData());
			task.activityRef = new WeakReference<>(this);
			task.start();
		}
		if (request == REQUEST_PERFORM_RESTORE && Activity.RESULT_OK == result)
		{
			UiUtils.showBusyMessage(this, R.string.message_restoring);
			task = new RestoreTask(this, data.getData());
			task.activityRef = new WeakReference<>(this);
			task.start();
		}
	}

	/**
	 * Back is handled in this order: an open details drawer closes first, then, with no selection
	 * and inside a folder, the view moves one level up and the last breadcrumb is dropped.
	 * Anything else, including a press while a selection exists, goes to the default handling.
	 */
	@Override
	public final void onBackPressed()
	{
		boolean propagate = true;
		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.gallery_activity);
		if (null != drawer)
		{
		    if (drawer.isDrawerOpen(GravityCompat.END))
		    {
			    drawer.closeDrawer(GravityCompat.END);
			    return;
		    }
		}
		if (!selection.tracker.hasSelection())
		{
			GalleryModel model = adapter.getModel();
			if (model.currentFolder != null)
			{
				File parent = new File(FsUtils.getGalleryPath(model.getActivity()));
				File child = model.currentFolder.getParentFile();
				// Opening null means the root view. For root/A the parent is the root, so null is
				// opened; for root/A/B, folder A is opened.
				if (parent.equals(child))
					model.openFolder(null);
				else
					model.openFolder(child);
				BreadcrumbsView view = GalleryActivity.this.breadcrumbs;
				if (view.container.getChildCount() > 0)
					view.truncateTo(view.container.getChildCount() - 1);
				propagate = false;
			}
		}
		if (propagate)
			super.onBackPressed();
	}

	/**
	 * Setup order matters: the adapter constructor creates or finds the model fragment and
	 * registers itself as listener before the selection tracker, the span lookup and the drawer
	 * use it, and the retained task is re-pointed at this instance last.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_activity);
		Toolbar toolbar = (Toolbar)findViewById(R.id.gallery_toolbar);
		// Install the toolbar as the support action bar
		setSupportActionBar(toolbar);
		galleryMode = "com.soltenia.artflow.GALLERY".equals(getIntent().getAction());
		if (galleryMode)
		{
			// Reports the gallery launcher shortcut as used so the launcher can rank it; in this
			// mode there is no up arrow in the action bar.
			getSystemService(ShortcutManager.class).reportShortcutUsed("gallery");
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		EditorItemAdder itemAdder = new EditorItemAdder();
		billing = new BillingManager(this, itemAdder);
		prefs = new LocalSettings(this);
		recyclerView = (RecyclerView)findViewById(R.id.gallery_recyclerView);
		fabSpeedDial = (FabSpeedDial)findViewById(R.id.new_image_speeddial);
		breadcrumbs = (BreadcrumbsView)findViewById(R.id.gallery_breadcrumbs);
		// A crumb click opens that crumb's folder, or the root view when its path equals the
		// gallery root.
		breadcrumbs.setBreadcrumbItemCallback(new BreadcrumbsView.BreadcrumbItemCallback() {
			@Override
			public void onBreadcrumbClicked(String path)
			{
				// A crumb opens its folder; the root crumb's path is the gallery root.
				File folder = new File(path);
				adapter.getModel().openFolder(folder.equals(new File(FsUtils.getGalleryPath(GalleryActivity.this))) ? null : folder);
			}
		});
		// The root crumb is added only on a fresh start, so a recreated activity does not get it a
		// second time.
		if (null == savedInstanceState)
			breadcrumbs.setRootCrumb(getTitle(), FsUtils.getGalleryPath(this));
		// Constructing the adapter calls getModel(), which adds the model fragment on first use
		// and stores the adapter as the model's weak listener.
		adapter = new GalleryAdapter();
		recyclerView.setAdapter(adapter);
		// With no view cache, a row leaving the screen goes straight to the recycled pool, so
		// onViewRecycled runs and clears its thumbnail bitmap.
		recyclerView.setItemViewCacheSize(0);
		// Build the selection tracker for the gallery grid
		RecyclerView view = recyclerView;
		SelectionSupport support = new SelectionSupport();
		// -1 means no item holds keyboard focus; ItemViewHolder.onFocusChange keeps this up to
		// date.
		support.anchorPosition = -1;
		SelectionSupport.GalleryListener handler = support.new GalleryListener();
		support.recyclerView = view;
		SelectionSupport.GalleryKeyProvider keyProvider = new SelectionSupport.GalleryKeyProvider();
		keyProvider.recyclerView = view;
		SelectionSupport.GalleryDetailsLookup detailsLookup = new SelectionSupport.GalleryDetailsLookup();
		detailsLookup.recyclerView = view;
		// Keys are Long item ids, which depend on the adapter's stable ids; GalleryListener
		// handles activation and drag start, and FocusSelectionHandler handles focus.
		SelectionTracker<Long> tracker = new SelectionTracker.Builder<>("gallery_selection", view, keyProvider, detailsLookup, StorageStrategy.createLongStorage())
				.withOnItemActivatedListener(handler)
				.withOnDragInitiatedListener(handler)
				.withFocusDelegate(new FocusSelectionHandler(support))
				.build();
		support.tracker = tracker;
		tracker.addObserver(handler);
		support.recyclerView.setOnDragListener(handler);
		Context decorationContext = support.recyclerView.getContext();
		// The decoration draws the selection checks and is kept in SelectionSupport so that
		// onModelCleared can reset its animation.
		SelectionSupport.SelectionCheckDecoration decoration = support.checkDecoration = support.new SelectionCheckDecoration(decorationContext);
		support.recyclerView.addItemDecoration(decoration);
		selection = support;
		// Restore the selection saved in onSaveInstanceState
		tracker.onRestoreInstanceState(savedInstanceState);
		if (recyclerView.getItemAnimator() != null)
		{
			// Shortens change animations to 160 ms.
			recyclerView.getItemAnimator().setChangeDuration(160);
		}
		((GridLayoutManager)recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public final int getSpanSize(int position)
			{
				// Separator rows take the full row and every other item takes one cell. With a
				// span count of 3, a separator uses 3 columns.
				if (GalleryEntry.EntryKind.SEPARATOR == adapter.getItemType(position))
					return ((GridLayoutManager)recyclerView.getLayoutManager()).getSpanCount();
				else
					return 1;
			}
		});
		// The initial spec is built once here from the last used width, height and dpi (defaults:
		// the standard size and -1), so choices made later take effect only after the activity is
		// recreated.
		Size defaultImageSize = GalleryUtils.getDefaultImageSize(this);
		NewImageSpec initialSpec = new NewImageSpec(prefs.localPrefs.getInt("local.recent_image_width", defaultImageSize.width),
                prefs.localPrefs.getInt("local.recent_image_height", defaultImageSize.height));
		initialSpec.metadata.dpi = prefs.localPrefs.getInt("local.recent_image_dpi", -1);
		fabSpeedDial.setCallback(new FabSpeedDial.Callback()
		{
			@Override
			public void onItemClick(FabSpeedDial.Item item)
			{
				switch (item.id)
				{
                    // The size limit comes from the launching intent and defaults to 2048 by 2048;
                    // the dialog's result comes back in onPositive under REQUEST_NEW_IMAGE_DIALOG.
                    case R.id.fab_new_image_customize:
                        NewImageDialogFragment.NewImageDialogBuilder newImageBuilder =
                                new NewImageDialogFragment.NewImageDialogBuilder(GalleryActivity.this);
                        Bundle args = newImageBuilder.args;
                        newImageBuilder.setDialogId(REQUEST_NEW_IMAGE_DIALOG);
                        args.putParcelable(" arg_new_image_size_max",
								new Size(getIntent().getIntExtra("com.soltenia.artflow.gallery.MAX_IMAGE_WIDTH", 2048),
										getIntent().getIntExtra("com.soltenia.artflow.gallery.MAX_IMAGE_HEIGHT", 2048)));
                        args.putInt("arg_new_image_dpi", prefs.localPrefs.getInt("local.recent_image_dpi", -1));
                        newImageBuilder.show();
                        break;
                    case R.id.fab_new_image_default:
                        NewImageSpec spec = new NewImageSpec(defaultImageSize);
                        openNewImage(spec, true);
                        break;
                    case R.id.fab_new_image_initial:
                        openNewImage(initialSpec, true);
                        break;
                    case R.id.fab_new_image_import:
                        // If no document picker can handle the request, the exception is caught
                        // and a message is shown instead.
                        Intent data = (new Intent(Intent.ACTION_OPEN_DOCUMENT))
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("image/*");
                        try
                        {
                            startActivityForResult(data, REQUEST_PICK_IMAGE_DOCUMENT);
                        }
                        catch (Throwable error)
                        {
                            ToastSnack snack = new ToastSnack(GalleryActivity.this);
                            snack.setMessage(R.string.message_no_import_provider);
                            snack.setDuration(2);
                            snack.show();
                        }
                        break;
				}
			}
		});
		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.gallery_activity);
		if (null != drawer)
		{
			// The details drawer starts locked closed; ImageViewHolder.onClick unlocks it when
			// opening it, and onDrawerClosed locks it again.
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
			DrawerLayout.DrawerListener listener = new DrawerLayout.SimpleDrawerListener()
			{
				@Override
				public final void onDrawerClosed(View drawerView)
				{
					// Closing the drawer saves the edited title and dpi for the shown file on the
					// model's executor, hides the keyboard, then detaches the thumbnail and
					// destroys the loader so the fragment holds no image while closed.
					GalleryDetailsFragment current = (GalleryDetailsFragment)getFragmentManager().findFragmentById(R.id.gallery_details_drawer);
					GalleryModel model = adapter.getModel();
					File file = current.sourceFile;
					String title = current.getTitle();
					int dpi = current.getDpi();
					UpdateMetadataTask task = new UpdateMetadataTask(model, file, title, dpi);
					model.executor.execute(task);
					InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(drawer.getWindowToken(), 0);
					current.isActive = false;
					((ImageView)current.getView().findViewById(R.id.details_thumb)).setImageBitmap(null);
					current.getLoaderManager().destroyLoader(0);
					drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
				}
			};
			drawer.addDrawerListener(listener);
		}
		// Runs now the fragment commit queued by getModel(), so later lookups by tag find the
		// model instead of adding a second one.
		getFragmentManager().executePendingTransactions();
		// Picks up a task that was still running when the previous instance was torn down, so its
		// completion reaches this instance.
		task = (BackgroundTask)getLastCustomNonConfigurationInstance();
		if (null != task)
			task.activityRef = new WeakReference<>(this);
	}

	/**
	 * Returning false in gallery mode keeps the menu from being shown at all.
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		if (!galleryMode)
		   getMenuInflater().inflate(R.menu.base, menu);
		return !galleryMode;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			switch (item.getItemId())
			{
				case R.id.actionBackupContent:
					// Builds the default backup name from the current time as year, month, day,
					// hour (kk, 1 to 24) and minute digits.
					String timestamp = android.text.format.DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis()).toString();
					String fileName = "gallery_backup_" + timestamp + ".zip";
					Intent data = (new Intent(Intent.ACTION_CREATE_DOCUMENT))
							.setType("application/zip")
							.addCategory(Intent.CATEGORY_OPENABLE)
							.putExtra(Intent.EXTRA_TITLE, fileName);
					startActivityForResult(data, REQUEST_CREATE_BACKUP);
					return true;
				case R.id.actionRestoreBackup:
                    // The document picker is tried first, and ACTION_GET_CONTENT is used if
                    // launching it throws; both deliver to REQUEST_PERFORM_RESTORE.
                    try
                    {
                        Intent restoreIntent = (new Intent(Intent.ACTION_OPEN_DOCUMENT))
                                .setType("application/zip")
                                .addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(restoreIntent, REQUEST_PERFORM_RESTORE);
                        return true;
                    }
                    catch (Throwable ignored)
                    {
                        Intent restoreIntent = (new Intent(Intent.ACTION_GET_CONTENT))
                                .setType("application/zip")
                                .addCategory(Intent.CATEGORY_OPENABLE);
                        startActivityForResult(restoreIntent, REQUEST_PERFORM_RESTORE);
                        return true;
                    }
				case R.id.actionSettings:
					Intent intent = new Intent(this, SettingsActivity.class);
					intent.putExtra("com.soltenia.artflow.gallery.PHONE_UI", getIntent().getBooleanExtra("com.soltenia.artflow.gallery.PHONE_UI", false));
					startActivity(intent);
					return true;
			}
		}
		catch (Throwable error)
		{
			Log.d("ArtFlow::Gallery", "Unable to launch activity", error);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		// Releases the billing connection that was created in onCreate.
		billing.destroy();
	}

	@Override
	public final void onPause()
	{
		super.onPause();
		billing.pause();
		// Stop listening for scroll state changes
		recyclerView.removeOnScrollListener(scrollListener);
		// Release any pause left by a fling, since no later state change will arrive
		scrollListener.onScrollStateChanged(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
	}

	@Override
	public final void onResume()
	{
		// Sharing is turned off both here and in onStop, before super.onResume.
		Exporter.disableSendTo(this);
		super.onResume();
		billing.resume();
		recyclerView.addOnScrollListener(scrollListener);
	}

	@Override
	public final void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the selection so onCreate can restore it through the tracker with the same bundle.
		selection.tracker.onSaveInstanceState(outState);
	}

	@Override
	public final void onStop()
	{
		super.onStop();
        Exporter.disableSendTo(this);
	}

	/**
	 * Adapts the model to the grid and receives model events on the model's listener interface.
	 * Positions and ids come straight from the model's entries; the view type is the entry kind's
	 * ordinal; and payloads (selection marker, Bitmap, CharSequence) allow partial rebinds.
	 */
	public final class GalleryAdapter
			extends RecyclerView.Adapter<RecyclerView.ViewHolder>
			implements GalleryModel.ModelListener
	{
		@Override
		public final void onItemMetadataChanged(int position, Object metadata)
		{
			// The metadata object becomes a bind payload; bindPartial understands only the
			// selection marker, a Bitmap or a CharSequence and does a full rebind for anything
			// else.
			notifyItemChanged(position, metadata);
		}

		@Override
		public final void onItemUpdated(int position)
		{
			// The loaded thumbnail goes to the bound holder as a payload.
			Bitmap thumbnail = GalleryModel.getThumbnail(getModel(), getModel().getEntry(position));
			if (null != thumbnail)
				notifyItemChanged(position, thumbnail);
		}

		@Override
		public final void onItemInserted(int position)
		{
			notifyItemInserted(position);
		}

		@Override
		public final void onItemsCleared()
		{
			notifyDataSetChanged();
		}

		@Override
		public final void onItemRemoved(int position)
		{
			notifyItemRemoved(position);
		}

		@Override
		public final void onItemRangeInserted(int position, int itemCount)
		{
			notifyItemRangeInserted(position, itemCount);
			// Used after copying: the grid jumps to the first inserted item and the "copying" busy
			// message ends here.
			GalleryActivity.this.recyclerView.scrollToPosition(position);
			UiUtils.dismissBusyMessage(GalleryActivity.this);
		}

		@Override
		public final void onModelCleared()
		{
			// Clears the selection and stops the check decoration at its hidden state so no checks
			// stay drawn on the emptied list, then drops the last breadcrumb.
			SelectionSupport support = selection;
			support.tracker.clearSelection();
			SelectionSupport.SelectionCheckDecoration decoration = support.checkDecoration;
			decoration.visibilityAnimator.end();
			decoration.selected = false;
			decoration.visibility = 0.0f;
			BreadcrumbsView view = GalleryActivity.this.breadcrumbs;
			if (view.container.getChildCount() > 0)
				view.truncateTo(view.container.getChildCount() - 1);
			notifyDataSetChanged();
		}

		@Override
		public final void onModelChanged()
		{
			notifyDataSetChanged();
			// The action mode's menu depends on what is selected, so it is recomputed after the
			// model changes.
			ActionMode actionMode = selection.actionMode;
			if (null != actionMode)
				actionMode.invalidate();
		}

		final GalleryActivity getGalleryActivity()
		{
			return GalleryActivity.this;
		}

		/**
		 * Binds a drawing cell. Tapping its menu button shows details, either in the drawer or in
		 * a separate activity.
		 */
		public final class ImageViewHolder
				extends ItemViewHolder
				implements View.OnClickListener
		{
			public final ImageView thumbnail;
			public final TextView titleView;
			public final TextView subtitleView;
			public final ImageView menuButton;

			@Override
			public final void onClick(View v)
			{
				GalleryActivity activity = getGalleryActivity();
				GalleryModel.ImageItem entry = (GalleryModel.ImageItem)getModel().getEntry(getAdapterPosition());
				// The details drawer fragment exists only in layouts that include it; when
				// missing, the details are shown by GalleryDetailsActivity and its result returns
				// as REQUEST_SHOW_DETAILS.
				GalleryDetailsFragment current = (GalleryDetailsFragment)activity.getFragmentManager().findFragmentById(R.id.gallery_details_drawer);
				if (null != current)
				{
					// The previous loader and thumbnail are cleared before new details are shown,
					// so the old image is never shown under the new entry.
					current.isActive = false;
					((ImageView)current.getView().findViewById(R.id.details_thumb)).setImageBitmap(null);
					current.getLoaderManager().destroyLoader(0);
					// The editor's current image is shown with no file and a zero modification
					// time, as it has no saved copy.
					current.showDetails(entry.current ? null : entry.file, entry.size, entry.layersCount, entry.metadata.title == null ? "" : entry.metadata.title, entry.metadata.dpi, entry.itemId, entry.current ? 0 : entry.metadata.timestamp);
					Bundle args = new Bundle();
					if (current.sourceFile != null)
					{
						args.putSerializable("arg_image_details_src_file", current.sourceFile);
					}
					// The loader is restarted with the new source file, or with empty arguments
					// for the current image, and forced to load immediately.
					current.getLoaderManager().restartLoader(0, args, current).forceLoad();
					DrawerLayout layout = (DrawerLayout)activity.findViewById(R.id.gallery_activity);
					layout.openDrawer(GravityCompat.END);
					layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
				}
				else
				{
					Intent details = new Intent(activity, GalleryDetailsActivity.class);
					details.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_SIZE", entry.size);
					details.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_LAYERS_COUNT", entry.layersCount);
					details.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_TITLE", (entry.metadata.title == null ? "" : entry.metadata.title));
					details.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_DPI", entry.metadata.dpi);
					details.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_CREATED_TIME", entry.itemId);
					details.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_LAST_MODIFIED_TIME", entry.current ? 0 : entry.metadata.timestamp);
					if (!entry.current)
						details.putExtra("com.soltenia.artflow.gallery.EXTRA_DETAILS_FILE", entry.file);
					activity.startActivityForResult(details, REQUEST_SHOW_DETAILS);
				}
			}

			public ImageViewHolder(ViewGroup parent)
			{
				super(LayoutInflater.from(GalleryActivity.this).inflate(R.layout.gallery_image, parent, false));
				thumbnail = (ImageView)itemView.findViewById(R.id.gallery_imageImageView);
				titleView = (TextView)itemView.findViewById(R.id.gallery_imageTitle);
				subtitleView = (TextView)itemView.findViewById(R.id.gallery_imageSubtitle);
				menuButton = (ImageView)itemView.findViewById(R.id.gallery_imageMenu);
				menuButton.setOnClickListener(this);
			}

			@Override
			public final void bind(int position)
			{
				GalleryModel model = getModel();
				GalleryModel.ImageItem image = (GalleryModel.ImageItem)model.getEntry(position);
				// A missing title falls back to the "new image" text for entries with no file, or
				// to the item id formatted as a date otherwise, since the id holds the creation
				// time.
				String itemTitle = image.metadata.title;
				long itemId = image.itemId;
				if (itemTitle == null)
				{
					if (image.file == null)
						itemTitle = model.getResources().getString(R.string.text_new_image);
					else
						itemTitle = GalleryModel.TITLE_DATE_FORMAT.format(new Date(itemId));
				}
				titleView.setText(itemTitle);
				String itemSubtitle;
				// Anything that is the editor's current image or has no positive timestamp is
				// labelled not saved.
				if (image.current || image.metadata.timestamp <= 0)
					itemSubtitle = model.getResources().getString(R.string.text_not_saved);
				else
					itemSubtitle = model.getResources().getString(R.string.text_last_modified, GalleryModel.MODIFIED_DATE_FORMAT.format(new Date(image.metadata.timestamp)));
				subtitleView.setText(itemSubtitle);
				setThumbnail(GalleryModel.getThumbnail(model, image));
				GalleryActivity activity = getGalleryActivity();
				boolean isSelected = activity.selection.isSelected(itemId);
				// INVISIBLE rather than GONE keeps the cell layout the same while a selection
				// hides the menu button.
				int menuVisibility = (activity.selection.tracker.hasSelection() ? View.INVISIBLE : View.VISIBLE);
				menuButton.setVisibility(menuVisibility);
				itemView.setActivated(isSelected);
				itemView.jumpDrawablesToCurrentState();
			}

			@Override
			public final void bindPartial(int position, @NonNull List<Object> payloads)
			{
				// Payloads are applied in order; the first one of an unknown type triggers a full
				// bind and ends the loop, and an empty list always binds fully.
				if (!payloads.isEmpty())
				{
					for (Object payload : payloads)
					{
						if ("Selection-Changed" == payload)
						{
							GalleryActivity activity = getGalleryActivity();
							boolean isSelected = activity.selection.isSelected(getItemId());
							itemView.setActivated(isSelected);
							int menuVisibility = (activity.selection.tracker.hasSelection() ? View.INVISIBLE : View.VISIBLE);
							menuButton.setVisibility(menuVisibility);
						}
						else if (payload instanceof Bitmap)
						{
							setThumbnail((Bitmap)payload);
						}
						else if (payload instanceof CharSequence)
						{
							titleView.setText((CharSequence)payload);
						}
						else
						{
							Log.w("ArtFlow::Gallery", "Unknown payload, performing full bind " + payload);
							bind(position);
							return;
						}
					}
				}
				else
					bind(position);
			}

			@Override
			public final ItemDetailsLookup.ItemDetails<Long> getItemDetails(@NonNull MotionEvent e)
			{
				// A touch on the visible menu button gives no details, so the selection tracker
				// ignores it and the button's own click runs.
				if (menuButton.isShown() && UiUtils.isTouchInside(menuButton, e))
					return null;
				return selection.new GalleryItemDetails(this);
			}

			@Override
			public final void drawSelection(@NonNull Canvas canvas)
			{
				((SquareItemView)itemView).drawContent(canvas);
			}

			@Override
			public final void clearThumbnail()
			{
				thumbnail.setImageBitmap(null);
			}

			/**
			 * Drawings with alpha get a checkerboard background. Without a bitmap, a centered
			 * placeholder icon with bottom padding is shown on the theme's icon background.
			 */
			public final void setThumbnail(Bitmap bitmap)
			{
				if (null != bitmap)
				{
					thumbnail.setImageBitmap(bitmap);
					if (bitmap.hasAlpha())
						thumbnail.setBackgroundResource(R.drawable.checkers);
					else
						thumbnail.setBackgroundResource(0);
					thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
					thumbnail.setPadding(0, 0, 0, 0);
				}
				else
				{
					thumbnail.setImageResource(R.drawable.round_photo_24);
					thumbnail.setBackgroundColor(ContextCompat.getColor(thumbnail.getContext(), R.color.widget_theme_icon_background));
					thumbnail.setScaleType(ImageView.ScaleType.CENTER);
					thumbnail.setPadding(0, 0, 0, thumbnail.getResources().getDimensionPixelSize(R.dimen.gallery_thumbnailBottomPadding));
				}
			}
		}

		/**
		 * Binds a folder cell. Its menu button opens a rename dialog, and onPositive under
		 * REQUEST_RENAME_FOLDER carries it out.
		 */
		public final class FolderViewHolder
				extends ItemViewHolder
			    implements View.OnClickListener
		{
			public final ImageView thumbnail;
			public final TextView  titleView;
			public final TextView  countView;
			public final ImageView menuButton;

			@Override
			public final void onClick(View v)
			{
				File file = getModel().getEntry(getAdapterPosition()).getFile();
				// The folder's absolute path is stored under "rename_folder_path", and onPositive
				// reads the source folder from it.
				InputDialogFragment.InputDialogBuilder builder = new InputDialogFragment.InputDialogBuilder(getGalleryActivity());
				builder.setDialogId(REQUEST_RENAME_FOLDER);
				builder.args.putCharSequence("arg_input_dialog_hint", "Folder name");
				builder.args.putCharSequence("arg_input_dialog_text", file.getName());
				builder.args.putInt("arg_input_dialog_input_type", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				builder.args.putInt("arg_input_dialog_ime_options", EditorInfo.IME_ACTION_GO);
				builder.args.putString("rename_folder_path", file.getAbsolutePath());
				builder.show();
			}

			public FolderViewHolder(ViewGroup parent)
			{
				super(LayoutInflater.from(GalleryActivity.this).inflate(R.layout.gallery_folder, parent, false));
				thumbnail = (ImageView)itemView.findViewById(R.id.gallery_imageImageView);
				titleView = (TextView)itemView.findViewById(R.id.gallery_imageTitle);
				countView = (TextView)itemView.findViewById(R.id.gallery_folderCount);
				menuButton = (ImageView)itemView.findViewById(R.id.gallery_folderMenu);
				menuButton.setOnClickListener(this);
			}

			@Override
			public final void bind(int position)
			{
				GalleryModel model = getModel();
				GalleryModel.FolderItem folder = (GalleryModel.FolderItem)(model.getEntry(position));
				String itemTitle = folder.file.getName();
				titleView.setText(itemTitle);
				Bitmap thumbnail = GalleryModel.getThumbnail(model, folder);
				// Counts the folder's direct children on each bind; a null listing counts as 0.
				File[] children = folder.file.listFiles();
				int entriesInFolder = (null == children ? 0 : children.length);
				setThumbnail(thumbnail);
				// The thumbnail seems to show up to four items, so the badge gives the rest. For
				// example, 7 children show "+3", and no badge is shown without a thumbnail.
				if (null != thumbnail && entriesInFolder > 4)
				{
					countView.setVisibility(View.VISIBLE);
					countView.setText(String.format("+%d", entriesInFolder - 4));
				}
				else
					countView.setVisibility(View.INVISIBLE);
				GalleryActivity activity = getGalleryActivity();
				boolean isSelected = activity.selection.isSelected(folder.itemId);
				// GONE for the current folder item, which never offers the menu; bindPartial
				// leaves GONE unchanged so a selection change cannot reveal it.
				menuButton.setVisibility(folder.current ? View.GONE : (activity.selection.tracker.hasSelection() ? View.INVISIBLE : View.VISIBLE));
				itemView.setActivated(isSelected);
				itemView.jumpDrawablesToCurrentState();
			}

			@Override
			public final void bindPartial(int position, @NonNull List<Object> payloads)
			{
				if (!payloads.isEmpty())
				{
					for (Object payload : payloads)
					{
						if ("Selection-Changed" == payload)
						{
							GalleryActivity activity = getGalleryActivity();
							boolean isSelected = activity.selection.isSelected(getItemId());
							itemView.setActivated(isSelected);
							if (View.GONE != menuButton.getVisibility())
							{
								menuButton.setVisibility(activity.selection.tracker.hasSelection() ? View.INVISIBLE : View.VISIBLE);
							}
						}
						else if (payload instanceof Bitmap)
						{
							setThumbnail((Bitmap)payload);
						}
						else if (payload instanceof CharSequence)
						{
							titleView.setText((CharSequence)payload);
						}
						else
						{
							Log.w("ArtFlow::Gallery", "Unknown payload, performing full bind " + payload);
							bind(position);
							return;
						}
					}
				}
				else
					bind(position);
			}

			@Override
			public final ItemDetailsLookup.ItemDetails<Long> getItemDetails(@NonNull MotionEvent e)
			{
				if (menuButton.isShown() && UiUtils.isTouchInside(menuButton, e))
					return null;
				return selection.new GalleryItemDetails(this);
			}

			@Override
			public final void drawSelection(@NonNull Canvas canvas)
			{
			}

			@Override
			public final void clearThumbnail()
			{
				thumbnail.setImageBitmap(null);
			}

			public final void setThumbnail(Bitmap bitmap)
			{
				if (null != bitmap)
				{
					thumbnail.setImageBitmap(bitmap);
					thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
					thumbnail.setPadding(0, 0, 0, 0);
				}
				else
				{
					thumbnail.setImageResource(R.drawable.round_folder_24);
					thumbnail.setBackgroundColor(ContextCompat.getColor(thumbnail.getContext(), R.color.widget_theme_icon_background));
					thumbnail.setScaleType(ImageView.ScaleType.CENTER);
					thumbnail.setPadding(0, 0, 0, thumbnail.getResources().getDimensionPixelSize(R.dimen.gallery_thumbnailBottomPadding));
				}
			}
		}

		/**
		 * Holds the zero-height separator; it is never selectable because it returns no item
		 * details.
		 */
		public final class SeparatorViewHolder
				extends ItemViewHolder
		{
			public SeparatorViewHolder(View itemView)
			{
				super(itemView);
			}

			@Override
			public final void bind(int position)
			{
			}

			@Override
			public final ItemDetailsLookup.ItemDetails<Long> getItemDetails(@NonNull MotionEvent e)
			{
				return null;
			}

			@Override
			public final void drawSelection(@NonNull Canvas canvas)
			{
			}

			@Override
			public final void clearThumbnail()
			{
			}
		}

		/**
		 * Common base for the three holders, handling focus and keyboard input. It tracks which
		 * position has focus as the selection anchor and maps Enter or Space to toggling selection
		 * or opening the item.
		 */
		public abstract class ItemViewHolder
				extends RecyclerView.ViewHolder
				implements View.OnFocusChangeListener,
				           View.OnKeyListener
		{
			public ItemViewHolder(View itemView)
			{
				super(itemView);
				itemView.setOnFocusChangeListener(this);
				itemView.setOnKeyListener(this);
			}

			@Override
			public final void onFocusChange(View v, boolean hasFocus)
			{
				SelectionSupport ss = selection;
				int position = getAdapterPosition();
				if (!hasFocus)
				{
					// Clears the anchor only when this item held it, so focus moving onto another
					// item first is not undone.
					if (ss.anchorPosition == position)
						ss.anchorPosition = -1;
				}
				else
					ss.anchorPosition = position;
			}

			@Override
			public final boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean keyDown = (KeyEvent.ACTION_DOWN == event.getAction());
				// Only key-down events are consumed. With a selection active the key toggles this
				// item's key; otherwise it acts like a tap through onItemClick.
				if (keyDown && (KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_SPACE == keyCode))
				{
					GalleryActivity activity = getGalleryActivity();
					if (activity.selection.tracker.hasSelection())
					{
						SelectionSupport ss = activity.selection;
						long key = getItemId();
						if (ss.isSelected(key))
							ss.tracker.deselect(key);
						else
							ss.tracker.select(key);
					}
					else
					{
						onItemClick(getAdapterPosition());
					}
					return true;
				}
				return false;
			}

			/**
			 * Default for holders without partial updates: every payload becomes a full bind.
			 */
			public void bindPartial(int position, @NonNull List<Object> payloads)
			{
				bind(position);
			}

			public abstract void bind(int position);

			public abstract ItemDetailsLookup.ItemDetails<Long> getItemDetails(@NonNull MotionEvent e);

			public abstract void drawSelection(@NonNull Canvas canvas);

			public abstract void clearThumbnail();
		}

		/**
		 * Finds the model fragment by tag or creates and adds it. When the intent names a current
		 * file or marks the editor as modified, the model is told about the current image (name,
		 * layer count, size) through its arguments.
		 */
		public final GalleryModel getModel()
		{
			FragmentManager fm = GalleryActivity.this.getFragmentManager();
			GalleryModel model = (GalleryModel)fm.findFragmentByTag("gallery_model_fragment");
			if (model == null)
			{
				Intent intent = getIntent();
				String fileName = intent.getStringExtra("com.soltenia.artflow.gallery.CURRENT_FILE_NAME");
				boolean modified = intent.getBooleanExtra("com.soltenia.artflow.gallery.MODIFIED", false);
				Size size = intent.getParcelableExtra("com.soltenia.artflow.gallery.CURRENT_SIZE");
				int layersCount = intent.getIntExtra("com.soltenia.artflow.gallery.CURRENT_LAYERS_COUNT", 1);
				if (fileName != null || modified)
				{
					model = new GalleryModel();
					Bundle args = new Bundle();
					// A modified but unnamed image is passed as an empty name, since the argument
					// is always present in this branch.
					args.putString("arg_gallery_model_current_file_name", fileName == null ? "" : fileName);
					args.putInt("arg_gallery_model_current_layers_count", layersCount);
					args.putParcelable("arg_gallery_model_current_size", size);
					model.setArguments(args);
				}
				else
					model = new GalleryModel();
				fm.beginTransaction().add(model, "gallery_model_fragment").commit();
			}
			return model;
		}

		/**
		 * Saved drawings open in the Editor by their path relative to the gallery, while the
		 * current image returns to the editor by finishing. Folders add a breadcrumb and open. A
		 * missing entry returns false.
		 */
		public final boolean onItemClick(int position)
		{
			GalleryEntry entry = getModel().getEntry(position);
			if (null != entry)
			{
				if (GalleryEntry.EntryKind.IMAGE == entry.getKind())
				{
					GalleryModel.ImageItem image = (GalleryModel.ImageItem)entry;
					if (!image.current)
					{
						String fullPath = FsUtils.getRelativeGalleryPath(GalleryActivity.this, image.file);
						openImageFile(fullPath, true);
					}
					else
						GalleryActivity.this.finish();
				}
				else if (GalleryEntry.EntryKind.FOLDER == entry.getKind())
				{
					File folder = entry.getFile();
					GalleryActivity.this.breadcrumbs.addCrumb(folder.getName(), folder.getAbsolutePath());
					getModel().openFolder(folder);
				}
				return true;
			}
			else
				return false;
		}

		public GalleryAdapter()
		{
			super();
			// Stable ids let the selection tracker keep Long keys across changes in the data.
			setHasStableIds(true);
			getModel().listener = new WeakReference<>(this);
		}

		@Override
		@NonNull
		public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			ItemViewHolder holder = null;
			// viewType is the EntryKind ordinal produced by getItemViewType, so it maps back to
			// the kind here.
			switch (GalleryEntry.EntryKind.values()[viewType])
			{
				case IMAGE:
					holder = new ImageViewHolder(parent);
					break;
				case FOLDER:
					holder = new FolderViewHolder(parent);
					break;
				case SEPARATOR:
					View separatorView = new Space(GalleryActivity.this);
					// Separators are an empty Space of zero height that only fills the full-width
					// row.
					separatorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
					holder = new SeparatorViewHolder(separatorView);
					break;
			}
			return holder;
		}

		@Override
		public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position)
		{
			ItemViewHolder holder = (ItemViewHolder)rawHolder;
			holder.bind(position);
		}

		@Override
		public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder rawHolder, int position, @NonNull List<Object> payloads)
		{
			ItemViewHolder holder = (ItemViewHolder)rawHolder;
			holder.bindPartial(position, payloads);
		}

		@Override
		public final void onViewRecycled(@NonNull RecyclerView.ViewHolder rawHolder)
		{
			ItemViewHolder holder = (ItemViewHolder)rawHolder;
			// Drops the bitmap reference of any holder that goes into the pool.
			holder.clearThumbnail();
		}

		@Override
		public final long getItemId(int position)
		{
			// After destruction these methods return neutral values (0, SEPARATOR, 0) instead of
			// calling getModel(), which could otherwise try to add a model fragment to a destroyed
			// activity.
			if (isDestroyed())
				return 0L;
			GalleryEntry entry = getModel().getEntry(position);
			return (entry != null ? entry.getId() : 0L);
		}

		/**
		 * Linear scan over the entries; returns -1 and logs when no entry has the id.
		 */
		public final int findPositionById(long itemId)
		{
			GalleryModel model = getModel();
			int count = model.entries.size();
			for (int i = 0; i < count; ++i)
			{
				if (model.entries.get(i).getId() == itemId)
					return i;
			}
			Log.w("ArtFlow::GalleryModel", "Cannot find entry position for id " + itemId);
			return -1;
		}

		public final GalleryEntry.EntryKind getItemType(int position)
		{
			if (isDestroyed())
				return GalleryEntry.EntryKind.SEPARATOR;
			GalleryEntry entry = getModel().getEntry(position);
			return (entry != null ? entry.getKind() : GalleryEntry.EntryKind.SEPARATOR);
		}

		@Override
		public final int getItemViewType(int position)
		{
			return getItemType(position).ordinal();
		}

		@Override
		public final int getItemCount()
		{
			if (isDestroyed())
				return 0;
			return getModel().entries.size();
		}

		/**
		 * Hides the speed-dial button while the action mode is open; onDestroyActionMode shows it
		 * again.
		 */
		public final ActionMode startSelectionActionMode()
		{
			FabSpeedDial dial = fabSpeedDial;
			if (dial.isOpen())
				dial.close();
			dial.mainFab.hide();
			ActionMode.Callback callback = new ActionMode.Callback()
            {
                @Override
                public final boolean onCreateActionMode(ActionMode m, Menu menu)
                {
                    GalleryActivity.this.getMenuInflater().inflate(R.menu.gallery_selected, menu);
                    return true;
                }

                @Override
                public final boolean onActionItemClicked(ActionMode mode, MenuItem item)
                {
                    int id = item.getItemId();
                    if (R.id.gallery_deleteSelected == id)
                    {
                        ConfirmDialogFragment.ConfirmBuilder builder = new ConfirmDialogFragment.ConfirmBuilder(getGalleryActivity());
                        builder.setDialogId(REQUEST_DELETE_FILES_CONFIRM);
                        String msg = builder.activity.getString(R.string.confirm_delete_files);
                        builder.setContent(msg);
                        builder.setPositiveTextRes(R.string.button_delete);
                        builder.show();
                        return  true;
                    }
                    else if (R.id.gallery_createFolder == id)
                    {
                        InputDialogFragment.InputDialogBuilder builder = new InputDialogFragment.InputDialogBuilder(getGalleryActivity());
                        builder.setDialogId(REQUEST_CREATE_FOLDER);
                        builder.args.putCharSequence("arg_input_dialog_hint", "Folder name");
                        builder.args.putInt("arg_input_dialog_input_type", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        builder.args.putInt("arg_input_dialog_ime_options", EditorInfo.IME_ACTION_GO);
                        builder.show();
                        return  true;
                    }
                    else if (R.id.gallery_copySelected == id)
                    {
                        GalleryActivity activity = getGalleryActivity();
                        UiUtils.showBusyMessage(activity, R.string.message_copying);
                    	GalleryModel model = getModel();
                    	ArrayList<Integer> selected = activity.selection.getSelectedPositions();
                    	// Position of the first saved image
                    	int firstImagePosition = 0;
                    	// Finds the first saved drawing, skipping folders and the current image,
                    	// or ends at entries.size() when there is none. For [folder, current,
                    	// saved, saved] it gives 2.
                    	for (int count = model.entries.size(); firstImagePosition < count; ++firstImagePosition)
						{
							GalleryEntry entry = model.entries.get(firstImagePosition);
							if (GalleryEntry.EntryKind.IMAGE == entry.getKind() && !((GalleryModel.ImageItem)entry).current)
								break;
						}
                    	ArrayList<GalleryEntry> items = new ArrayList<>(selected.size());
						// Only saved drawings are copied; selected folders and the current image
						// are skipped.
						for (int i : selected)
						{
							GalleryEntry entry = model.entries.get(i);
							if (GalleryEntry.EntryKind.IMAGE == entry.getKind() && !((GalleryModel.ImageItem)entry).current)
								items.add(model.entries.get(i));
						}
						CopyImagesTask task = new CopyImagesTask(model, items, firstImagePosition);
						model.executor.submit(task);
                    	activity.selection.tracker.clearSelection();
                    }
					else if (R.id.gallery_selectToMove == id)
					{
                        GalleryModel model = getModel();
                        GalleryActivity activity = getGalleryActivity();
                        model.moveToFolder(null, activity.selection.getSelectedPositions());
                        activity.selection.tracker.clearSelection();
					}
					else if (R.id.gallery_printSelected == id)
					{
						// Printing uses only the first selected position, and the menu offers
						// print only when exactly one non-folder is selected.
						if (!getGalleryActivity().selection.getSelectedPositions().isEmpty())
						{
							GalleryModel model = getModel();
							GalleryActivity activity = getGalleryActivity();
							GalleryModel.ImageItem image = (GalleryModel.ImageItem)model.getEntry(activity.selection.getSelectedPositions().get(0));
							UiUtils.showBusyMessage(activity, R.string.message_printing);
							AsyncTask.execute(new PrintImageTask(activity, image));
						}
					}
					else if (R.id.gallery_shareSelected == id)
					{
						Exporter.showExportDialog(getGalleryActivity());
					}
					else
						return false;
					return true;
                }

                @Override
                public final void onDestroyActionMode(ActionMode mode)
                {
                    // Leaving the action mode always clears the selection; the button is restored
                    // only while still attached, so a closing activity is not touched.
                    getGalleryActivity().selection.tracker.clearSelection();
                    FabSpeedDial dial = getGalleryActivity().fabSpeedDial;
                    if (dial.isAttachedToWindow())
                    {
                        dial.setVisibility(View.VISIBLE);
                        dial.mainFab.show();
                        dial.setTranslationY(0.f);
                    }
                }

                @Override
                public final boolean onPrepareActionMode(ActionMode mode, Menu menu)
                {
                    GalleryActivity activity = getGalleryActivity();
                    ArrayList<Integer> selected = activity.selection.getSelectedPositions();
                    int count = activity.selection.tracker.getSelection().size();
                    mode.setTitle(activity.getResources().getQuantityString(R.plurals.text_selected_count, count, count));
					// An empty list of positions hides every action even though the title still
					// shows the tracker's count.
					if (selected.isEmpty())
					{
						menu.findItem(R.id.gallery_shareSelected).setVisible(false);
						menu.findItem(R.id.gallery_printSelected).setVisible(false);
						menu.findItem(R.id.gallery_copySelected).setVisible(false);
						menu.findItem(R.id.gallery_deleteSelected).setVisible(false);
						menu.findItem(R.id.gallery_createFolder).setVisible(false);
						menu.findItem(R.id.gallery_selectToMove).setVisible(false);
					}
					else
					{
						AbstractCollection<GalleryEntry.EntryKind> selectedKinds = getModel().getKinds(selected);
						boolean singleSelected = (1 == count);
						GalleryModel model = getModel();
                        // True at the gallery root, meaning currentFolder is null or the folder
                        // has no relative gallery path. Folders can be created only at the root,
                        // and "select to move" appears only inside a folder.
                        boolean atRoot = (null == (model.currentFolder == null ? null : FsUtils.getRelativeGalleryPath(model.getActivity(), model.getFolder())));
						menu.findItem(R.id.gallery_shareSelected).setVisible(!selectedKinds.contains(GalleryEntry.EntryKind.FOLDER));
						menu.findItem(R.id.gallery_printSelected).setVisible(singleSelected && !selectedKinds.contains(GalleryEntry.EntryKind.FOLDER));
						menu.findItem(R.id.gallery_copySelected).setVisible(!selectedKinds.contains(GalleryEntry.EntryKind.FOLDER));
						menu.findItem(R.id.gallery_deleteSelected).setVisible(!selectedKinds.contains(GalleryEntry.EntryKind.CURRENT));
						if (atRoot)
						{
							if (singleSelected)
								menu.findItem(R.id.gallery_createFolder).setVisible(!selectedKinds.contains(GalleryEntry.EntryKind.FOLDER) && !selectedKinds.contains(GalleryEntry.EntryKind.CURRENT));
							else
								menu.findItem(R.id.gallery_createFolder).setVisible(!selectedKinds.contains(GalleryEntry.EntryKind.CURRENT));
							menu.findItem(R.id.gallery_selectToMove).setVisible(false);
						}
						else
						{
							menu.findItem(R.id.gallery_createFolder).setVisible(false);
							menu.findItem(R.id.gallery_selectToMove).setVisible(!selectedKinds.contains(GalleryEntry.EntryKind.CURRENT));
						}
					}
					return true;
                }
            };
			return GalleryActivity.this.startSupportActionMode(callback);
		}
	}

	/**
	 * Base for the long gallery jobs, run as plain threads. It keeps the application context,
	 * which outlives any activity, and reaches the activity only through a weak reference that is
	 * reassigned after recreation, so a running task never holds an old instance alive.
	 */
	public abstract static class BackgroundTask
			extends Thread
	{
		public WeakReference<Activity> activityRef = new WeakReference<>(null);
		@NonNull
		public final Context           context;

		public BackgroundTask(GalleryActivity activity)
		{
			context = activity.getApplicationContext();
			setPriority(Thread.MAX_PRIORITY);
		}

		@Nullable
		public final Activity getActivity()
		{
			return activityRef.get();
		}

		/**
		 * Returns {created, lastModified}. The creation time is the file name read as hexadecimal
		 * milliseconds (a name of "3e8" gives 1000 ms), and the modification time is the metadata
		 * timestamp when positive. If either is missing, both are replaced by the file system's
		 * attributes, and anything still missing becomes 0.
		 */
		@NonNull
		public final FileTime[] getFileTimes(File entry)
		{
			FileTime lastModifiedTime = null;
			FileTime createdTime = null;
			try
			{
				createdTime = FileTime.fromMillis(Long.parseLong(entry.getName(), 16));
			}
			catch (Throwable ignored)
			{
			}
			Metadata metadata = GalleryUtils.loadMetadata(context, entry);
			if (null != metadata && metadata.timestamp > 0)
				lastModifiedTime = FileTime.fromMillis(metadata.timestamp);
			if (null == createdTime || null == lastModifiedTime)
			{
				try
				{
					BasicFileAttributes attrs = Files.readAttributes(entry.toPath(), BasicFileAttributes.class);
					createdTime = attrs.creationTime();
					lastModifiedTime = attrs.lastModifiedTime();
				}
				catch (Throwable ignored)
				{
				}
				if (null == createdTime)
					createdTime = FileTime.fromMillis(0);
				if (null == lastModifiedTime)
					lastModifiedTime = FileTime.fromMillis(0);
			}
			return new FileTime[] { createdTime, lastModifiedTime };
		}
	}

	/**
	 * Restores a zip made by BackupTask into the gallery folder through a 1 MiB copy buffer that
	 * is reused for every entry.
	 */
	public static final class RestoreTask extends BackgroundTask
	{
		public final byte[] copyBuffer = new byte[1024 * 1024];
		public final Uri    uri;

		public RestoreTask(GalleryActivity activity, Uri uri)
		{
			super(activity);
			this.uri = uri;
		}

		/**
		 * Writes one archive entry under the gallery root. It skips names that resolve outside the
		 * root, existing files newer than the entry, and content that does not start with the four
		 * bytes 'A', 'R', 'T', 'F'.
		 */
		public final void restoreEntry(ZipFile zip, ZipArchiveEntry entry, File gallery, ProgressReporter progress)
				throws IOException
		{
			String name = entry.getName();
			File file = new File(gallery, name);
			// Never write outside of the gallery folder
			if (!file.getCanonicalPath().startsWith(gallery.getCanonicalPath() + File.separator))
			{
				Log.d("ArtFlow::Gallery", "Backup skipping " + name + " - outside of gallery");
				return;
			}
			if (file.exists())
			{
				FileTime modified = getFileTimes(file)[1];
				// An entry older than the file on disk is skipped; equal or newer entries
				// overwrite it.
				if (entry.getLastModifiedTime().compareTo(modified) < 0)
				{
					Log.d("ArtFlow::Gallery", "Backup skipping " + file + " - newer file exists");
					return;
				}
			}
			else
				file.getParentFile().mkdirs();
			InputStream entryStream = zip.getInputStream(entry);
			try (InputStream in = entryStream)
			{
				try (InputStream bufferedIn = new BufferedInputStream(in))
				{
					// The mark allows reset() to return to the start, so the signature bytes are
					// copied into the file as well.
					bufferedIn.mark(4);
					byte[] origSig = new byte[4];
					// The loop repeats until 4 bytes have arrived, since a single read may return
					// fewer. End of stream before that throws, which ends the whole restore in
					// run's catch.
					for (int r = 0; r < 4; )
					{
						int read = bufferedIn.read(origSig, r, 4 - r);
						if (read < 0)
						{
							throw new EOFException("Unexpected EOF after " + r + " bytes");
						}
						r += read;
					}
					boolean matched = (origSig[0] == 'A' && origSig[1] == 'R' && origSig[2] == 'T' && origSig[3] == 'F');
					if (matched)
					{
						bufferedIn.reset();
						try (FileOutputStream out = new FileOutputStream(file))
						{
							FsUtils.copy(bufferedIn, out, copyBuffer, progress);
						}
					}
					else
						Log.d("ArtFlow::Gallery", "Backup skipping " + entry.getName() + " - signature check failed");
				}
			}
		}

		@Override
		public final void run()
		{
			// Entries are read in the order they sit in the file. The first must be the manifest
			// BackupTask writes first, and the rest are restored one by one with progress measured
			// against their total uncompressed size.
			File gallery = new File(FsUtils.getGalleryPath(context));
			try
			{
				ContentResolver resolver = context.getContentResolver();
				Objects.requireNonNull(resolver);
				try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
				     FileChannel fc = new FileInputStream(fd.getFileDescriptor()).getChannel();
				     ZipFile zip = new ZipFile(fc))
				{
					ArrayList<ZipArchiveEntry> entryList = Collections.list(zip.getEntriesInPhysicalOrder());
					// An archive with no entries makes this removal throw, which ends in the
					// failure message below.
					ZipArchiveEntry manifest = entryList.remove(0);
					if (!manifest.getName().equals(BackupTask.MANIFEST_NAME))
						throw new IOException("Not an ArtFlow backup gallery backup");
					long totalSize = entryList.stream().mapToLong(new ArchiveEntrySizeFunction()).sum();
					long copied = 0;
					for (ZipArchiveEntry ze : entryList)
					{
						restoreEntry(zip, ze, gallery, new ProgressReporter(this, copied, totalSize));
						// Progress moves on by the entry's size even for skipped entries, so it
						// still reaches the total.
						copied += ze.getSize();
					}
					GalleryActivity activity = (GalleryActivity)getActivity();
					if (null != activity)
					{
						// On success the model is reloaded on its executor to pick up restored
						// files, and the busy message ends.
						GalleryModel model = activity.adapter.getModel();
                        ModelReloadTask task = new ModelReloadTask(model);
						model.executor.submit(task);
						UiUtils.dismissBusyMessage(activity);
					}
				}
			}
			catch (Throwable x)
			{
				x.printStackTrace();
				Activity activity = getActivity();
				if (null != activity)
                {
                    UiUtils.dismissBusyMessage(activity);
                    ToastSnack snack = new ToastSnack(activity);
                    snack.setMessage(R.string.message_restore_failed);
                    snack.setDuration(2);
                    snack.show();
                }
			}
		}
	}

	/**
	 * Writes every gallery file accepted by ArtfFileFilter into a zip at a user-chosen document
	 * URI. A small manifest comes first, then the files, compressed in parallel on four threads.
	 */
	public static final class BackupTask extends BackgroundTask
	{
		/**
		 * RestoreTask rejects any archive whose first entry does not have this name.
		 */
		private final static String MANIFEST_NAME = "ARTF.BACKUP";
		public final         Uri    uri;

        public BackupTask(GalleryActivity activity, Uri uri)
		{
			super(activity);
			this.uri = uri;
		}

		public static final class BackupZipStream extends ZipArchiveOutputStream
        {
            public BackupZipStream(BufferedOutputStream out)
            {
                super(out);
            }
        }

		/**
		 * Fixed pool of four threads with an unbounded queue, used by the parallel zip creator. It
		 * raises each worker to the highest thread priority and posts a "done of total" message
		 * after each finished job.
		 */
		public final class BackupExecutor extends ThreadPoolExecutor
        {
            public final AtomicInteger completedCount = new AtomicInteger(0);
            public final int           totalCount;

            public BackupExecutor(int totalCount)
            {
                super(4, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
                this.totalCount = totalCount;
            }

            @Override
            public final void beforeExecute(Thread t, Runnable action)
            {
                android.os.Process.setThreadPriority(android.os.Process.myTid(), -20);
                super.beforeExecute(t, action);
            }

            @Override
            public final void afterExecute(Runnable action, Throwable error)
            {
                super.afterExecute(action, error);
				int position = completedCount.incrementAndGet();
				int total = totalCount;
				// Updates only while completed < total, so the last completion posts nothing; the
				// busy message is dismissed by run instead.
				if (position < total)
				{
					Activity activity = BackupTask.this.getActivity();
					if (null != activity)
					{
						String message = activity.getString(R.string.message_once_backing_up, position, total);
						activity.runOnUiThread(new ProgressTextUpdater(activity, message));
					}
				}
            }
        }

		/**
		 * Reports every successful read's byte count to onBytesRead; end of stream (-1) is not
		 * reported, while a read of 0 bytes is reported as 0.
		 */
		public abstract static class ByteCountingInputStream extends BufferedInputStream
		{
			public ByteCountingInputStream(InputStream in, int size)
			{
				super(in, size);
			}

			@Override
			public final int read() throws IOException
			{
				int n = super.read();
				if (n >= 0)
					onBytesRead(1);
				return n;
			}

			@Override
			public final int read(byte[] buffer) throws IOException
			{
				int nread = super.read(buffer);
				if (nread >= 0)
					onBytesRead(nread);
				return nread;
			}

			@Override
			public final int read(byte[] buffer, int offset, int length) throws IOException
			{
				int nread = super.read(buffer, offset, length);
				if (nread >= 0)
					onBytesRead(nread);
				return nread;
			}

			public abstract void onBytesRead(int n);
		}

		/**
		 * Manifest JSON with the format version, the creation instant in ISO form, the total input
		 * size and the device model, encoded as UTF-8.
		 */
		public static byte[] buildManifest(long totalSize) throws JSONException
        {
            return new JSONObject()
                    .put("version", 1)
                    .put("timestamp", DateTimeFormatter.ISO_INSTANT.format(Instant.now()))
                    .put("size", totalSize)
                    .put("creator", Build.MODEL)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
        }

		/**
		 * Names the entry by its path relative to the gallery root and copies the times from
		 * getFileTimes. Files over 256 MiB (268,435,456 bytes) are stored uncompressed; all others
		 * are deflated.
		 */
		public final ZipEntry createZipEntry(File root, File entry)
		{
            FileTime[] times = getFileTimes(entry);
			ZipEntry ze = new ZipEntry(FsUtils.getRelativePath(root, entry))
					.setCreationTime(times[0])
					.setLastModifiedTime(times[1]);
			if (entry.length() > 256 * 1024 * 1024)
				ze.setMethod(ZipMethod.STORED.getCode());
			else
				ze.setMethod(ZipMethod.DEFLATED.getCode());
			return ze;
		}

		public final void writeBackup() throws IOException, InterruptedException, ExecutionException, JSONException
        {
        	Context context = this.context;
        	ContentResolver resolver = context.getContentResolver();
        	Objects.requireNonNull(resolver);
            try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "w"))
            {
                try (ZipArchiveOutputStream out = new BackupZipStream(new BufferedOutputStream(new FileOutputStream(fd.getFileDescriptor()), 1024 * 1024)))
                {
                    File galleryRoot = new File(FsUtils.getGalleryPath(context));
                    // Collected into a set, so a file listed twice is backed up once; the file
                    // count also sets the executor's progress total.
                    Set<File> galleryEntries = FsUtils.getGalleryContent(context).stream()
                    		.filter(new com.soltenia.artflow.gallery.ArtfFileFilter())
                    		.collect(Collectors.toSet());
                    long totalSize = galleryEntries.stream()
                    		.mapToLong(new FileSizeFunction())
		                    .sum();
                    AtomicLong totalCopied = new AtomicLong(0);
                    // ParallelScatterZipCreator compresses entries on the executor and writeTo
                    // later appends them all to the stream, after the manifest written below.
                    ParallelScatterZipCreator parallelZip = new ParallelScatterZipCreator(new BackupExecutor(galleryEntries.size()));
                    // Maximum compression level
                    out.setLevel(Deflater.BEST_COMPRESSION);
                    out.setComment("ArtFlow backup v1");
                    // The manifest is written directly, and first, because RestoreTask takes the
                    // first physical entry as the manifest.
                    out.putArchiveEntry(new ZipArchiveEntry(MANIFEST_NAME));
                    out.write(buildManifest(totalSize));
                    out.closeArchiveEntry();
                    for (File file : galleryEntries)
                    {
                        parallelZip.addArchiveEntry(new ZipArchiveEntry(createZipEntry(galleryRoot, file)),
                                new BackupEntrySource(this, file, totalCopied, totalSize));
                    }
                    parallelZip.writeTo(out);
                }
            }
        }

		@Override
		public final void run()
		{
			// The thread is also raised to the highest priority at the OS level, as the pool
			// workers are.
			android.os.Process.setThreadPriority(android.os.Process.myTid(), -20);
			long startTimestamp = System.currentTimeMillis();
			try
			{
				writeBackup();
			}
			catch (Throwable x)
			{
				x.printStackTrace();
				Activity activity = getActivity();
				if (null != activity)
				{
                    UiUtils.dismissBusyMessage(getActivity());
                    ToastSnack snack = new ToastSnack(activity);
                    snack.setMessage(R.string.message_backup_failed);
                    snack.setDuration(2);
                    snack.show();
				}
			}
			Log.d("ArtFlow::Gallery", "Backup creation took " + (System.currentTimeMillis() - startTimestamp));
			// Runs after both success and failure, so the busy message never stays up once the
			// thread ends.
			if (null != getActivity())
            	UiUtils.dismissBusyMessage(getActivity());
		}
	}

	@Override
	public final void startExport(Format format, boolean background, Exporter.ExportTask
			exportRequest)
	{
		// Exports run on AsyncTask's shared serial executor, away from the UI thread.
		AsyncTask.execute(new ExportImagesTask(GalleryActivity.this, format, background, exportRequest));
	}

	@Override
	public final void requestUpgrade(int mask)
	{
        int flags = UpgradeDialogFragment.DEFAULT_FLAGS;
        PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences pm = getSharedPreferences("local_settings.prefs", MODE_PRIVATE);
        // The dialog appears only when the licensed-features bit tested here is clear and the user
        // has not chosen never to be asked again in the local settings file.
        if ((Editor.getLicensedFeatures() & 0x10) == 0 && !pm.getBoolean("local.upgrade_never_ask_again", false))
        {
            UpgradeDialogFragment.UpgradeDialogBuilder fragment = new UpgradeDialogFragment.UpgradeDialogBuilder(this, 16);
            fragment.setDialogId(REQUEST_UPGRADE);
            fragment.show();
        }
	}
}
