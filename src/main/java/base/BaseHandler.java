package base;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner weakly, so pending messages do not keep a finished
 * activity alive.
 */
public class BaseHandler<T> extends Handler {

    public WeakReference<T> editorRef;

    public BaseHandler() {
        super(Looper.getMainLooper());
    }
}
