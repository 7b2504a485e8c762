/*
 * Runs a full-screen onboarding step that obtains storage access, sets up the gallery and then
 * connects billing, returning a result to its caller. onCreate reads a persisted flag: if access
 * was never recorded, it adds a background fragment that shows step text; otherwise it marks the
 * flow to start at once. onResume consumes startImmediately and either grants directly on Android
 * R and above or requests read/write storage with request code 1. onRequestPermissionsResult
 * either calls onPermissionsGranted or shows a confirm dialog with id 1 (retry) or 2 (open
 * settings), whose buttons come back through onPositive and onNegative.
 */
package com.soltenia.artflow;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.unlock.BillingManager;

import com.soltenia.util.AlertDialogFragment;
import com.soltenia.util.ConfirmDialogFragment;

import androidx.core.app.ActivityCompat;

import base.LocalSettings;

public class OnboardingActivity extends Activity implements
		BillingManager.Listener,
		AlertDialogFragment.PositiveListener, 
		AlertDialogFragment.NegativeListener {
	
	/**
	 * Bundle key that carries startImmediately across activity recreation; written in
	 * onSaveInstanceState and read in onCreate.
	 */
	private static final String ARG_RESTART_OR_RESUME = 
			"arg_restart_or_resume";
	
	/**
	 * Tag for the single BgFragment; every lookup by this tag returns null when onCreate skipped
	 * adding it.
	 */
	private static final String TAG_FRAG_BG = 
			"frag_bg";
	
	public static final int RESULT_NONE = 0;
	
	public LocalSettings settings;
	public BillingManager billing;
	
	/**
	 * When true, the next onResume starts the permission flow and resets it to false. It is set
	 * from the intent extra, saved state, the persisted granted flag, or after opening the
	 * settings screen.
	 */
	public boolean startImmediately = false;
	
	@Override
	public final void setStepDescription(@Nullable String desc) {
		// Step text is dropped when no fragment exists, as on launches where access was already
		// recorded.
		BgFragment fragment = (BgFragment) 
				getFragmentManager().findFragmentByTag(TAG_FRAG_BG);
		
		if(fragment != null) {
			fragment.setStepDescription(desc);
		}
	}
	
	/**
	 * Empty body without super, so the back key never closes this screen; it ends through finish()
	 * in the dialog handlers.
	 */
	@Override
	public final void onBackPressed() {
		// block back action
	}

	@Override
	public final void onCreate(Bundle state) {
		// Called before super.onCreate so the entry uses the same fade pair that finish() applies
		// on exit.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.onCreate(state);

		settings = new LocalSettings(this);

		// Flag written by onPermissionsGranted; once set, no fragment is shown and the flow starts
		// on the first onResume.
		if(!settings.localPrefs.getBoolean("arg_was_permissions_granted", false)) {
			
			Intent intent = getIntent();
			startImmediately = intent.getBooleanExtra(
					"com.soltenia.artflow.onboarding.EXTRA_START_IMMEDIATELY", false);
			
			// On recreation the saved value wins, and the intent value is only the default when
			// the key is absent.
			if(state != null) {
				startImmediately = state.getBoolean(ARG_RESTART_OR_RESUME, 
						startImmediately);
			}
			
			FragmentManager manager = getFragmentManager();
			Fragment fragment = manager.findFragmentByTag(TAG_FRAG_BG);
			
			// The FragmentManager restores an existing fragment after recreation, so a new one is
			// only added when none is found, avoiding a duplicate.
			if(fragment == null) {
				fragment = new BgFragment();
				
				// The fragment has no view yet, so this only stores the text and moves stepNo to
				// 1; onCreateView then keeps it instead of the startup text.
				if(startImmediately) {
					((BgFragment) fragment).setStepDescription(
							getString(R.string.boarding_desc_action_1));
				}
				
				manager.beginTransaction()
					.add(android.R.id.content, fragment, TAG_FRAG_BG)
					.commit();
			}
		
		} else {
			startImmediately = true;
		}

		// Created on every path so onDestroy can always call destroy(); onPermissionsGranted is
		// what connects it.
		billing = new BillingManager(this, null);
	}
	
	@Override
	public final void onDestroy() {
		billing.destroy();
		super.onDestroy();
	}
	
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Uses the current value as default, so an intent without the extra leaves the flag
		// unchanged.
		startImmediately = intent.getBooleanExtra(
				"com.soltenia.artflow.onboarding.EXTRA_START_IMMEDIATELY", startImmediately);
		
		String desc = intent.getStringExtra("com.soltenia.artflow.onboarding.EXTRA_DESCRIPTION");
		// A missing description falls back to the first action text.
		if(desc != null) {
			setStepDescription(desc);
		} else {
			setStepDescription(
					getString(R.string.boarding_desc_action_1));
		}
	}

	@Override
	public final void onNegative(AlertDialogFragment fragment) {
		// Ids 1 and 2 are the two dialogs built in onRequestPermissionsResult; cancelling either
		// ends the screen with RESULT_NONE, which equals the platform's cancel code 0.
		switch (fragment.getDialogId()) {
		case 1:
		case 2:
			setResult(RESULT_NONE);
			finish();
			break;
		}
	}
	
	@Override
	public final void onPositive(AlertDialogFragment fragment) {
		switch (fragment.getDialogId()) {
		// retry the permission request
		case 1:
			// Reissues the same request with code 1, so its answer returns to
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, 
					new String[] {
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, 
					1);
			break;
			
		// open the application details settings
		case 2:
			try {
				Intent settingsIntent = new Intent(
						Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				
				// Points at the details page of the package named literally here.
				settingsIntent.setData(Uri.fromParts("package", "com.soltenia.artflow", 
						null));
				startActivity(settingsIntent);
				
				// Makes the next onResume, after the user returns from settings, run the
				// permission step again.
				startImmediately = true;
				
			} catch(Throwable thr) {
				// If the settings screen cannot be started, the onboarding ends as if cancelled.
				setResult(RESULT_NONE);
				finish();
			}
			break;
		}
	}
	
	@Override
	public final void onRequestPermissionsResult(int requestCode, 
			@NonNull String permissions[], @NonNull int[] grantResults) {
		
		if(1 == requestCode) {
			// check if all permissions granted
			boolean permitted = grantResults.length > 0;
			
			for(int result : grantResults) {
				if(PackageManager.PERMISSION_DENIED == result) {
					permitted = false;
					break;
				}
			}
			
			// From Android Q on, a denial is not treated as a blocker and the flow continues as
			// granted.
			if(permitted || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
				onPermissionsGranted();
				
			} else {
				AlertDialogFragment.Builder confirm = new ConfirmDialogFragment.ConfirmBuilder(this);
				// Not cancelable, so the dialog closes only through its buttons and thus always
				// reaches onPositive or onNegative.
				confirm.args.putBoolean("arg_dialog_cancelable", false);
				confirm.args.putCharSequence("arg_dialog_title", 
						confirm.activity.getString(R.string.boarding_perm_error_title));
				confirm.setContent(confirm.activity.getString(R.string.boarding_perm_error));
				confirm.setNegativeTextRes(R.string.button_cancel);
				
				boolean showRationale = false;
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
						TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, 
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					
					showRationale = false;
					
				} else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
						showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, 
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
					
					} else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.S) {
						showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, 
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
					
					} else {
						showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, 
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
					}
				}
				
				// A rationale means the system will still show the prompt, so a retry is offered;
				// otherwise the prompt will not appear again and the user is sent to settings.
				if(showRationale) {
					confirm.setDialogId(1);
					confirm.setPositiveTextRes(R.string.button_retry);
					
				} else {
					confirm.setDialogId(2);
					confirm.setPositiveTextRes(R.string.boarding_perm_go_settings);
				}
				
				confirm.show();
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		if(startImmediately) {
			// Cleared before acting so later resumes, such as after a dialog closes, do not re-run
			// the request.
			startImmediately = false;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				onPermissionsGranted();
			} else {
				String[] permissions = {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				// onResume runs on the UI thread, so runOnUiThread executes the request
				// immediately rather than posting it.
				runOnUiThread(new TaskRunnable(this, permissions));
			}
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean(ARG_RESTART_OR_RESUME, startImmediately);
	}
	
	@Override
	public final void finish() {
		super.finish();
		// Applied after super.finish() so the exit animation replaces the default one.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public final void onPermissionsGranted() {
		setResult(RESULT_OK);
		// Persisted so later launches skip the fragment and the request step.
		settings.putBoolean("arg_was_permissions_granted", true);
		
		FsUtils.setupGallery(this);
		
		BgFragment fragment = (BgFragment) 
				getFragmentManager().findFragmentByTag(TAG_FRAG_BG);
		
		if(fragment != null) {
			// stepNo is sampled before connect so that, if connect changes the step text through
			// setStepDescription, the counter differs and that newer text is not overwritten by
			// the third action text.
			int stepNo = fragment.stepNo;
			
			billing.connect(this);
			
			if(stepNo == fragment.stepNo) {
				fragment.setStepDescription(getString(R.string.boarding_desc_action_3));
			}
			
		} else {
			billing.connect(this);
		}
	}
	
	// requests the storage permissions when run on the UI thread
	public static class TaskRunnable implements Runnable {
		private final OnboardingActivity activity;
		private final String[] permissions;
		
		public TaskRunnable(OnboardingActivity activity, String[] permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}

		@Override
		public void run() {
			ActivityCompat.requestPermissions(activity, 
					permissions, 1);
		}
	}
	
	/**
	 * Background fragment holding the step counter and the text shown in its TextSwitcher; both
	 * survive recreation through its saved state.
	 */
	public static class BgFragment extends Fragment {
		public static final int NO_STEP = 0;
		
		public int stepNo = NO_STEP;
		
		public CharSequence description;
		
		public final void setStepDescription(@Nullable String desc) {
			// Counts every description change; onPermissionsGranted compares it to detect changes
			// made meanwhile.
			stepNo++;
			description = desc;
			
			// Before onCreateView the view is null, so the text is only stored and onCreateView
			// applies it.
			View view = getView();
			if(view != null) {
				((TextSwitcher) view.findViewById(R.id.boarding_description))
				.setText(description);
			}
		}
		
		@Nullable
		@Override
		public final View onCreateView(LayoutInflater inflater, 
				@Nullable ViewGroup container, Bundle state) {
			
			View view = inflater.inflate(R.layout.boarding, container, false);

			TextSwitcher desc = (TextSwitcher) 
					view.findViewById(R.id.boarding_description);
			// The factory must be set before any setText, since the switcher builds its child
			// views from it.
			desc.setFactory(new BgViewFactory(this));
			desc.setInAnimation(AnimationUtils.loadAnimation(getActivity(), 
					R.anim.boarding_text_in));
			desc.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), 
					R.anim.boarding_text_out));
			
			if(state != null) {
				stepNo = state.getInt("arg_step_no");
				description = state.getCharSequence("arg_step_desc");
			}
			
			// Resetting to NO_STEP first makes the startup text land as step 1 through the shared
			// counter.
			if(stepNo <= NO_STEP || description == null) {
				stepNo = NO_STEP;
				setStepDescription(getString(R.string.boarding_desc_startup));
			}
			
			desc.setText(description);
			
			return view;
		}
		
		@Override
		public final void onSaveInstanceState(Bundle state) {
			super.onSaveInstanceState(state);
			
			// Nothing is saved without a description, so a restore reads 0 and null and falls back
			// to the startup text.
			if(description != null) {
				state.putInt("arg_step_no", stepNo);
				state.putCharSequence("arg_step_desc", description);
			}
		}
	}
}
