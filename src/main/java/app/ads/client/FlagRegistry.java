/*
 * Holds every constructed Flag, plus the experiment-id flags added by Flag.registerExperimentId.
 */
package app.ads.client;

import java.util.ArrayList;

public final class FlagRegistry {

    public final ArrayList flags = new ArrayList<>();

    public final ArrayList experimentFlags = new ArrayList<>();

    public FlagRegistry() {
        new ArrayList<>();
    }
}
