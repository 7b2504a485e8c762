/*
 * Empty subclass of the platform DialogFragment that the dialogs here extend.
 */
package com.soltenia.util;

import android.app.DialogFragment;

public class DialogFragmentCompat extends DialogFragment {}
