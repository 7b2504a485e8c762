/*
 * Builds a dynamic launcher shortcut from a label resource, an icon resource and an intent under
 * the given id. It then enables that id and adds the shortcut to the app's dynamic set.
 */
package shortcuts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import java.util.Collections;

/**
 * Sets a dynamic launcher shortcut, and enables a pinned copy of it that an earlier call may
 * have disabled.
 */
public final class ShortcutPinner {

    private ShortcutPinner() {}

    public static void pinShortcut(Context context, String id, int iconRes, int labelRes,
                                   Intent intent) {
        // ShortcutManager exists only from API 25, so callers must run on that level or later.
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, id)
                .setShortLabel(context.getString(labelRes))
                .setIcon(Icon.createWithResource(context, iconRes))
                .setIntent(intent)
                .build();
        // The single id is enabled before the dynamic shortcut is added under the same id.
        manager.enableShortcuts(Collections.singletonList(id));
        manager.addDynamicShortcuts(Collections.singletonList(shortcut));
    }
}
