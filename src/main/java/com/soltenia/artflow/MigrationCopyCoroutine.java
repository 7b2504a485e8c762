/*
 * Copies one file of a migration from a source tree to the same relative place under a target
 * root, inside a suspendable block. create and invoke build a fresh instance for each run with the
 * same paths and shared counters, and invokeSuspend then does the work. The shared AtomicLong
 * holds the bytes of finished files. During the copy, the progress listener adds the in-flight
 * bytes on top of it, and the file size is added once the file is done. Copy failures are logged
 * and returned inside the Outcome, while a failure to create parent folders is rethrown.
 */
package com.soltenia.artflow;

import runtime.Outcome;
import runtime.Outcomes;
import runtime.UnitValue;

import lambdas.SuspendingBlock;

import android.util.Log;

import coroutines.ContinuationHandle;

import dispatch.DispatcherPool;
import dispatch.DispatchingExecutor;
import dispatch.ExecutorDispatcher;

import functions.BinaryFunction;

import scheduling.IoDispatcher;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import app.io.CloseablesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MigrationCopyCoroutine extends SuspendingBlock implements BinaryFunction {

    /**
     * Holds the value passed to create; invokeSuspend does not read it.
     */
    public Object scope;
    public final Path sourceRoot;
    public final Path sourceFile;
    public final Path targetRoot;
    /**
     * create passes this same instance to every new block, so they all add to one count.
     */
    public final AtomicLong copiedBytes;
    public final long totalSize;

    public final MigrationActivity activity;

    public MigrationCopyCoroutine(Path sourceRoot, Path sourceFile, Path targetRoot, AtomicLong copiedBytes, long totalSize, MigrationActivity activity, ContinuationHandle<? super MigrationCopyCoroutine> p) {
        super(p);
        this.sourceRoot = sourceRoot;
        this.sourceFile = sourceFile;
        this.targetRoot = targetRoot;
        this.copiedBytes = copiedBytes;
        this.totalSize = totalSize;
        this.activity = activity;
    }

    @NotNull
    @Override
    public ContinuationHandle create(@NotNull ContinuationHandle p, @Nullable Object value) {
        MigrationCopyCoroutine it = new MigrationCopyCoroutine(sourceRoot, sourceFile, targetRoot, this.copiedBytes, this.totalSize, this.activity, p);
        it.scope = value;
        return it;
    }

    @Override
    public Object invoke(Object scope, Object completion) {
        MigrationCopyCoroutine it = (MigrationCopyCoroutine) create((ContinuationHandle) completion, scope);
        return it.invokeSuspend(UnitValue.INSTANCE);
    }

    @Nullable
    @Override
    public Object invokeSuspend(@NotNull Object result) {
        // Example: sourceRoot /a, sourceFile /a/x/y.png and targetRoot /b give targetPath
        // /b/x/y.png.
        Path relativePath = this.sourceRoot.relativize(this.sourceFile);
        Path targetPath = this.targetRoot.resolve(relativePath);
        try {
            // Parent folders must exist before FileOutputStream opens the file, and this error is
            // thrown instead of being kept in the result.
            Files.createDirectories(targetPath.getParent());
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
        // Copy the file, then add its size to the overall progress; any failure is kept in the result
        Object copyResult;
        try {
            FileInputStream source = new FileInputStream(this.sourceFile.toFile());
            Throwable sourceError = null;

            try {
                FileOutputStream target = new FileOutputStream(targetPath.toFile());
                Throwable targetError = null;

                try {
                    // Uses the IO dispatcher's executor when it has one; otherwise it wraps the
                    // dispatcher in a DispatchingExecutor, which then receives the progress
                    // callbacks.
                    IoDispatcher corDis = DispatcherPool.io;
                    ExecutorDispatcher dis = corDis != null ? corDis : null;
                    Executor exe = dis != null ? dis.getExecutor() : null;
                    FileCopyUtils.copyStream(source, target, exe != null ? exe : new DispatchingExecutor(corDis), new CopyProgressListener(this.copiedBytes, this.totalSize, this.activity));
                } catch (Throwable copyError) {
                    targetError = copyError;
                    throw copyError;
                } finally {
                    CloseablesKt.closeFinally(target, targetError);
                }
            } catch (Throwable readError) {
                sourceError = readError;
                throw readError;
            } finally {
                CloseablesKt.closeFinally(source, sourceError);
            }

            // Added only after both streams are closed. The listener never stores its in-flight
            // count, so this size is the only thing this file adds to the running total.
            this.copiedBytes.addAndGet(Files.size(this.sourceFile));

            // Reports the new finished total directly, without relying on a listener callback.
            MigrationActivity.updateProgress(this.activity, this.copiedBytes.get(), this.totalSize);
            copyResult = UnitValue.INSTANCE;
        } catch (Throwable failure) {
            // Failures from opening, copying, closing or sizing the file are wrapped here instead
            // of thrown.
            copyResult = Outcomes.createFailure(failure);
        }

        Throwable error = Outcome.exceptionOrNull(copyResult);
        if (error != null) {
            Log.w("ArtFlow::Migration", "Error occur while copying " + this.sourceFile + " -> " + targetPath, error);
        }
        return new Outcome<>(copyResult);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // Never returns normally; the RuntimeException return type lets the call site write throw,
        // so the compiler sees the path end.
        throw (T) thrown;
    }
}
