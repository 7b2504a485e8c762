package com.soltenia.artflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

/**
 * An activity driven by an <code>Intent</code> for displaying a fatal error
 * message to the user. The intent must be provided the following extras:
 * <ul>
 * <li><code>EXTRA_TITLE</code> - the title of the error</li>
 * <li><code>EXTRA_MSG</code> - the error message to be displayed</li>
 * </ul>
 */

public class FatalError extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AlertDialog dlg = new AlertDialog.
				Builder(this).
				setIcon(R.drawable.ic_error).
				setTitle(getIntent().getStringExtra("EXTRA_TITLE")).
				setMessage(getIntent().getStringExtra("EXTRA_MSG")).
				setNegativeButton(R.string.cancel, new FatalErrorCloseListener(this)).
				create();
		dlg.setOwnerActivity(this);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setOnCancelListener(new FatalErrorCancelListener(this));
		dlg.show();
	}
	
}
