/*
 * Shows a full-screen progress screen while files pending migration are copied from the legacy
 * gallery folder into the current gallery folder, keeping each file's relative path, then marks
 * the migration done and closes itself. onCreate sums the file sizes on the IO dispatcher, then
 * starts one IO task per file and waits for all of them. On Android Q and later the tasks use
 * copyPendingFile with a shared AtomicLong, and on earlier versions they use copyLegacyFile. The
 * tasks report through updateProgress, which launches showProgress to set the bar and the label on
 * the main thread. The activity moves its own LifecycleRegistry by hand, and that lifecycle scopes
 * all of this work.
 */
package com.soltenia.artflow

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.lifecycleScope
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executor
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements LifecycleOwner with a registry that it moves by hand, so lifecycleScope follows
 * onCreate, onStart and onDestroy, and the state never reaches RESUMED.
 */
class MigrationActivity : Activity(), LifecycleOwner {

    lateinit var lifecycleRegistry: LifecycleRegistry
    lateinit var message: TextView
    lateinit var progressBar: ProgressBar
    lateinit var progressValue: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        super.onCreate(savedInstanceState)
        // The registry must exist before lifecycleScope is first read, because the lifecycle
        // getter returns this lateinit field.
        lifecycleRegistry = LifecycleRegistry(this)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        setContentView(R.layout.migration)
        message = findViewById<TextView>(R.id.migration_message)!!
        progressBar = findViewById<ProgressBar>(R.id.migration_progress)!!
        progressValue = findViewById<TextView>(R.id.migration_progress_value)!!
        message.text = Html.fromHtml(getString(R.string.migration_desc), Html.FROM_HTML_MODE_LEGACY)
        progressValue.text = "$defaultCount%"
        // Each pending file becomes one copy task below. An empty list gives a total of 0 bytes,
        // which showProgress shows as 100%.
        val paths = FsUtils.getPendingMigration(this).map { it.toPath() }

