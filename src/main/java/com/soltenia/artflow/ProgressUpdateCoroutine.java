/*
 * Sets the migration activity's progress bar and percentage label from a copied-bytes and
 * total-size pair. create makes a fresh instance with the same values for each run. invoke runs
 * that instance at once and returns the unit value no matter what invokeSuspend returns. Because
 * it changes views, it has to run on the UI thread.
 */
package com.soltenia.artflow;

import runtime.UnitValue;

import lambdas.SuspendingBlock;

import android.widget.ProgressBar;
import android.widget.TextView;

import coroutines.ContinuationHandle;

import functions.BinaryFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProgressUpdateCoroutine extends SuspendingBlock implements BinaryFunction {

    public final long copiedBytes;
    public final long totalSize;
    public final MigrationActivity activity;

    public ProgressUpdateCoroutine(long copiedBytes, long totalSize, MigrationActivity activity, ContinuationHandle<? super ProgressUpdateCoroutine> completion) {
        super(completion);
        this.copiedBytes = copiedBytes;
        this.totalSize = totalSize;
        this.activity = activity;
    }

    /**
     * Creates a new coroutine compiled from the given suspending block and completion continuation.
     *
     * @param completion
     */
    @NotNull
    @Override
    public ContinuationHandle create(@NotNull ContinuationHandle completion, @Nullable Object value) {
        // The value argument is ignored; only the three fields are carried over.
        ProgressUpdateCoroutine coroutine = new ProgressUpdateCoroutine(this.copiedBytes, this.totalSize, this.activity, completion);
        return coroutine;
    }

    @Override
    public Object invoke(Object p1, Object p2) {
        ProgressUpdateCoroutine it = (ProgressUpdateCoroutine) create((ContinuationHandle) p2, p1);
        UnitValue unit = UnitValue.INSTANCE;
        it.invokeSuspend(unit);
        return unit;
    }

    @Nullable
    @Override
    public Object invokeSuspend(@NotNull Object result) {
        // Multiplying before dividing keeps integer precision: 250 of 1000 bytes gives 25000 /
        // 1000 = 25, shown as 25%. totalSize must not be zero, because long division by zero
        // throws.
        int progress = (int) (this.copiedBytes * (long) 100 / this.totalSize);
        ProgressBar progressBar = this.activity.progressBar;
        progressBar.setProgress(progress);
        TextView progressValue = this.activity.progressValue;
        progressValue.setText("" + progress + "%");
        return UnitValue.INSTANCE;
    }
}
