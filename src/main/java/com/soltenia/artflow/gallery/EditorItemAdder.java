/*
 * Forwards each addItems call, with the package name and items unchanged, to the static
 * Editor.addItems.
 */
package com.soltenia.artflow.gallery;

import androidx.annotation.NonNull;

import com.soltenia.artflow.Editor;

import items.ItemRegistry;

public final class EditorItemAdder extends ItemRegistry.ItemAdder {

	@Override
	public final void addItems(@NonNull String packageName, @NonNull String... items) {
		Editor.addItems(packageName, items);
	}

}
