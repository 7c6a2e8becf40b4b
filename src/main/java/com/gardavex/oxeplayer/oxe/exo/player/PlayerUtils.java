/*
 * Finds the Activity behind a Context by walking down the base contexts of ContextWrappers.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

public final class PlayerUtils {

    private PlayerUtils() {
    }

    /** The Activity behind a Context, unwrapping ContextWrappers, or null. */
    public static Activity scanForActivity(Context context) {
        // A Context that is no wrapper, or a chain ending in one, gives null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
