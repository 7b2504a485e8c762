// Stand-in for the measurement call that sets a user property (shrunk name F0_2), run by Q0.b.
package com.google.android.gms.internal.measurement;

public final class F0_2 implements Runnable {
    private final Q0 client;
    private final String name;
    private final Object value;

    /**
     * @param origin Origin of the call (null for the app).
     * @param setOnDevice Unused by the stand-in.
     */
    public F0_2(Q0 client, String origin, String name, Object value, boolean setOnDevice) {
        this.client = client;
        this.name = name;
        this.value = value;
    }

    @Override
    public void run() {
        client.setUserProperty(name, value);
    }
}
