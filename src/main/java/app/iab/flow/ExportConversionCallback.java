/*
 * Forwards the outcome of a conversion to Editor.deliverExport, together with the editor, export
 * task and file captured at construction.
 */
package app.iab.flow;

import com.soltenia.artflow.Editor;
import com.soltenia.artflow.Exporter;

import java.io.File;

public final class ExportConversionCallback implements Editor.ConversionCallback {
    /**
     * The fields are held as Object and cast only on use, so a wrong type throws
     * ClassCastException when the conversion finishes, not at construction.
     */
    public final Object editor;
    public final Object exporter;
    public final Object file;

    public ExportConversionCallback(final Object editor, final Object exporter, final Object file) {
        this.editor = editor;
        this.exporter = exporter;
        this.file = file;
    }

    @Override
    public void onConversionDone(final boolean result) {
        Editor.deliverExport((Editor) editor, (Exporter.ExportTask) exporter, (File) file, result);
    }
}
