package app.iab.flow;

import android.app.Activity;

import com.soltenia.artflow.Editor;
import com.soltenia.artflow.Exporter;
import com.soltenia.iab.playbilling.IabUnlockProvider;

import java.io.File;

public final class ExportConversionCallback implements K3.c_2, Editor.ConversionCallback {
    public final Object editor;
    public final Object exporter;
    public final Object file;

    public ExportConversionCallback(final Object editor, final Object exporter, final Object file) {
        this.editor = editor;
        this.exporter = exporter;
        this.file = file;
    }

    @Override
    public Object apply(final Object v) {
        final String sku = (String) exporter;
        return ((IabUnlockProvider) editor).queryProductDetails(new String[]{sku}).t(null, new ProductLookup((IabUnlockProvider) editor, sku)).s(null, new PurchaseLauncher((IabUnlockProvider) editor, (Activity) file, sku)).x(new PurchaseCallback((IabUnlockProvider) editor));
    }

    @Override
    public void onConversionDone(final boolean result) {
        Editor.deliverExport((Editor) editor, (Exporter.ExportRequest) exporter, (File) file, result);
    }
}
