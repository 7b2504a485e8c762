/*
 * Uploads one crash report per intent on the IntentService worker thread. It opens a connection to
 * the URL in the er_upload_url preference and has a MultipartWriter add the crash-type part, a
 * logcat dump, device and app fields, the project name and any description. It then closes the
 * writer and checks the response. A 200 response deletes the uploaded minidump; any other outcome,
 * including an exception, is printed and leaves the file in place.
 */
package com.soltenia.er;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import net.syvevex.MultipartWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Uploader extends IntentService {

    public Uploader(){
        // Names the worker thread.
        super("er.uploader");
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        InputStream input;
        HttpURLConnection conn = null;
        try {
            // A built-in address is used when the preference is unset.
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(this).getString("er_upload_url", "https://crash-reports.example/upload.php"));
            conn = (HttpURLConnection) url.openConnection();
            MultipartWriter writer = new MultipartWriter(conn);
            File minidump_file = null;
            // Type 0 attaches the dump file and type 1 the stack trace; anything else, including a
            // missing extra read as -1, sends only the unknown type code.
            switch (intent.getIntExtra(ReportRequest.CRASH_TYPE_MESSAGE, -1)) {
                case ReportRequest.CRASH_TYPE_MINIDUMP: {
                    minidump_file = new File(intent.getStringExtra(ReportRequest.MINIDUMP_PATH_MESSAGE));
                    input = new FileInputStream(minidump_file);
                    byte[] content = null;
                    try {
                        // Reads the whole file in 64 KiB chunks until read returns 0 or -1.
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream(65536);
                        int size;
                        byte[] read_buffer = new byte[65536];
                        while (true) {
                            size = input.read(read_buffer);
                            if (size <= 0) {
                                break;
                            }
                            buffer.write(read_buffer, 0, size);
                        }
                        // An IOException during reading leaves content null for the file part.
                        content = buffer.toByteArray();
                    } catch (IOException e) {
                    } finally {
                        input.close();
                    }
                    writer.addFilePart("minidump", minidump_file.getName(), content);
                    writer.addFormField("crash_type", String.valueOf(ReportRequest.CRASH_TYPE_MINIDUMP));
                    break;
                }
                case ReportRequest.CRASH_TYPE_VM_EXCEPTION: {
                    writer.addFormField("stacktrace", intent.getStringExtra(ReportRequest.STACK_TRACE_MESSAGE));
                    writer.addFormField("crash_type", String.valueOf(ReportRequest.CRASH_TYPE_VM_EXCEPTION));
                    break;
                }
                default: {
                    writer.addFormField("crash_type", String.valueOf(ReportRequest.CRASH_TYPE_UNKNOWN));
                    break;
                }
            }
            Process logcat = null;
            byte[] log_content = null;
            try {
                // -d dumps the current log buffer and exits, so the read below ends; brief format
                // keeps one short line per entry.
                logcat = Runtime.getRuntime().exec("logcat -d -v brief");
                input = logcat.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(65536);
                int size;
                byte[] read_buffer = new byte[65536];
                while (true) {
                    size = input.read(read_buffer);
                    if (size <= 0) {
                        break;
                    }
                    buffer.write(read_buffer, 0, size);
                }
                log_content = buffer.toByteArray();
            } catch (IOException e) {
            } finally {
                // Closing the stream in finally runs even when reading failed.
                if (logcat != null) {
                    try {
                        logcat.getInputStream().close();
                    } catch (IOException e) {
                    }
                }
            }
            // The log part is skipped when the logcat output could not be read.
            if (log_content != null) {
                writer.addFilePart("log", "log", log_content);
            }

            writer.addFormField("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
            writer.addFormField("os_version", System.getProperty("os.version"));
            writer.addFormField("build_type", Build.TYPE);
            writer.addFormField("device", Build.DEVICE);
            writer.addFormField("device_model", Build.MODEL);
            writer.addFormField("abi", Build.CPU_ABI);
            writer.addFormField("fingerprint", Build.FINGERPRINT);
            writer.addFormField("serial", Build.SERIAL);
            // If the package info is not found, the placeholder values - and -1 are sent.
            try {
                writer.addFormField("app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                writer.addFormField("app_version_code", String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
            } catch (PackageManager.NameNotFoundException e) {
                writer.addFormField("app_version", "-");
                writer.addFormField("app_version_code", "-1");
            }
            writer.addFormField("project", intent.getStringExtra(ReportRequest.PROJECT_NAME_MESSAGE));
            // ReportRequest adds the description only when it is non-empty, and sendReport in ER
            // never does.
            if (intent.hasExtra(ReportRequest.DESCRIPTION_MESSAGE)) {
                writer.addFormField("desc", intent.getStringExtra(ReportRequest.DESCRIPTION_MESSAGE));
            }
            writer.close();
            // A non-200 code becomes an IOException, which the catch below prints, so the dump
            // file is not deleted.
            if (HttpURLConnection.HTTP_OK != conn.getResponseCode()) {
                throw new IOException("Upload failed " + conn.getResponseMessage());
            }
            Log.d("ER::Uploader", "Report uploaded");
            // Stays null for non-minidump types, so only an uploaded dump is deleted.
            if (null != minidump_file) {
                minidump_file.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike.
            if (null != conn) {
                conn.disconnect();
            }
        }
    }
}
