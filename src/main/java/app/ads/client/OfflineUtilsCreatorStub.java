/*
 * Abstract local base for OfflineUtilsCreator implementations, passing null to AbstractBinderStub.
 */
package app.ads.client;

public abstract class OfflineUtilsCreatorStub extends AbstractBinderStub implements OfflineUtilsCreator {
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }

    protected OfflineUtilsCreatorStub() {
        super(null);
    }
}
