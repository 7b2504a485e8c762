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
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MigrationActivity : Activity(), LifecycleOwner {

    /**
     * This Activity is not a lifecycle-aware base class, so it keeps its own registry and moves it
     * to CREATED and STARTED by hand.
     */
    lateinit var lifecycleRegistry: LifecycleRegistry
    lateinit var message: TextView
    lateinit var progressBar: ProgressBar
    lateinit var progressValue: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        super.onCreate(savedInstanceState)
        lifecycleRegistry = LifecycleRegistry(this)
        // Set CREATED before the launchWhenCreated block below; that block only runs once the
        // state is at least CREATED.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        setContentView(R.layout.migration)
        message = findViewById<TextView>(R.id.migration_message)!!
        progressBar = findViewById<ProgressBar>(R.id.migration_progress)!!
        progressValue = findViewById<TextView>(R.id.migration_progress_value)!!
        message.text = Html.fromHtml(getString(R.string.migration_desc), Html.FROM_HTML_MODE_LEGACY)
        progressValue.text = "$defaultCount%"
        val paths = FsUtils.getPendingMigration(this).map { it.toPath() }

        lifecycleScope.launchWhenCreated {
            val totalBytes = withContext(Dispatchers.IO) {
                // Sums the sizes of all pending files to base the percentage on. An empty list
                // gives 0.
                return@withContext paths.fold(0L) { size, path -> size + Files.size(path) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Several copies run in parallel on IO threads and share this byte count.
                val counter = AtomicLong(0L)
                val from = File(FsUtils.getLegacyGalleryPath(this@MigrationActivity)).toPath()
                val to = File(FsUtils.getGalleryPath(this@MigrationActivity)).toPath()
                val tasks = paths.map {
                    lifecycleScope.async(Dispatchers.IO) {
                        copyPendingFile(from, it, to, counter, totalBytes, this@MigrationActivity)
                    }
                }
                // If any copy throws, awaitAll rethrows here, so the migration is not marked done.
                tasks.awaitAll()
            } else {
                var copiedBytes = 0L
                val from = File(FsUtils.getLegacyGalleryPath(this@MigrationActivity)).toPath()
                val to = File(FsUtils.getGalleryPath(this@MigrationActivity)).toPath()
                val tasks = paths.map {
                    lifecycleScope.async(Dispatchers.IO) {
                        copiedBytes = copyLegacyFile(from, it, to, this@MigrationActivity, copiedBytes, totalBytes)
                    }
                }
                tasks.awaitAll()
            }
            // Reached only after every copy has completed.
            FsUtils.markMigrationDone(this@MigrationActivity)
            // Passes totalBytes as both the total and the progress, so the work starts at 100%.
            launchMigrationWork(this@MigrationActivity, totalBytes, totalBytes)
            // Short pause before closing the screen
            delay(1000L)
            finish()
        }

        UiUtils.hideSystemUi(this)
        window.decorView.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this))
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    override fun getLifecycle(): LifecycleRegistry {
        return lifecycleRegistry
    }

    // Back presses are ignored until the migration finishes
    override fun onBackPressed() {
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so the fade applies to the closing transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    companion object {

        const val defaultCount = 0

        fun launchMigrationWork(
            activity: MigrationActivity,
            totalBytes: Long,
            uploadProgress: Long
        ) {
            activity.lifecycleScope.launch {
                migrateFiles(totalBytes, uploadProgress, activity)
            }
        }
    }
}
