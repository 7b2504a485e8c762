package com.soltenia.artflow;

import java.util.Comparator;

// Used to sort exporters by priority
public final class ExporterComparator implements Comparator<Exporter> {

    @Override
    public int compare(Exporter o1, Exporter o2) {

        // Ascending order, so a lower priority value sorts first.
        return o1.getPriority() - o2.getPriority();
    }
}
