// Stand-in for the system's print spooler behind android.print.PrintManager, which Robolectric
// does not run: a Robolectric shadow (registered by the tests that print) that takes each print
// job, starts its document adapter and asks it to lay the document out, as the spooler does
// before it shows the print preview. It keeps the jobs and the layout results for the tests
// (a test clears them first).
package com.soltenia.artflow.export;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(PrintManager.class)
public class PrintSpoolerStandIn {

    /** A print job as the spooler took it; laidOut is null until the adapter answers. */
    public static final class Job {
        public String name;
        public PrintAttributes attributes;
        public Boolean laidOut;
    }

    public static final List<Job> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        final Job job = new Job();
        job.name = printJobName;
        job.attributes = attributes;
        jobs.add(job);
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                job.laidOut = true;
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                job.laidOut = false;
            }
        }, new Bundle());
        return null;
    }
}