        // Runs at once, because the registry is already CREATED. Setting DESTROYED in onDestroy
        // cancels this coroutine and the copy tasks, since they all run in lifecycleScope.
        lifecycleScope.launchWhenCreated {
            val totalBytes = withContext(Dispatchers.IO) {
                // Files.size throws for a path that no longer exists, which ends this coroutine
                // before any copying starts.
                return@withContext paths.fold(0L) { size, path -> size + Files.size(path) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val counter = AtomicLong(0L)
                val from = File(FsUtils.getLegacyGalleryPath(this@MigrationActivity)).toPath()
                val to = File(FsUtils.getGalleryPath(this@MigrationActivity)).toPath()
                // The tasks run concurrently on the IO pool and add to one counter, so progress is
                // the running sum of the files finished so far, in whatever order they finish.
                val tasks = paths.map {
                    lifecycleScope.async(Dispatchers.IO) {
                        copyPendingFile(from, it, to, counter, totalBytes, this@MigrationActivity)
                    }
                }
                // awaitAll throws if any task throws, for example when a target directory can't be
                // created, and then the steps below don't run.
                tasks.awaitAll()
            } else {
                val copiedBytes = AtomicLong(0L)
                val from = File(FsUtils.getLegacyGalleryPath(this@MigrationActivity)).toPath()
                val to = File(FsUtils.getGalleryPath(this@MigrationActivity)).toPath()
                val tasks = paths.map {
                    lifecycleScope.async(Dispatchers.IO) {
                        val before = copiedBytes.get()
                        val copied = copyLegacyFile(from, it, to, this@MigrationActivity, before, totalBytes)
                        // copyLegacyFile returns before plus the file's size, or before on
                        // failure, so copied - before is this file's size or 0. For example, with
                        // before at 300, a 200-byte file returns 500 and the counter grows by 200,
                        // even if other tasks added to it meanwhile.
                        updateProgress(this@MigrationActivity, copiedBytes.addAndGet(copied - before), totalBytes)
                    }
                }
                tasks.awaitAll()
            }
            // Runs even when some copies failed and were only logged.
            FsUtils.markMigrationDone(this@MigrationActivity)
            // Passes totalBytes as both the total and the progress, so the bar shows 100%.
            launchProgressUpdate(this@MigrationActivity, totalBytes, totalBytes)
            // Short pause before closing the screen
            delay(1000L)
            finish()
        }

        UiUtils.hideSystemUi(this)
        window.decorView.setOnSystemUiVisibilityChangeListener(MigrationUiVisibilityListener(this))
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    // Back presses are ignored until the migration finishes
    override fun onBackPressed() {
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object {

        /**
         * Percentage shown before the first update arrives.
         */
        const val defaultCount = 0

        fun launchProgressUpdate(
            activity: MigrationActivity,
            totalBytes: Long,
            copiedBytes: Long
        ) {
            // Each call starts its own coroutine, so callers on IO threads return without waiting
            // for the views to change.
            activity.lifecycleScope.launch {
                showProgress(totalBytes, copiedBytes, activity)
            }
        }

        /** Shows the copied share of the total, from any thread. */
        @JvmStatic
        fun updateProgress(activity: MigrationActivity, copiedBytes: Long, totalBytes: Long) {
            launchProgressUpdate(activity, totalBytes, copiedBytes)
        }

        /**
         * Writes the copied share of totalBytes as a whole percentage to the progress bar and
         * label. An empty migration (0 bytes) counts as complete.
         */
        suspend fun showProgress(totalBytes: Long, copiedBytes: Long, activity: MigrationActivity) =
            withContext(Dispatchers.Main) {
                // Integer division floors the result, so 250 of 1000 bytes gives 25, and 999 of
                // 1000 gives 99, not 100.
                val progress = if (totalBytes > 0) (copiedBytes * 100 / totalBytes).toInt() else 100
                activity.progressBar.progress = progress
                activity.progressValue.text = "$progress%"
            }

        /**
         * Copies one file to the same relative path under targetRoot, e.g. /src/a/b.png under /src
         * to /dst/a/b.png, and adds its size to the shared count. A failed copy is logged. Progress is
         * reported on the copying thread, so it comes before the file's size joins the count.
         */
        fun copyPendingFile(sourceRoot: Path, sourceFile: Path, targetRoot: Path, copiedBytes: AtomicLong,
                            totalBytes: Long, activity: MigrationActivity) {
            val targetPath = targetRoot.resolve(sourceRoot.relativize(sourceFile))
            // This sits outside the try, so a failure here is not logged but is thrown to the
            // caller.
            Files.createDirectories(targetPath.parent)
            try {
                // The direct executor runs the listener's callbacks on this copying thread, and
                // use closes both streams even when the copy throws.
                FileInputStream(sourceFile.toFile()).use { source ->
                    FileOutputStream(targetPath.toFile()).use { target ->
                        FileCopyUtils.copyStream(source, target, Executor { it.run() },
                            CopyProgressListener(copiedBytes, totalBytes, activity))
                    }
                }
                // Only a completed copy adds to the shared count, so a failed file keeps the bar
                // short of 100% until the final update in onCreate.
                copiedBytes.addAndGet(Files.size(sourceFile))
                updateProgress(activity, copiedBytes.get(), totalBytes)
            } catch (e: Exception) {
                Log.w("ArtFlow::Migration", "Error occur while copying $sourceFile -> $targetPath", e)
            }
        }

        /**
         * Copies one file as copyPendingFile does, without the platform's progress callbacks, and
         * returns the count of bytes copied so far.
         */
        fun copyLegacyFile(sourceRoot: Path, sourceFile: Path, targetRoot: Path, activity: MigrationActivity,
                           copiedBytes: Long, totalBytes: Long): Long {
            val targetPath = targetRoot.resolve(sourceRoot.relativize(sourceFile))
            Files.createDirectories(targetPath.parent)
            return try {
                // REPLACE_EXISTING overwrites a target that is already there instead of failing.
                Files.copy(sourceFile, targetPath, StandardCopyOption.REPLACE_EXISTING)
                val copied = copiedBytes + Files.size(sourceFile)
                updateProgress(activity, copied, totalBytes)
                copied
            } catch (e: Exception) {
                Log.w("ArtFlow::Migration", "Error occur while copying $sourceFile -> $targetPath", e)
                // On failure the count comes back unchanged, so the caller adds nothing for this
                // file.
                copiedBytes
            }
        }
    }
}
