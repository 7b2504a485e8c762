/*
 * Abstract local base for AdOverlay implementations; its constructor hands null to
 * AbstractBinderStub.
 */
package app.ads.client;

public abstract class AdOverlayStub extends AbstractBinderStub implements AdOverlay {
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }

    protected AdOverlayStub() {
        super(null);
    }
}
