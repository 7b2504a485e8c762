/*
 * Builds a plain list of the asset files in the folder for the requested class number; a tap
 * copies that asset to a fixed cache file and returns its file Uri as the result. onCreate sets
 * folder and names, and choose later reads both.
 */
package com.soltenia.artflow.texturelib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.soltenia.artflow.FsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lists the textures that the app ships under assets/textures/CLASS/ for the texture class in
 * EXTRA_TEXTURE_CLASS. The chosen one is copied to the cache and returned as a file Uri, with
 * its format (2, PNG) in EXTRA_TEXTURE_FORMAT.
 */
public class TextureLibActivity extends Activity {

    public static final String EXTRA_TEXTURE_CLASS = "com.soltenia.artflow.texturelib.TEXTURE_CLASS";
    public static final String EXTRA_TEXTURE_FORMAT = "com.soltenia.artflow.texturelib.TEXTURE_FORMAT";

    private String folder;
    private String[] names = new String[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives class 0, so the folder is textures/0.
        folder = "textures/" + getIntent().getIntExtra(EXTRA_TEXTURE_CLASS, 0);
        try {
            // On an IOException names keeps its empty array, so the list shows no rows.
            names = getAssets().list(folder);
        } catch (IOException e) {
            Log.e("ArtFlow::TextureLib", "Cannot list " + folder, e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> choose(names[position]));
        setContentView(list);
    }

    private void choose(String name) {
        // Every choice overwrites the same cache file, so a caller must read it before the next
        // pick.
        File out = new File(FsUtils.getCachePath(this), "library_texture.png");
        try (InputStream in = getAssets().open(folder + "/" + name);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                os.write(buffer, 0, n);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out))
                    .putExtra(EXTRA_TEXTURE_FORMAT, 2));
        } catch (IOException e) {
            Log.e("ArtFlow::TextureLib", "Cannot copy " + name, e);
            // A failed copy still finishes the screen, with no data.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
