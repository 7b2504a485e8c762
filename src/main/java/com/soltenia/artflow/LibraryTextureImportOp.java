/*
 * Deferred import of a texture picked from the texture library, passing the URI's path, the stored
 * texture class and the format to the editor.
 */
package com.soltenia.artflow;

import android.net.Uri;

public final class LibraryTextureImportOp extends Editor.ExternalImageOp {

	public final Editor editor;
	public final Uri uri;
	public final int format;

	public LibraryTextureImportOp(int format, Uri uri, Editor editor) {
		this.editor = editor;
		this.uri = uri;
		this.format = format;
	}

	@Override
	public final void run() {
		Editor.importLibraryTextureFrom(editor, this.editor.importTextureClass,
			uri.getPath(), format);
	}

}
