/*
 * Marks a t_2 type that supplies a non-null back-press dispatcher.
 */
package app.backpress;

import androidx.annotation.NonNull;
import androidx.lifecycle.t_2;

public interface OnBackPressedOwner extends t_2 {
    @NonNull
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
