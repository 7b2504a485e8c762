/*
 * Hosts the image editor's native core, loaded from the "main" library, and bridges it to Android:
 * @Keep methods are entry points for native code to show dialogs, progress, notifications and
 * imports, while private native methods carry user choices back. Incoming intents and activity
 * results become one PendingImageOp held in pendingImageOp, prepared at once and posted to the
 * handler only after onNativeInstanceInitialized or a later onResume, or taken directly by native
 * code through getPendingImageOp. Dialog answers arrive through the AlertDialogFragment listener
 * methods, keyed by dialog id, and go to the native save, open, purchase or callback methods.
 * LicenseHandler turns billing, ad and remote-service callbacks into messages and offers promos or
 * ad prompts once billing and licensing report ready.
 */
package com.soltenia.artflow;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import base.BaseActivity;
import base.BaseHandler;
import base.LocalSettings;
import app.iab.flow.ExportConversionCallback;
import dialog.BaseDialog;
import print.PrintBuilder;
import services.ServiceHub;
import services.ServiceTaskListener;
import shortcuts.ShortcutPinner;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Tasks;
import app.unlock.BillingManager;
import app.unlock.IabUnlock;

import com.soltenia.artflow.export.SaveExporter;
import com.soltenia.artflow.gallery.GalleryActivity;
import com.soltenia.artflow.gallery.GalleryIndex;
import com.soltenia.artflow.settings.SettingsActivity;
import com.soltenia.artflow.texturelib.TextureLibActivity;
import com.soltenia.artflow.util.InputDialogFragment;
import com.soltenia.artflow.util.ToastSnack;
import com.soltenia.er.ER;
import com.soltenia.util.AlertDialogFragment;
import com.soltenia.util.ConfirmDialogFragment;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class Editor extends BaseActivity
	implements AlertDialogFragment.PositiveListener,
	AlertDialogFragment.NegativeListener,
	AlertDialogFragment.NeutralListener,
	AlertDialogFragment.ItemClickListener,
	Exporter.ImageProvider,
	UiUtils.FocusListenerHost {

	/**
	 * ImageOp looks up its progress text here by op type; the Integer is unboxed for
	 * showProgressDialog(int), so every ImageOp type needs an entry or the lookup throws.
	 */
	public static final HashMap<Integer, Integer> progressMessageIds = new HashMap<>();
	/**
	 * ImageOp.run reads this when it must ask about unsaved changes; the ids have to match the
	 * unsaved-changes cases that onItemClick handles.
	 */
	public static final HashMap<Integer, Integer> unsavedDialogTypes = new HashMap<>();

	static {
		// Keys are the OP_TYPE constants: OpenImageOp 1, ImageImportOp 2, NewImageOp 3.
		progressMessageIds.put(OpenImageOp.OP_TYPE, R.string.load_progress);
		progressMessageIds.put(NewImageOp.OP_TYPE, R.string.new_progress);
		progressMessageIds.put(ImageImportOp.OP_TYPE, R.string.import_progress);

		// Dialog ids of the unsaved changes prompt for each op type
		unsavedDialogTypes.put(OpenImageOp.OP_TYPE, 8);
		unsavedDialogTypes.put(NewImageOp.OP_TYPE, 2);
		unsavedDialogTypes.put(ImageImportOp.OP_TYPE, 6);

		// Runs once when the class is initialized, before any instance exists, so the native
		// methods below can be bound before the activity calls them.
		System.loadLibrary("main");
	}

	private static final String TAG = "ArtFlow::Editor";

	@Keep
	public static final String UUID_FILE_NAME = ".artflow.uuid";
	@Keep
	public static final String DATA_FILE_NAME = ".artflow.secd";

	/**
	 * Gallery file name to open; read in onNewIntent for both open requests and written into the
	 * pinned "recent" shortcut in onPause.
	 */
	public static final String EXTRA_FILE_NAME = "com.soltenia.artflow.FILE_NAME";

	/**
	 * Intent request type, can have one of the REQUEST... values
	 */
	public static final String EXTRA_REQUEST = "com.soltenia.artflow.REQUEST";
	/**
	 * NewImageSpec parcelable, read only for REQUEST_NEW_IMAGE.
	 */
	public static final String EXTRA_NEW_IMAGE_SPEC = "com.soltenia.artflow.NEW_IMAGE_SPEC";

	/**
	 * Defaults to true when absent in onNewIntent, so an intent without it makes the op prompt
	 * about unsaved changes.
	 */
	public static final String EXTRA_ASK_FOR_SAVE = "com.soltenia.artflow.ASK_FOR_SAVE";

	/**
	 * Also the startActivityForResult code for camera capture and image picking, so
	 * onActivityResult treats both sources alike.
	 */
	public static final int REQUEST_IMPORT_IMAGE = 1;

	public static final int REQUEST_NEW_IMAGE = 2;
	public static final int REQUEST_OPEN_RECENT = 3;
	public static final int REQUEST_OPEN_SELECTED = 4;

	/**
	 * Request codes 5 and 6 are used only as activity result codes for texture picks; onNewIntent
	 * does not act on them.
	 */
	public static final int REQUEST_IMPORT_TEXTURE = 5;
	public static final int REQUEST_IMPORT_LIBRARY_TEXTURE = 6;

	/**
	 * Result of the onboarding activity; a cancelled onboarding makes onActivityResult exit the
	 * native editor.
	 */
	private static final int REQUEST_ONBOARDING = 8;

	/**
	 * Types for showMessage: short and long become a snack with duration 1 or 2, error becomes a
	 * dialog with only a close button.
	 */
	public static final int TOAST_SHORT = 0;
	public static final int TOAST_LONG = 1;

	public static final int TOAST_ERROR = 2;

	@Keep
	private long nativeInstance = 0;

	@Keep
	private boolean phoneUi = false;

	/**
	 * Set only by onNativeInstanceInitialized; until then touch and key events are swallowed and
	 * pending ops wait in pendingImageOp.
	 */
	@Keep
	private boolean nativeInstanceInitialized = false;

	/**
	 * Both are created in onCreate with handler as their listener and follow the activity through
	 * resume, pause and destroy.
	 */
	public IabUnlock adManager;
	public BillingManager billing;

	public SystemUiFocusListener uiListener;

	/**
	 * Layer and texture class chosen before an external pick activity starts; saved in
	 * onSaveInstanceState so the later result can still use them after the activity is recreated.
	 */
	public int importLayer;
	public int importTextureClass;

	/**
	 * True only when this launch counted as run 1; dismissBusyIndicator then starts onboarding
	 * instead of connecting billing.
	 */
	public boolean firstRun;

	public LocalSettings settings;

	/**
	 * Value -1 means not measured yet; getMemorySize fills it on first call.
	 */
	public long memorySizeCache = -1;
	/**
	 * Left null until the first onResume compares the real display size with the usable size.
	 */
	public Boolean fullSizeDisplay = null;

	/**
	 * One slot only: a newer intent or activity result replaces an older op. Whoever takes it
	 * clears the field first so the op is posted or returned once.
	 */
	public PendingImageOp<?> pendingImageOp;

	/**
	 * busyIndicator is the full-screen startup dialog; progressDialog is the plain busy dialog
	 * shown by the same runnable when busyIndicator is null.
	 */
	public BusyDialog busyIndicator;
	public BusyDialog progressDialog;

	public final LicenseHandler handler;

	public final Runnable busyIndicatorRunnable = new Runnable() {

		@Override
		public final void run() {
			// Exceptions from show are logged so a failing show cannot escape the posted callback.
			try {
				if (busyIndicator != null) {
					busyIndicator.show();
				} else {
					progressDialog.show();
				}
			} catch (Throwable t) {
				Log.e(TAG, "Cannot show startup busy indicator due to exception", t);
			}
		}

	};

	/**
	 * The handler exists before onCreate because its listeners are handed out there; it holds the
	 * editor through a weak reference so queued messages do not keep a destroyed activity alive,
	 * and promoPending allows one promo per instance.
	 */
	public Editor() {
		LicenseHandler licenseHandler = new LicenseHandler();
		licenseHandler.editorRef = new WeakReference<>(this);
		licenseHandler.promoPending = true;
		handler = licenseHandler;
	}

	/**
	 * Passed to the native convert method; onConversionDone receives whether the conversion
	 * succeeded.
	 */
	@Keep
	public interface ConversionCallback {
		void onConversionDone(boolean result);
	}

	/**
	 * Lets the recorder reach the editor when a recording ends, to offer saving it.
	 */
	public static final class TimelapseFinishedListener implements Recorder.OnRecordingFinishedListener {
		public final Editor editor;

		public TimelapseFinishedListener(Editor editor) {
			this.editor = editor;
		}
	}

	/**
	 * Passed to the native updateLicensing; LicenseHandler's implementation only posts
	 * MSG_UPDATE_LICENSING.
	 */
	@Keep
	public interface UpdateLicensingCallback {
		void onLicensingUpdated();
	}

	/**
	 * Collects billing, ad unlock and remote-service callbacks; most are turned into messages so
	 * flag changes and dialogs happen on the handler's thread. After each message except a redeem
	 * result or MSG_DESTROY, showPromo checks again whether a promo or ad prompt can be offered.
	 */
	public static final class LicenseHandler extends BaseHandler<Editor>
		implements BillingManager.BillingListener, IabUnlock.Listener, UpdateLicensingCallback,
		OnCompleteListener<Void> {

		private final static int MSG_CONNECTED = 1;
		private final static int MSG_UPDATE_LICENSING = 2;
		private final static int MSG_PROMO = 3;
		private final static int MSG_REDEEM_RESULT = 4;
		private final static int MSG_SERVICES_CHECKED = 5;
		private final static int MSG_BILLING_LOADED = 6;
		private final static int MSG_DESTROY = 7;

		/**
		 * Set by MSG_PROMO and cleared once its dialog is shown, so a promo is offered at most
		 * once per delivery.
		 */
		public BillingManager.BillingListener.Promo pendingPromo;
		public boolean connected;
		public boolean loaded;
		public boolean ready;
		/**
		 * Starts true in the Editor constructor and turns false once a promo dialog is shown,
		 * which also stops checkAdPush for this instance.
		 */
		public boolean promoPending;
		/**
		 * Set by MSG_SERVICES_CHECKED; checkAdPush waits for it before reading the remote
		 * "adunlock_push" flag.
		 */
		public boolean configReady;

		/**
		 * All three must hold: billing connected (MSG_CONNECTED), billing data loaded
		 * (MSG_BILLING_LOADED) and licensing updated by native code (MSG_UPDATE_LICENSING).
		 */
		public final boolean isReady() {
			return connected && loaded && ready;
		}

		@Override
		public void handleMessage(Message msg) {
			Editor editor = editorRef.get();
			// onDestroy clears the reference, so messages that arrive after destruction are
			// dropped here.
			if (editor == null) {
				return;
			}
			switch (msg.what) {
				case MSG_CONNECTED:
					connected = true;
					break;
				case MSG_UPDATE_LICENSING:
					ready = true;
					break;
				case MSG_PROMO:
					pendingPromo = (BillingManager.BillingListener.Promo) msg.obj;
					break;
				// Formats the delivered result object into the redeem_failed text and returns
				// without a promo check.
				case MSG_REDEEM_RESULT:
					editor.showMessage(TOAST_SHORT, editor.getString(R.string.redeem_failed, msg.obj));
					return;
				case MSG_SERVICES_CHECKED:
					configReady = true;
					break;
				case MSG_BILLING_LOADED:
					loaded = true;
					break;
				case MSG_DESTROY:
					// Removed items change the licence, so it is worked out again.
					ready = false;
					editor.updateLicensing(this);
					// Skips showPromo because ready is false; the new licensing pass can set ready
					// again through onLicensingUpdated.
					return;
			}
			showPromo(editor);
		}

		public final void checkAdPush(Editor editor) {
			// Runs only while no feature is licensed and no promo has been shown in this instance;
			// the notification dot goes on as soon as these hold, before any timing check.
			if (isReady() && promoPending && configReady && 0 == Editor.getLicensedFeatures()) {
				Editor.updateNotificationDot(editor, true);

				SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(editor);
				SharedPreferences prefs =
					editor.getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);
				// The prompt is allowed while the rationale was never shown or the user has not
				// chosen "don't ask again", only after more than two runs, and only when the
				// remote flag is on.
				if ((!prefs.getBoolean("local.watch_ad_rationale", false) ||
					!prefs.getBoolean("local.watch_ad_daa", false)) &&
					prefs.getInt("local.run_counter", 1) > 2 &&
					ServiceHub.getInstance().checkEnabled("adunlock_push")) {
					long ts = System.currentTimeMillis();
					// 28 * 3600 * 1000 = 100,800,000 ms, so a push 27 hours ago (97,200,000 ms)
					// blocks a new one; with no stored time the default 0 lets the first check
					// pass.
					if (ts - prefs.getLong("local.watch_ad_push_last", 0) > 28 * 3600 * 1000L) {
						AlertDialogFragment.Builder builder = new ConfirmDialogFragment.ConfirmBuilder(editor);
						builder.setDialogId(9);	// Watch ad
						builder.setContent(Html.fromHtml(editor.getString(R.string.watch_ad_push)
							.replace("<br>", ""), Html.FROM_HTML_MODE_LEGACY));
						builder.setPositiveTextRes(R.string.watch_ad);
						builder.setNegativeTextRes(R.string.not_now);
						// The "don't ask again" argument is true only once the rationale flag was
						// already set, so it appears from the second prompt on.
						builder.args.putBoolean("arg_dialog_canceled_on_touch_outside", false);
						builder.args.putBoolean("arg_confirm_custom_with_daa",
							prefs.getBoolean("local.watch_ad_rationale", false));
						builder.show();

						// Marks the rationale as seen and starts the next 28-hour window from this
						// prompt.
						prefs.edit().putBoolean("local.watch_ad_rationale", true).apply();
						prefs.edit().putLong("local.watch_ad_push_last", ts).apply();
					}
				}
			}
		}

		/**
		 * Does nothing until isReady; when the 0x10000 licence bit is set, no ad, promo or ad
		 * prompt is handled at all.
		 */
		public final void showPromo(Editor editor) {
			if (isReady()) {
				int licensedFeatures = Editor.getLicensedFeatures();
				boolean adFree = (licensedFeatures & 0x10000) != 0;
				if (!adFree) {
					// An ad is preloaded only when no feature at all is licensed.
					if (licensedFeatures == 0) {
						editor.adManager.loadAd();
					}
					SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(editor);
					SharedPreferences prefs = editor.getSharedPreferences("local_settings.prefs",
						Context.MODE_PRIVATE);

					FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(editor);
					analytics.setUserProperty("license", String.valueOf(licensedFeatures));

					// The run counter is the one written in onCreate, so no promo appears on the
					// very first launch.
					if (pendingPromo != null && prefs.getInt("local.run_counter", 1) > 1) {
						FirebaseAnalytics.getInstance(editor).logEvent("promo", null);
						AlertDialogFragment.Builder builder
							= new ConfirmDialogFragment.ConfirmBuilder(editor);
						builder.setDialogId(5);	// Promo purchase
						builder.args.putString("promo_sku", pendingPromo.sku);
						builder.args.putCharSequence("arg_dialog_title", pendingPromo.title);
						builder.setContent(pendingPromo.message);
						builder.setNegativeTextRes(R.string.not_now);
						builder.setPositiveText(editor.getString(R.string.upgrade, pendingPromo.formatArg));
						builder.args.putBoolean("arg_dialog_canceled_on_touch_outside", false);
						builder.args.putBoolean("arg_confirm_custom_with_daa", true);
						builder.show();
						// Clearing both makes the promo one-off and also blocks the checkAdPush
						// call right after it.
						pendingPromo = null;
						promoPending = false;
					}

					checkAdPush(editor);
				}
			}
		}

		@Override // OnCompleteListener
		public final void onComplete(@NonNull Task<Void> task) {
			// Starts both cached service lookups and lets ServiceTaskListener handle them on the
			// hub's executor once both finish.
			Task[] tasks = new Task[2];
			ServiceHub serviceHub = ServiceHub.getInstance();
			Task configTask = tasks[0] = serviceHub.configCache.get();
			Task servicesTask = tasks[1] = serviceHub.servicesCache.get();
			Tasks.whenAll(tasks)
				.addOnCompleteListener(serviceHub.executor,
					new ServiceTaskListener(serviceHub, configTask, servicesTask));

			// Sent right away, so configReady does not wait for the two tasks started above.
			sendEmptyMessage(MSG_SERVICES_CHECKED);
		}

		@Override // UpdateLicensingCallback
		public void onLicensingUpdated() {
			sendEmptyMessage(MSG_UPDATE_LICENSING);
		}

		@Override // BillingListener
		public void onConnected() {
			// Licensing is recomputed as soon as billing connects; MSG_CONNECTED alone does not
			// make isReady true until MSG_UPDATE_LICENSING also arrives.
			Object editor = editorRef.get();
			if (editor != null) {
				((Editor) editor).updateLicensing(this);
			}

			sendEmptyMessage(MSG_CONNECTED);
		}

		@Override // BillingListener
		public final void onPromoRequested(BillingManager.RedeemResult result) {
			sendMessage(Message.obtain(this, MSG_REDEEM_RESULT, result));
		}

		@Override // BillingListener
		public final void onItemsAdded(@NonNull String productId, @NonNull String... itemIds) {
			Object editor = editorRef.get();
			if (editor != null)  {
				// Registers the items with the native side, tells BackupManager the data changed
				// so it is included in the next backup, and recomputes licensing through this
				// handler's callback.
				Editor.addItems(productId, itemIds);
				(new BackupManager((Editor)editor)).dataChanged();
				((Editor)editor).updateLicensing(this);
			}
		}

		@Override // BillingListener
		public final void onItemsRemoved(@NonNull String productId, @NonNull String... itemIds) {
			Object editor = editorRef.get();
			if (editor != null) {
				// Unlike the add path, MSG_DESTROY is posted even without an editor; handleMessage
				// then drops it.
				Editor.updateItems(productId, itemIds);
				(new BackupManager((Editor) editor)).dataChanged();
			}
			sendEmptyMessage(MSG_DESTROY);
		}

		@Override // BillingListener
		public final void onPromoReady(BillingManager.BillingListener.Promo promo) {
			sendMessage(Message.obtain(this, MSG_PROMO, promo));
		}

		@Override // IabUnlock.Listener
		public final void onError(String productId) {
			// Handles this callback as an earned ad reward: logs the event, registers productId
			// under "ads" and recomputes licensing.
			Object editorObject = editorRef.get();
			if (editorObject != null)  {
				Editor editor = (Editor) editorObject;
				FirebaseAnalytics.getInstance(editor).logEvent("adunlock_rewarded", null);
				Editor.addItems("ads", new String[] { productId });
				editor.updateLicensing(this);
			}
		}

		@Override // BillingListener
		public final void onLoaded() {
			sendEmptyMessage(MSG_BILLING_LOADED);
		}

	}

	/**
	 * A queued image action: prepare runs as soon as it is created, run runs later when posted.
	 * opType -1 marks external ops, which getPendingImageOp never hands to native code.
	 */
	@Keep
	public abstract static class PendingImageOp<T extends Object> implements Runnable {

		protected T opData;
		protected int opType;
		protected boolean opAskForSave;

		public PendingImageOp(int type, T data, boolean askForSave) {
			opType = type;
			opData = data;
			opAskForSave = askForSave;
		}

		@Keep
		public int getType() {
			return opType;
		}

		@Keep
		public T getData() {
			return opData;
		}

		public abstract void prepare();

	}

	/**
	 * Opens the imported URI as the current image through the native side.
	 */
	public final class ImageImportOp extends ImageOp<Uri> {

		private static final int OP_TYPE = 2;

		public ImageImportOp(Uri data, boolean askForSave) {
			super(OP_TYPE, data, askForSave);
		}

		@Override
		public final void execute() {
			Editor.startImportedImage(Editor.this, opData);
		}

	}

	/**
	 * Type -1 with no data and no unsaved-changes prompt; prepare does nothing and subclasses put
	 * all work in run, so these only ever run when posted from onResume or
	 * onNativeInstanceInitialized.
	 */
	public abstract static class ExternalImageOp extends PendingImageOp<Object> {

		public ExternalImageOp() {
			super(-1, null, false);
		}

		@Override
		public final void prepare() {

		}

	}

	/**
	 * Adds the unsaved-changes prompt and progress display around execute, which subclasses
	 * implement.
	 */
	public abstract class ImageOp<T extends Object> extends PendingImageOp<T> {

		/**
		 * True when prepare ran before the native instance was ready, so the progress dialog is
		 * shown later in run.
		 */
		public boolean needsProgress;

		public ImageOp(int type, T data, boolean askForSave) {
			super(type, data, askForSave);
			needsProgress = false;
		}

		@Override
		public void prepare() {
			// When a prompt may be needed nothing is shown yet; run decides after checking for
			// changes. Otherwise progress is shown now, or deferred via needsProgress while native
			// code is still starting.
			if (!opAskForSave) {
				needsProgress = !Editor.isNativeInstanceInitialized(Editor.this);
				if (Editor.isNativeInstanceInitialized(Editor.this)) {
					showProgressDialog(progressMessageIds.get(opType));
				}
			}
		}

		@Override
		public final void run() {
			if (!opAskForSave) {
				if (needsProgress) {
					showProgressDialog(progressMessageIds.get(opType));
				}
				execute();
			} else {
				// With changes, the prompt uses this op's dialog id and the op data, which
				// onItemClick reads back from "image_op_data"; without changes the op runs at once
				// with progress.
				if (Editor.isEditorModified(Editor.this)) {
					UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder builder =
						new UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder(Editor.this);
					builder.setDialogId(unsavedDialogTypes.get(opType));
					// "Save a copy" is offered only when the image already has a file name.
					builder.setSaveCopyEnabled(Editor.getEditorFileName(Editor.this) != null);
					// OpenImageOp carries a String; the other ops carry a Uri or NewImageSpec,
					// which go in as Parcelable.
					if (opData instanceof String) {
						builder.args.putString("image_op_data", (String)opData);
					} else {
						builder.args.putParcelable("image_op_data", (Parcelable)opData);
					}
					builder.show();
				} else {
					showProgressDialog(progressMessageIds.get(opType));
					execute();
				}
			}
		}

		public abstract void execute();

	}

	/**
	 * Opens a gallery image by file name.
	 */
	public final class OpenImageOp extends ImageOp<String> {

		private static final int OP_TYPE = 1;

		public OpenImageOp(String data, boolean askForSave) {
			super(OP_TYPE, data, askForSave);
		}

		@Override
		public final void execute() {
			Editor.startOpenImage(Editor.this, opData);
		}

	}

	/**
	 * Stores the size and dpi as recent settings, then creates the image natively.
	 */
	public final class NewImageOp extends ImageOp<NewImageSpec> {

		private static final int OP_TYPE = 3;

		public NewImageOp(NewImageSpec data, boolean askForSave) {
			super(OP_TYPE, data, askForSave);
		}

		@Override
		public final void execute() {
			Editor.saveRecentImageSettings(Editor.this, opData);
			Editor.startNewImage(Editor.this, opData);
		}

		@Override
		public final void prepare() {
			super.prepare();
			// Without a prompt the settings are stored already here, before the native side is
			// ready, and again in execute.
			if (!opAskForSave) {
				Editor.saveRecentImageSettings(Editor.this, opData);
			}
		}

	}

	@Override
	public final void setFocusListener(SystemUiFocusListener listener) {
		uiListener = listener;
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hands the decor view and focus state to the registered listener; with none registered
		// only the default handling runs.
		SystemUiFocusListener listener = uiListener;
		if (listener != null) {
			View decor = getWindow().getDecorView();
			listener.onFocusChange(decor, hasFocus);
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes every touch until the native instance is ready.
		return !nativeInstanceInitialized || super.onTouchEvent(event);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, KeyEvent event) {
		if (!nativeInstanceInitialized) {
			// Keys are consumed until the native instance is ready.
			return true;
		} else if (KeyEvent.KEYCODE_SLASH == keyCode && event.getRepeatCount() < 1 &&
			getPackageManager().hasSystemFeature("org.chromium.arc.device_management") &&
			event.isShiftPressed()) {
			ShortcutsManager.getInstance();
			// Shift+slash, first press only (repeat count 0), on devices reporting that system
			// feature opens the shortcuts list; the tag check keeps a second copy from opening.
			if (getFragmentManager().findFragmentByTag("shortcuts_list_dlg") == null) {
				ShortcutsManager.ShortcutsListDialogFragment listDialog =
					new ShortcutsManager.ShortcutsListDialogFragment();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.add(listDialog, "shortcuts_list_dlg");
				// commitAllowingStateLoss lets the dialog be added even after the state was saved.
				transaction.commitAllowingStateLoss();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key releases are consumed the same way as presses until the native instance is ready.
		return !nativeInstanceInitialized || super.onKeyUp(keyCode, event);
	}

	@Keep
	public SharedPreferences getLocalPreferences() {
		return settings.localPrefs;
	}

	@Keep
	public String getShortcutsKeyMap() {
		return ShortcutsManager.getInstance().toXml();
	}

	/**
	 * Appends the shortcut groups read from the settings to the system list; any parse failure is
	 * logged and no custom groups are added.
	 */
	@Override
	public final void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
		super.onProvideKeyboardShortcuts(data, menu, deviceId);
		ShortcutsManager.getInstance();
		ArrayList customShortcuts;
		try {
			ShortcutsManager.KeyboardShortcutCollector parser =
				new ShortcutsManager.KeyboardShortcutCollector(this);
			parser.readShortcuts();
			// Drops a trailing group with no shortcuts before the groups are handed on.
			parser.removeEmptyLastGroup();
			customShortcuts = parser.groups;
		} catch (Throwable t) {
			Log.e("ArtFlow::Shortcuts", "Cannot parse settings.xml", t);
			customShortcuts = new ArrayList<>();
		}
		data.addAll(customShortcuts);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Settings must exist before the run counting below.
		settings = new LocalSettings(this);

		// Collect usage statistics
		long ts = System.currentTimeMillis();
		int runCount;
		int installAge;
		// A missing first-run time (default -1) marks run 1 with install age 0; otherwise age is
		// in whole hours, e.g. a first run 50 hours ago gives 180,000,000 / 3,600,000 = 50.
		if (settings.localPrefs.getLong("local.first_run_timestamp", -1L) < 0) {
			settings.putLongLocal(ts, "local.first_run_timestamp");
			installAge = 0;
			runCount = 1;
		} else {
			runCount = settings.localPrefs.getInt("local.run_counter", 0) + 1;
			installAge = (int)
				((ts - settings.localPrefs.getLong("local.first_run_timestamp", ts)) / 3600000L);
		}
		this.firstRun = 1 == runCount;
		// On later runs with a pending migration, the stored opened image is forgotten and the
		// migration activity starts on top of the editor.
		if (runCount > 1 && FsUtils.isMigrationPending(this)) {
			SharedPreferences prefs = settings.localPrefs;
			prefs.edit().remove("local.opened_image_file_name").apply();
			Intent migrateIntent = new Intent(this, MigrationActivity.class);
			startActivity(migrateIntent);
		}
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
		analytics.setUserProperty("run_counter", String.valueOf(runCount));
		// install_age is reported at most once an hour: only when the previous run is more than
		// 3,600,000 ms old, or when no previous run was stored (default -1).
		if (ts - settings.localPrefs.getLong("local.last_run_timestamp", -1) > 3600000L) {
			analytics.setUserProperty("install_age", String.valueOf(installAge));
		}
		// Written after the comparison above, so that check sees the previous run's time.
		settings.localPrefs.edit().putInt("local.run_counter", runCount)
			.putLong("local.last_run_timestamp", ts).apply();

		adManager = new IabUnlock(this, handler);
		billing = new BillingManager(this, handler);

		requestWindowFeature(Window.FEATURE_NO_TITLE);	// Remove title

		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// The flags are assigned, not added, so the window ends up with only fullscreen and
		// keep-screen-on set.
		attrs.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		getWindow().setAttributes(attrs);

		// Restores the values an import result needs if the activity was recreated while the
		// picker was open.
		if (savedInstanceState != null) {
			importLayer = savedInstanceState.getInt("import_layer");
			importTextureClass = savedInstanceState.getInt("import_texture_class");
		}

		ER.startMonitoring(this);

		// requestWindowFeature only takes effect before window content exists, so the window setup
		// comes before super.onCreate.
		super.onCreate(savedInstanceState);

		try {
			ServiceHub serviceHub = ServiceHub.getInstance();
			serviceHub.initialize();
			serviceHub.getDispatcher().addListener(handler);
		} catch (Throwable t) {
			// Remote services are not available
		}

		if (phoneUi) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		}

		UiUtils.hideSystemUi(this);

		// An ad is preloaded for unlicensed users once they have launched more than five times or
		// have seen the ad rationale.
		if ((runCount > 5 || settings.localPrefs.getBoolean("local.watch_ad_rationale", false))
			&& 0 == getLicensedFeatures()) {
			adManager.loadAd();
		}

		// Do we have a pending image import op?
		onNewIntent(new Intent(getIntent()));

		busyIndicator = new BusyDialog(this, R.layout.dialog_editor);
		progressDialog = new BusyDialog(this, R.layout.dialog_busy);
		// busyIndicator is non-null here, so the startup indicator appears after 100 ms unless
		// dismissed first.
		showBusyIndicator();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.d(TAG, "Density logical: " + metrics.densityDpi + " dpi");
		Log.d(TAG, "Density physical: " + metrics.xdpi + "x" + metrics.ydpi + " dpi (average = " +
			((metrics.xdpi + metrics.ydpi) / 2) + ")");
		Log.d(TAG, "Density scale factor: " + metrics.density);
		Log.d(TAG, "Smallest width: " + getResources().getConfiguration().smallestScreenWidthDp);
	}

	/**
	 * A non-cancelable busy dialog that fills the screen with a transparent, undimmed window; the
	 * show listener is attached only for the startup layout.
	 */
	public static final class BusyDialog extends BaseDialog {

		public BusyDialog(Editor editor, int resource) {
			super(editor, 0);

			setContentView(resource);
			setCanceledOnTouchOutside(false);
			setCancelable(false);

			if (R.layout.dialog_editor == resource) {
				setOnShowListener(new DialogShowListener(this));
			}
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.gravity = Gravity.CENTER;
			// A non-focusable window does not take input focus, so keys keep going to the activity
			// window.
			params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			getWindow().setAttributes(params);
			getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
			// Keeps the system bars hidden while the dialog is up, in the same immersive mode as
			// the activity.
			getWindow().getDecorView()
				.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		@Override
		public final void setOnCancelListener(DialogInterface.OnCancelListener listener) {
			super.setOnCancelListener(listener);
			// Cancelable follows the listener: passing null makes the dialog non-cancelable again.
			setCancelable(listener != null);
		}

	}

	@Override
	public final void onResume() {
		Exporter.disableSendTo(this);

		// Measured once per instance: true when the real display size equals the usable size.
		if (fullSizeDisplay == null) {
			Display display = getWindowManager().getDefaultDisplay();
			Point realSize = new Point();
			Point size = new Point();
			display.getRealSize(realSize);
			display.getSize(size);
			fullSizeDisplay = realSize.equals(size);
		}

		if (phoneUi) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		}

		ER.startMonitoring(this);

		ShortcutsManager.loadKeymap(this);

		super.onResume();

		// Do we have a pending image import op?
		if (nativeInstanceInitialized && pendingImageOp != null) {
			PendingImageOp<?> op = pendingImageOp;
			// Cleared before posting so a later onResume or onNativeInstanceInitialized cannot
			// post the same op again.
			pendingImageOp = null;
			handler.post(op);
		}

		adManager.resume();
		billing.resume();
	}

	@Override
	public final void onNewIntent(Intent intent) {
		// An import intent wins over any EXTRA_REQUEST value.
		final boolean importRequest = ImportUtils.isImportIntent(this, intent);
		final boolean askForSave = intent.getBooleanExtra(EXTRA_ASK_FOR_SAVE, true);
		if (importRequest) {
			pendingImageOp = new ImageImportOp(ImportUtils.getUri(this, intent), askForSave);
		} else {
			switch (intent.getIntExtra(EXTRA_REQUEST, -1)) {
				case REQUEST_NEW_IMAGE:
					pendingImageOp = new NewImageOp(
						(NewImageSpec) intent.getParcelableExtra(EXTRA_NEW_IMAGE_SPEC), askForSave);
					break;
				case REQUEST_OPEN_RECENT:
				case REQUEST_OPEN_SELECTED:
					// Only REQUEST_OPEN_SELECTED, the request in the pinned "recent" shortcut,
					// reports that shortcut as used.
					if (REQUEST_OPEN_SELECTED == intent.getIntExtra(EXTRA_REQUEST, -1)) {
						getSystemService(ShortcutManager.class).reportShortcutUsed("recent");
					}
					pendingImageOp = new OpenImageOp(intent.getStringExtra(EXTRA_FILE_NAME), askForSave);
					break;
				default:
					// Missing or unknown requests (-1 by default) leave any existing op in place
					// and skip prepare.
					if (pendingImageOp != null) {
						Log.w(TAG, "Pending image op when new intent received");
					}
					return;
			}
		}
		// Every newly created op is prepared right away, before native code may be ready.
		pendingImageOp.prepare();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("import_layer", importLayer);
		outState.putInt("import_texture_class", importTextureClass);
	}

	@Override
	public final void onPause() {
		adManager.pause();
		billing.pause();
		// Progress dialogs are closed on every pause; the shortcuts below are refreshed only once
		// native code can report sizes and the current file.
		dismissProgressDialog();
		Editor editor = this;
		if (nativeInstanceInitialized) {
			Size maxSize = editor.getMaxImageSize();
			// The gallery shortcut starts a fresh task with the current image size limits and UI
			// mode.
			ShortcutPinner.pinShortcut(editor, "gallery", R.drawable.ic_shortcut_gallery,
				R.string.shortcut_gallery, new Intent(editor, GalleryActivity.class)
					.setAction("com.soltenia.artflow.GALLERY")
					.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TASK)
					.setPackage("com.soltenia.artflow")
					.putExtra("com.soltenia.artflow.gallery.MAX_IMAGE_WIDTH", maxSize.width)
					.putExtra("com.soltenia.artflow.gallery.MAX_IMAGE_HEIGHT", maxSize.height)
					.putExtra("com.soltenia.artflow.gallery.PHONE_UI", phoneUi));

			String imageName = editor.getCurrentFileName();
			// With no current file the dynamic "recent" shortcut is removed and a pinned one, if
			// any, is disabled, since it cannot be removed.
			if (null == imageName) {
				ShortcutManager manager = getSystemService(ShortcutManager.class);
				manager.removeDynamicShortcuts(Arrays.asList("recent"));
				List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
				for (ShortcutInfo shortcut : pinned) {
					if ("recent".equals(shortcut.getId())) {
						manager.disableShortcuts(Arrays.asList("recent"));
						break;
					}
				}
			} else {
				// CLEAR_TOP brings back an existing editor, whose onNewIntent then opens the file
				// after the usual unsaved-changes prompt.
				ShortcutPinner.pinShortcut(editor, "recent", R.drawable.ic_shortcut_recent,
					R.string.shortcut_recent, new Intent(editor, Editor.class)
						.setAction(Intent.ACTION_VIEW)
						.setPackage("com.soltenia.artflow")
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra(EXTRA_REQUEST, REQUEST_OPEN_SELECTED)
						.putExtra(EXTRA_FILE_NAME, imageName)
						.putExtra(EXTRA_ASK_FOR_SAVE, true));
			}
		}
		try {
			// Exceptions from the base pause are printed and not rethrown.
			super.onPause();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public final void onStop() {
		super.onStop();
		Exporter.disableSendTo(this);
	}

	@Override
	public final void onDestroy() {
		adManager.destroy();
		billing.destroy();
		// From here on, handler messages find no editor and are dropped.
		handler.editorRef.clear();
		super.onDestroy();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_ONBOARDING:
				// Cancelling onboarding ends the native editor.
				if (RESULT_CANCELED == resultCode) {
					Log.d(TAG, "Onboarding cancelled");
					exit();
				}
				return;
			case REQUEST_IMPORT_LIBRARY_TEXTURE:
				UiUtils.hideSystemUi(this);
				if (RESULT_OK == resultCode) {
					// A successful library pick must supply both a URI and a format, or this
					// throws.
					if (data == null || data.getData() == null) {
						throw new RuntimeException("REQUEST_IMPORT_LIBRARY_TEXTURE returned no" +
							" data but but result was OK");
					}
					if (!data.hasExtra("com.soltenia.artflow.texturelib.TEXTURE_FORMAT")) {
						throw new RuntimeException("REQUEST_IMPORT_LIBRARY_TEXTURE has no format" +
							" extra");
					}
					final Uri uri = data.getData();
					final int format = data.getIntExtra("com.soltenia.artflow.texturelib.TEXTURE_FORMAT", 0);
					// Not run here; onResume posts it, and it reads importTextureClass at run
					// time.
					pendingImageOp = new LibraryTextureImportOp(format, uri, this);
				}
				return;
			case REQUEST_IMPORT_IMAGE:
			case REQUEST_IMPORT_TEXTURE:
				UiUtils.hideSystemUi(this);
				if (RESULT_OK == resultCode) {
					// Nothing happens on a cancelled pick; on success the op captures data and
					// requestCode and runs from onResume.
					pendingImageOp = new ExternalImageOp() {

						@Override
						public final void run() {
							showProgressDialog(R.string.import_progress);

							Uri uri;
							// The camera writes to the capture file passed via EXTRA_OUTPUT in
							// captureImage and may return no data, so that file is used instead.
							if (data == null ||
								data.getData() == null) {	// Camera has no data
								uri = Uri.fromFile(FsUtils.getCaptureFile(Editor.this));
							} else {
								uri = data.getData();
							}
							if (REQUEST_IMPORT_IMAGE == requestCode) {
								Editor.pasteImportedImage(importLayer, uri, Editor.this);
							} else {
								Editor.importTextureFrom(importTextureClass, uri, Editor.this);
							}
						}

					};
				}
				return;
		}
	}

	/**
	 * These static helpers give the nested ops and LibraryTextureImportOp access to private fields
	 * and native methods.
	 */
	public static boolean isNativeInstanceInitialized(Editor editor) {
		return editor.nativeInstanceInitialized;
	}

	public static boolean isEditorModified(Editor editor) {
		return editor.isModified();
	}

	public static String getEditorFileName(Editor editor) {
		return editor.getCurrentFileName();
	}

	public static void saveRecentImageSettings(Editor editor, NewImageSpec spec) {
		// Width and height are stored only when they differ from the default size; dpi is always
		// stored, including -1 when the dialog's dpi did not parse.
		if (!spec.size.equals(GalleryUtils.getDefaultImageSize(editor))) {
			editor.settings.localPrefs.edit().putInt("local.recent_image_width", spec.size.width).apply();
			editor.settings.localPrefs.edit().putInt("local.recent_image_height", spec.size.height).apply();
		}
		editor.settings.localPrefs.edit().putInt("local.recent_image_dpi", spec.metadata.dpi).apply();
	}

	public static void startNewImage(Editor editor, NewImageSpec spec) {
		editor.newImage(spec);
	}

	public static void startImportedImage(Editor editor, Uri data) {
		editor.openImportedImage(data);
	}

	public static void startOpenImage(Editor editor, String name) {
		editor.openImage(name);
	}

	public static void pasteImportedImage(int pasteLayer, Uri data, Editor editor) {
		editor.openAndPasteImportedImage(pasteLayer, data);
	}

	public static void importTextureFrom(int texClass, Uri data, Editor editor) {
		editor.openImportedTexture(texClass, data);
	}

	public static void importLibraryTextureFrom(Editor editor, int texClass, String path, int format) {
		editor.openImportedLibraryTexture(texClass, path, format);
	}

	/** True when any feature is licensed. */
	public static boolean isLicensed() {
		return getLicensedFeatures() != 0;
	}

	public static void updateNotificationDot(Editor editor, boolean notify) {
		editor.setNotificationDotVisible(notify);
	}

	/**
	 * Called by native code once the native instance is initialized
	 */
	@Keep
	public void onNativeInstanceInitialized() {
		// Set before the pending op is posted, so that op's progress and unsaved-changes logic
		// sees native code as ready.
		nativeInstanceInitialized = true;

		// Lets the non-phone layout rotate freely from now on.
		if (!phoneUi) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		}

		// Do we have a pending image import op?
		if (pendingImageOp != null) {
			PendingImageOp<?> op = pendingImageOp;
			pendingImageOp = null;
			// Posted, not run inline, so it runs on the handler's thread after this callback
			// returns.
			handler.post(op);
		}
	}

	@Keep
	public void showConfirmDialog(String title, long callback, String positive, String negative) {
		// Blocks the calling thread on a zero-permit semaphore until the runnable, which receives
		// the latch, releases it; an interrupt just ends the wait.
		Semaphore latch = new Semaphore(0);
		runOnUiThread(new ShowConfirmRunnable(this, title, callback, positive, negative, latch));
		try { latch.acquire(); } catch (InterruptedException e) { /* Ignore */ }
	}

	@Override
	@Keep
	public void requestUpgrade(int requestedFeatures) {
		int flags = UpgradeDialogFragment.DEFAULT_FLAGS;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences localPrefs = getSharedPreferences("local_settings.prefs", Context.MODE_PRIVATE);
		// Shown only when none of the requested feature bits is licensed and "never ask again" is
		// off; otherwise only a suppression event is logged.
		if ((getLicensedFeatures() & requestedFeatures) == 0 &&
			!localPrefs.getBoolean("local.upgrade_never_ask_again", false)) {
			// Built on the UI thread because native code may call this from another thread.
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					boolean adSupport = adManager.isAvailable();
					// With ad unlock available the 0x1000000 bit is added, e.g. a request of 0x4
					// becomes 0x1000004.
					int features = adSupport ? requestedFeatures | 0x1000000 :
						requestedFeatures;
					AlertDialogFragment.Builder builder = new UpgradeDialogFragment.UpgradeDialogBuilder(Editor.this, features);
					builder.setDialogId(4);	// Upgrade
					builder.show();
				}
			});
		} else {
			FirebaseAnalytics.getInstance(this).logEvent("upgreq_suppressed", null);
		}
	}

	@Keep
	public void dismissActiveDialog() {
		runOnUiThread(new DismissDialogRunnable(this));
	}

	@Override
	public final void onPositive(AlertDialogFragment dialog) {
		switch (dialog.getDialogId()) {
			case 3: {	// New image
				NewImageDialogFragment newDialog = (NewImageDialogFragment) dialog;
				int w = newDialog.parseWidth();
				int h = newDialog.parseHeight();
				NewImageSpec spec = new NewImageSpec(w, h);
				// dpi stays -1 unless the dpi field holds a valid integer.
				spec.metadata.dpi = -1;
				try {
					spec.metadata.dpi =
						Integer.parseInt(newDialog.dpiLayout.getEditText().getText().toString());
				} catch (NumberFormatException e) {
					// Ignore
				}
				// Runs at once with askForSave true, so a modified image still gets the
				// unsaved-changes prompt.
				new NewImageOp(spec, true).run();
				break;
			}
			case 4: {	// Upgrade
				int features = ((UpgradeDialogFragment) dialog).getArguments()
					.getInt("arg_upgrade_request_feature");
				// Buys the basic license whatever features the dialog was opened for.
				billing.purchase(this, "com.soltenia.artflow.license.basic");
				break;
			}
			case 5:	// Promo purchase
				billing.purchase(this, (String) dialog.getArgument("promo_sku"));
				break;
			case 7:	// Save timelapse
				// Saves the finished time-lapse recording file as MP4.
				SaveExporter.startSave(this,
					((Recorder.RecordingInfo) ((SaveTimelapseDialogFragment) dialog).getArguments()
						.getParcelable("arg_timelapse_recording_info")).file,
					null, new Format("video/mp4"));
				break;
			case 9:	// Watch ad
				FirebaseAnalytics.getInstance(this).logEvent("adunlock", null);
				updateNotificationDot(this, false);
				adManager.show();
				break;
			case 10:	// Input
				// Dialogs 10 to 12 carry the native callback handle as a Long argument, which goes
				// back to native code with the user's answer.
				invokeDialogNativeCallback(
					((Long) dialog.getArgument("native_callback")).longValue(),
					((InputDialogFragment) dialog).getInputText());
				break;
			case 11:	// Native confirm
				invokeDialogNativeCallback(((Long) dialog.getArgument("native_callback")).longValue(), true);
				break;
			case 12: {	// Image size
				long callback = (Long) dialog.getArgument("native_callback");
				ImageSizeDialogFragment sizeDialog = (ImageSizeDialogFragment) dialog;
				invokeDialogNativeCallback(
					callback,
					new Size(sizeDialog.getInputWidth(), sizeDialog.getInputHeight()));
				break;
			}
			default:
				break;
		}
	}

	@Override
	public final void onNegative(AlertDialogFragment dialog) {
		switch (dialog.getDialogId()) {
			case 5:	// Promo purchase
				// "Don't ask again" on the promo turns promos off in billing.
				if (((ConfirmDialogFragment) dialog).isDontAskAgainChecked()) {
					billing.disablePromo();
				}
				break;
			case 7:	// Save timelapse
				((Recorder.RecordingInfo) ((SaveTimelapseDialogFragment) dialog).getArguments()
					.getParcelable("arg_timelapse_recording_info")).file.delete();
				break;
			case 9:	// Watch ad
				if (((ConfirmDialogFragment) dialog).isDontAskAgainChecked()) {
					// Together with the rationale flag, this makes checkAdPush stop prompting.
					settings.putBooleanLocal("local.watch_ad_daa", true);
				}
				break;
			case 10:	// Input
				// Declining hands null or false to native code; the casts pick the matching
				// overload.
				invokeDialogNativeCallback(((Long) dialog.getArgument("native_callback")).longValue(),
					(String) null);
				break;
			case 11:	// Native confirm
				invokeDialogNativeCallback(((Long) dialog.getArgument("native_callback")).longValue(),
					false);
				break;
			case 12:	// Image size
				invokeDialogNativeCallback(((Long) dialog.getArgument("native_callback")).longValue(),
					(Size) null);
				break;
			default:
				break;
		}
	}

	@Override
	public final void onNeutral(AlertDialogFragment dialog) {
		// The upgrade dialog's neutral button plays an ad and hides the notification dot.
		if (dialog.getDialogId() == 4) {	// Upgrade dialog offers watching an ad
			setNotificationDotVisible(false);
			adManager.show();
		}
	}

	@Override
	public final void onItemClick(AlertDialogFragment dialog, int which) {
		final int action = which;
		switch (dialog.getDialogId()) {
			case 1:	// Exit
				// Exit choices: 1 saves over the file, 2 saves a copy, 3 quits without saving;
				// other values do nothing.
				switch (action) {
					case 3:	// Quit
						exit();
						break;
					case 2:	// Save a copy
						showProgressDialog(R.string.save_progress);
						saveAndExit(false);
						break;
					case 1: // Save
						showProgressDialog(R.string.save_progress);
						saveAndExit(true);
						break;
				}
				break;
			case 2:	// Unsaved changes before new image
				// For the unsaved-changes prompts, action 1 saves over, 2 saves a copy, any other
				// choice discards; the op then proceeds with the data stored by ImageOp.run.
				showProgressDialog(R.string.new_progress);
				switch (action) {
					case 1: // Save
						save(true);
						break;
					case 2: // Save a copy
						save(false);
						break;
				}
				newImage((NewImageSpec) dialog.getArgument("image_op_data"));
				break;
			case 8:	// Unsaved changes before load
				showProgressDialog(R.string.load_progress);
				switch (action) {
					case 1: // Save
						save(true);
						break;
					case 2: // Save a copy
						save(false);
						break;
				}
				openImage((String) dialog.getArgument("image_op_data"));
				break;
			case 6:	// Unsaved changes before import
				showProgressDialog(R.string.import_progress);
				switch (action) {
					case 1: // Save
						save(true);
						break;
					case 2: // Save a copy
						save(false);
						break;
				}
				openImportedImage((Uri) dialog.getArgument("image_op_data"));
				break;
		}
	}

	@Keep
	public void updateProgressDialog(final float progress) {
		// After native start-up, progress goes to ProgressRunnable; before it, only positive
		// values update the startup indicator.
		if (nativeInstanceInitialized) {
			runOnUiThread(new ProgressRunnable(this, progress));
		} else if (progress > 0f) {
			runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					BusyDialog indicator = busyIndicator;
					if (indicator != null) {
						// progress is a fraction: 0.42 becomes 42 and the label "42%". The first
						// positive value switches the bar to determinate.
						final int percent = (int)(progress * 100);
						final ProgressBar progressBar =
							(ProgressBar) indicator.findViewById(R.id.progress_bar);
						final TextView progressLabel =
							(TextView) indicator.findViewById(R.id.progress_text);

						if (progressBar.isIndeterminate()) {
							progressBar.setIndeterminate(false);
						}
						progressBar.setProgress(percent);
						if (progressLabel != null) {
							progressLabel.setText(String.format("%d%%", percent));
						}
					}
				}
			});
		}
	}

	@Keep
	public void dismissBusyIndicator() {
		if (busyIndicator != null) {
			// Startup path: the first run starts onboarding; later runs connect billing, except
			// below API 30 when a storage permission is denied and migration is pending, which
			// needs onboarding instead.
			if (firstRun) {
				showOnboarding();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				billing.connect(null);
			} else {
				final String[] permissions = new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE };
				boolean granted = true;
				for (String permission : permissions) {
					if (PackageManager.PERMISSION_DENIED ==
						ContextCompat.checkSelfPermission(this, permission)) {
						granted = false;
					}
				}
				if (granted || !FsUtils.isMigrationPending(this)) {
					billing.connect(null);
				} else {
					// Storage permission is needed for the pending migration
					showOnboarding();
				}
			}

			// Posted to the handler, so it runs after this method returns.
			handler.post(new DismissDialogTask(this));
		} else {
			// Without the startup indicator, a show still pending is cancelled; an operation
			// finishing within the 25 ms delay never shows the dialog.
			handler.removeCallbacks(busyIndicatorRunnable);
			progressDialog.dismiss();
		}
	}

	private void showOnboarding() {
		// The onboarding result returns as REQUEST_ONBOARDING; the flags reuse an existing
		// onboarding instead of stacking another.
		startActivityForResult(
			new Intent(this, OnboardingActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.putExtra("com.soltenia.artflow.onboarding.EXTRA_START_IMMEDIATELY", true),
			REQUEST_ONBOARDING);
	}

	@Keep
	public Recorder startRecording() {
		// The recorder uses the full real display size; returns null when the recorder cannot be
		// created.
		Size size = getDisplaySize();
		File file = FsUtils.getTimelapseFile(this);
		Recorder recorder;
		try {
			recorder = new Recorder(size.width, size.height, file.getAbsolutePath());
			recorder.setOnRecordingFinishedListener(new TimelapseFinishedListener(this));
		} catch (IOException e) {
			recorder = null;
		}
		return recorder;
	}

	@Keep
	public void captureImage(int layer) {
		try {
			// Stored before launching so the result handler knows the target layer.
			importLayer = layer;
			// The camera writes to the capture file through a FileProvider URI; any failure, such
			// as no camera app, shows an error notification instead.
			Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", FsUtils.getCaptureFile(this));
			Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			startActivityForResult(photoIntent, REQUEST_IMPORT_IMAGE);
		} catch (Throwable t) {
			showNotification(getString(R.string.unknown_error), TOAST_ERROR);
		}
	}

	@Keep
	public void importImage(int layer) {
		try {
			// Picks any openable image; the result is pasted into the stored layer.
			importLayer = layer;
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_IMPORT_IMAGE);
		} catch (Throwable t) {
			showNotification(getString(R.string.unknown_error), TOAST_ERROR);
		}
	}

	@Keep
	public void importTexture(int texClass) {
		// Texture class is stored for the result handler, which imports into that class.
		importTextureClass = texClass;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_IMPORT_TEXTURE);
	}

	@Keep
	public void importLibraryTexture(int texClass) {
		// The texture class goes both into the intent and into importTextureClass for the later
		// import op.
		importTextureClass = texClass;
		Intent intent = new Intent(this, TextureLibActivity.class);
		intent.putExtra("com.soltenia.artflow.texturelib.TEXTURE_CLASS", texClass);
		startActivityForResult(intent, REQUEST_IMPORT_LIBRARY_TEXTURE);
	}

	/**
	 * On success, the exported file is labelled with the image title, or else with the gallery
	 * parent folder name, where "*" is the record used when there is no current file. On failure
	 * the task runs with no files.
	 */
	public static void deliverExport(Editor editor, Exporter.ExportTask task, File file, boolean success) {
		if (success) {
			String fileName = editor.getCurrentFileName();
			File folder = null;
			// Without a current file, folder stays null for both the metadata and index lookups.
			if (fileName != null) {
				folder = new File(FsUtils.getGalleryPath(editor), fileName);
			}
			final Metadata metadata = GalleryUtils.loadMetadata(editor, folder);
			String label = metadata == null ? null : metadata.title;
			if (TextUtils.isEmpty(label)) {
				GalleryIndex index = GalleryIndex.getInstance();
				GalleryIndex.FolderRecord record;
				if (folder == null) {
					record = (GalleryIndex.FolderRecord) index.foldersByName.get("*");
				} else {
					record = (GalleryIndex.FolderRecord) index.foldersByName.get(folder.getName());
				}
				label = record != null ? record.parentName : null;
			}
			// The label may still be null here when neither a title nor a folder record is found.
			task.files = Collections.singletonList(Pair.create(file, label));
			task.activity.runOnUiThread(task);
		} else {
			task.activity.runOnUiThread(task);
		}
	}

	@Keep
	public boolean isAdUnlockAvailable() {
		return adManager.isAvailable();
	}

	@Override
	public final int getImageCount() {
		// The editor always exports exactly one image.
		return 1;
	}

	@Override
	public final void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// Memory figures are logged only at TRIM_MEMORY_COMPLETE.
		if (TRIM_MEMORY_COMPLETE == level) {
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memInfo);
			Log.w(TAG, "Memory total: " + memInfo.totalMem);
			Log.w(TAG, "Memory available: " + memInfo.availMem);
			Log.w(TAG, "Memory threshold: " + memInfo.threshold);
			Log.w(TAG, "Low memory: " + memInfo.lowMemory);
		}
	}

	@Override
	public final void startExport(Format format, boolean background, Exporter.ExportTask task) {
		File output = FsUtils.getExportFile(this, format);
		// Native code renders into the export file; background is passed as the draft argument.
		convert(format.format, background, output.getAbsolutePath(),
			new ExportConversionCallback(this, task, output));
	}

	@Keep
	public void showImageSizeDialog(int width, int height, int maxWidth, int maxHeight,
	                                long callback,
	                                String title, String message) {
		// Blocks the caller on the latch like showConfirmDialog.
		Semaphore latch = new Semaphore(0);
		runOnUiThread(new ImageSizeDialogTask(this, width, height, maxWidth, maxHeight,
			callback, title, message, latch));
		try { latch.acquire(); } catch (InterruptedException e) { /* Ignore */ }
	}

	@Keep
	public void showInputDialog(String message, String hint, long callback, String title, String positive) {
		// Blocks the caller on the latch like showConfirmDialog.
		Semaphore latch = new Semaphore(0);
		runOnUiThread(new InputDialogTask(this, message, hint, callback, title, positive, latch));
		try { latch.acquire(); } catch (InterruptedException e) { /* Ignore */ }
	}

	@Keep
	public void showProgressDialog(int messageResId) {
		// Locks the current orientation on the non-phone layout until dismissProgressDialog allows
		// full rotation again.
		if (!phoneUi) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}
		UiUtils.showBusyMessage(this, messageResId);
	}

	@Keep
	public void showProgressDialog(String message) {
		if (!phoneUi) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}

		Bundle args = new Bundle();
		args.putCharSequence("arg_progress_message", message);
		UiUtils.BusyMessage dialog = new UiUtils.BusyMessage();
		dialog.setArguments(args);
		dialog.setCancelable(false);
		// Added as a non-cancelable fragment with commitAllowingStateLoss, so it can still be
		// committed after the state was saved.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(dialog, "progress_fragment_tag");
		transaction.commitAllowingStateLoss();
	}

	@Keep
	public void showNotification(String message, int duration) {
		// Handed to EditorStringRetryTask on the UI thread.
		runOnUiThread(new EditorStringRetryTask(this, message, duration));
	}

	@Keep
	public Object showNotificationDelayed(String message, int duration, long delayMs) {
		// The returned task is the token cancelNotification expects.
		EditorStringTask task = new EditorStringTask(this, message, duration);
		handler.postDelayed(task, delayMs);
		return task;
	}

	@Keep
	public void cancelNotification(Object token) {
		// A Runnable token removes that callback; any other token removes all callbacks and
		// messages posted with it.
		if (token instanceof Runnable) {
			handler.removeCallbacks((Runnable) token);
		} else {
			handler.removeCallbacksAndMessages(token);
		}
	}

	@Keep
	public void showBusyIndicator() {
		// Delays: 100 ms for the startup indicator, 25 ms for the plain busy dialog.
		long delay = busyIndicator != null ? 100L : 25L;
		handler.postDelayed(busyIndicatorRunnable, delay);
	}

	public final void showMessage(int type, String message) {
		if (type == TOAST_SHORT) {
			ToastSnack snack = new ToastSnack(this);
			snack.setDuration(1);
			Fragment fragment = snack.dialogFragment;
			// The text goes into the snack's fragment arguments when it uses a fragment, otherwise
			// straight into the snackbar's message view.
			if (fragment != null) {
				Bundle arguments = fragment.getArguments();
				if (arguments == null) {
					arguments = new Bundle();
				}
				arguments.putCharSequence("arg_toast_snack_text", message);
				fragment.setArguments(arguments);
			} else {
				((SnackbarContentLayout) ((android.view.ViewGroup) snack.snackbar.getView()).getChildAt(0)).getMessageView().setText(message);
			}
			snack.show();
		} else if (type == TOAST_LONG) {
			ToastSnack snack = new ToastSnack(this);
			snack.setDuration(2);
			Fragment fragment = snack.dialogFragment;
			if (fragment != null) {
				Bundle arguments = fragment.getArguments();
				if (arguments == null) {
					arguments = new Bundle();
				}
				arguments.putCharSequence("arg_toast_snack_text", message);
				fragment.setArguments(arguments);
			} else {
				((SnackbarContentLayout) ((android.view.ViewGroup) snack.snackbar.getView()).getChildAt(0)).getMessageView().setText(message);
			}
			snack.show();
		} else if (type == TOAST_ERROR) {
			// Errors show a dialog with only a close button; unknown types show nothing.
			AlertDialogFragment.Builder<ConfirmDialogFragment.ConfirmBuilder> builder =
				new ConfirmDialogFragment.ConfirmBuilder(this);
			builder.setContent(message);
			builder.setNegativeText(null);
			builder.setPositiveTextRes(R.string.button_close);
			builder.show();
		}
	}

	@Keep
	public String getLocale() {
		// A BCP 47 tag such as "en-US".
		return Locale.getDefault().toLanguageTag();
	}

	@Keep
	public long getMemorySize() {
		// Only positive values count as cached, so -1 triggers measurement.
		if (memorySizeCache > 0) {
			return memorySizeCache;
		}
		// One device model gets a fixed value, matched case-insensitively, and cached.
		if (Build.MODEL.equalsIgnoreCase("nexus 9")) {
			memorySizeCache = 1288490188L;
			return memorySizeCache;
		}
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memInfo);
		// Otherwise 65% of total minus the low-memory threshold, e.g. (4,000,000,000 -
		// 200,000,000) * 0.65 = 2,470,000,000; a negative total gives 700 MiB = 734,003,200.
		return (memorySizeCache = memInfo.totalMem < 0 ? 700L*1024*1024 : (long)((memInfo.totalMem - memInfo.threshold) * 0.65));
	}

	@Keep
	public PendingImageOp<?> getPendingImageOp() {
		PendingImageOp<?> op = pendingImageOp;
		// Only ImageOp types are handed over and cleared; external ops (type -1) stay for onResume
		// to post.
		if (op != null && -1 != op.opType) {
			pendingImageOp = null;
			return op;
		}
		return null;
	}

	@Keep
	public int getPendingImageOpLoadMode() {
		PendingImageOp<?> op = pendingImageOp;
		if (op != null && -1 != op.opType) {
			// 1 means the op asks about unsaved changes, 2 that it does not, -1 that none applies;
			// the op is not removed.
			return op.opAskForSave ? 1 : 2;
		}
		return -1;
	}

	@Keep
	public void dismissProgressDialog() {
		// Full rotation returns only after native start-up and only on the non-phone layout.
		if (nativeInstanceInitialized && !phoneUi) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		}
		UiUtils.dismissBusyMessage(this);
	}

	@Keep
	public boolean hasHardwareKey(int code) {
		return UiUtils.hasHardwareKeyboard(code);
	}

	@Keep
	public boolean hasCamera() {
		// Needs a camera feature and at least one activity that handles the capture intent.
		PackageManager packageManager = getPackageManager();
		if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
			!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			return false;
		}
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(cameraIntent, 0);
		return list != null && list.size() > 0;
	}

	@Keep
	public void printImage() {
		UiUtils.showBusyMessage(this, R.string.prerender);
		// The image is converted into the print file first; the callback prints it when conversion
		// succeeds.
		final File file = FsUtils.getPrintFile(this);
		final Size size = getCurrentImageSize();
		final Editor activity = this;
		final ConversionCallback callback = new Editor.ConversionCallback() {
			@Override
			public final void onConversionDone(boolean success) {
				UiUtils.dismissBusyMessage(activity);
				if (success) {
					PrintBuilder printHelper = new PrintBuilder(activity);
					printHelper.scaleMode = 1;
					// Portrait images (height > width), e.g. 1200x1600, get orientation 2, all
					// others 1.
					printHelper.orientation = size.height > size.width ? 2 : 1;
					try {
						printHelper.print(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file));
					} catch (Throwable t) {
						Log.e(TAG, "Error occured while trying to pring image", t);
						success = false;
					}
				}
				// A failed conversion or a print error shows the unsupported message, posted with
				// runOnUiThread.
				if (!success) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public final void run() {
							ToastSnack snack = new ToastSnack(Editor.this);
							snack.setDuration(2);
							snack.setMessage(R.string.print_unsupported);
							snack.show();
						}
					});
				}
			}
		};
		convert(3, true, file.getAbsolutePath(), callback);
	}

	@Keep
	public void dismissProgressDialog(long delayMs) {
		handler.postDelayed(this::dismissProgressDialog, delayMs);
	}

	@Keep
	public float getDisplayDpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Average of horizontal and vertical physical dpi, e.g. 400 and 410 give 405.
		return (metrics.xdpi + metrics.ydpi) / 2f;
	}

	@Keep
	public float getDisplayRotation() {
		Display display = getWindowManager().getDefaultDisplay();
		// Turns the rotation index into radians: ROTATION_90 (1) gives PI/2, about 1.571.
		return (float) (Math.PI * display.getRotation() / 2.0);
	}

	@Keep
	public Size getDisplaySize() {
		Point realSize = new Point();
		// Real size includes the area of the system bars.
		getWindowManager().getDefaultDisplay().getRealSize(realSize);
		return new Size(realSize.x, realSize.y);
	}

	@Keep
	public boolean isInDesktopMode() {
		Configuration config = getResources().getConfiguration();
		boolean result = false;
		Class<?> configClass = config.getClass();
		try {
			// Reads two vendor-specific Configuration fields by reflection; true when the instance
			// value equals the static enabled constant, false when the fields are missing.
			result = configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(null) ==
				configClass.getField("semDesktopModeEnabled").getInt(config);
		} catch (Throwable t) {
			// Desktop mode fields are not available on this device
		}
		return result;
	}

	@Keep
	public void openGallery() {
		Intent gallery = new Intent(this, GalleryActivity.class);

		Size size = getMaxImageSize();
		// Passes the current image state and size limits so the gallery can act without the native
		// side.
		gallery.putExtra("com.soltenia.artflow.gallery.CURRENT_FILE_NAME", getCurrentFileName());
		gallery.putExtra("com.soltenia.artflow.gallery.CURRENT_SIZE", getCurrentImageSize());
		gallery.putExtra("com.soltenia.artflow.gallery.CURRENT_LAYERS_COUNT", getCurrentImageLayersCount());
		gallery.putExtra("com.soltenia.artflow.gallery.MODIFIED", isModified());
		gallery.putExtra("com.soltenia.artflow.gallery.MAX_IMAGE_WIDTH", size.width);
		gallery.putExtra("com.soltenia.artflow.gallery.MAX_IMAGE_HEIGHT", size.height);
		gallery.putExtra("com.soltenia.artflow.gallery.PHONE_UI", phoneUi);

		startActivity(gallery);
	}

	@Keep
	public void openShop() {
		FirebaseAnalytics.getInstance(this).logEvent("upgreq_purchase", null);
		billing.purchase(this, "com.soltenia.artflow.license.basic");
	}

	@Keep
	public void openSettings() {
		Intent settings = new Intent(this, SettingsActivity.class);
		settings.putExtra("com.soltenia.artflow.gallery.PHONE_UI", phoneUi);
		startActivity(settings);
	}

	@Keep
	public void exportImage() {
		Exporter.showExportDialog(this);
	}

	@Keep
	public void confirmExit() {
		String dialogTag = "exit_dialog";
		// The tag check keeps a second exit dialog from opening; the choice is handled in
		// onItemClick with id 1.
		if (getFragmentManager().findFragmentByTag(dialogTag) == null) {
			UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder builder =
				new UnsavedChangesDialogFragment.UnsavedChangesDialogBuilder(this);
			builder.setDialogId(1);	// Exit
			builder.setSaveCopyEnabled(getCurrentFileName() != null);
			builder.showWithTag(dialogTag);
		}
	}

	@Keep
	public void requestFinish() {
		// A null token removes every pending callback and message, so no queued op or busy
		// indicator runs after finish.
		handler.removeCallbacksAndMessages(null);
		runOnUiThread(this::finish);
	}

	@Keep
	public void requestAdUnlock() {
		runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				// The first call shows the rationale prompt with no negative button and starts the
				// 28-hour push window; later calls play the ad directly.
				if (settings.localPrefs.getBoolean("local.watch_ad_rationale", false)) {
					FirebaseAnalytics.getInstance(Editor.this).logEvent("adunlock", null);
					updateNotificationDot(Editor.this, false);
					adManager.show();
				} else {
					settings.putBooleanLocal("local.watch_ad_rationale", true);
					settings.putLongLocal(System.currentTimeMillis(), "local.watch_ad_push_last");

					AlertDialogFragment.Builder<ConfirmDialogFragment.ConfirmBuilder> builder =
						new ConfirmDialogFragment.ConfirmBuilder(Editor.this);
					builder.setDialogId(9);	// Watch ad
					builder.setContent(Html.fromHtml(getString(R.string.watch_ad_push)
						.replace("<br>", ""), Html.FROM_HTML_MODE_LEGACY));
					builder.setNegativeText(null);
					builder.show();
				}
			}
		});
	}

	@Keep
	public void requestNewDocument() {
		AlertDialogFragment.Builder builder =
			new NewImageDialogFragment.NewImageDialogBuilder(this);
		builder.setDialogId(3);	// New image
		Size size = getMaxImageSize();
		// The last dpi, -1 when never stored, prefills the dialog; its answer arrives in
		// onPositive with id 3.
		builder.args.putParcelable(" arg_new_image_size_max", size);
		int dpi = settings.localPrefs.getInt("local.recent_image_dpi", -1);
		builder.args.putInt("arg_new_image_dpi", dpi);
		builder.show();
	}

	@Keep
	public void setProperty(String key, String value) {
		settings.putString(key, value);
	}

	@Keep
	public String getProperty(String key, String defaultValue) {
		return settings.getString(key, defaultValue);
	}

	@Keep
	public void removeProperty(String key) {
		// A "local." prefix selects the local preferences file, any other key the app preferences,
		// e.g. "local.run_counter" goes to the local file.
		if (key.startsWith("local.")) {
			settings.localPrefs.edit().remove(key).apply();
		} else {
			settings.appPrefs.edit().remove(key).apply();
		}
	}

	@Keep
	public void setProperty(String key, boolean value) {
		// Same prefix routing as removeProperty.
		if (key.startsWith("local.")) {
			settings.putBooleanLocal(key, value);
		} else {
			settings.appPrefs.edit().putBoolean(key, value).apply();
		}
	}

	@Keep
	public String getLocalizedString(String key, String fallback, int caps) {
		try {
			// Looks the key up as a string resource name; an unknown name returns the fallback, or
			// the key itself when there is no fallback, without case changes.
			int id = getResources().getIdentifier(key, "string", "com.soltenia.artflow");
			String result;
			if (0 == id) {
				if (fallback == null) {
					return key;
				} else {
					result = fallback;
				}
			} else {
				result = getString(id);
			}
			// caps 1 upper-cases, 2 lower-cases, anything else keeps the text.
			switch (caps) {
				case 1:	// All capitals
					return result.toUpperCase();
				case 2:	// Lower case
					return result.toLowerCase();
				default:
					return result;
			}
		} catch (Resources.NotFoundException e) {
			// Fail silently
		}
		return key;
	}

	@Keep
	public void performHapticFeedback(int type) {
		// 1 plays a long press, 2 a keyboard tap, other values a virtual key; the flag plays it
		// even when the view has haptics turned off.
		if (type == 1) {
			getWindow().getDecorView().performHapticFeedback(
				HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		} else if (type == 2) {
			getWindow().getDecorView().performHapticFeedback(
				HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		} else {
			getWindow().getDecorView().performHapticFeedback(
				HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
		}
	}

	/**
	 * Implemented in the loaded native library; addItems, updateItems and getLicensedFeatures are
	 * static so LicenseHandler can call them without an instance.
	 */
	public static native void addItems(String productId, String[] itemIds);

	private native void convert(int format, boolean draft, String path, ConversionCallback callback);

	private native void exit();

	private native void factoryReset();

	private native String getCurrentFileName();

	private native int getCurrentImageLayersCount();

	private native Size getCurrentImageSize();

	/**
	 * A bit mask of licensed features; 0 means nothing is licensed, and callers test single bits
	 * with &.
	 */
	public static native int getLicensedFeatures();

	private native Size getMaxImageSize();

	private native void invokeDialogNativeCallback(long callback, Size result);

	private native void invokeDialogNativeCallback(long callback, String result);

	private native void invokeDialogNativeCallback(long callback, boolean result);

	private native boolean isModified();

	private native void newImage(NewImageSpec spec);

	private native void openAndPasteImportedImage(int pasteLayer, Uri data);

	private native void openImage(String fileName);

	private native void openImportedImage(Uri data);

	private native void openImportedLibraryTexture(int texClass, String fileName, int format);

	private native void openImportedTexture(int texClass, Uri data);

	/**
	 * true saves over the current file, false saves a copy, as the save choices in onItemClick
	 * show.
	 */
	private native void save(boolean overwrite);

	private native void saveAndExit(boolean overwrite);

	private native void setNotificationDotVisible(boolean visible);

	public static native void updateItems(String productId, String[] itemIds);

	public native void sendInputAction(String actionName);

	public native void setExternalInputDeviceConnected(boolean connected);

	public native void updateLicensing(UpdateLicensingCallback callback);

}
