// Stand-in for the driver app of an external input device (package com.soltenia.scriba), another
// program on the device: its single service answers the InputDeviceServer AIDL of
// com.soltenia.artflow.input (transaction codes and parcels as InputDeviceServer.Stub.Proxy
// writes and reads them). The driver runs once its setup has been done.
package com.soltenia.scriba;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScribaDriverService extends Service {
    public static final String DESCRIPTOR = "com.soltenia.artflow.input.IInputDeviceServer";
    public static final String ACTION_SETUP = "com.soltenia.scriba.SETUP";

    /** Set by the driver's setup. */
    public static boolean running;
    public static final List<IBinder> clients = new ArrayList<>();
    public static final Map<String, String> properties = new HashMap<>();

    public static final class DriverBinder extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 4) {
                return false;
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: // getSetupIntent
                    reply.writeNoException();
                    reply.writeInt(1);
                    new Intent(ACTION_SETUP).setPackage("com.soltenia.scriba").writeToParcel(reply, 0);
                    return true;
                case 1: // isRunning
                    reply.writeNoException();
                    reply.writeInt(running ? 1 : 0);
                    return true;
                case 2: // register (one way)
                    clients.add(data.readStrongBinder());
                    return true;
                case 3: // unregister
                    clients.remove(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                default: // setProperty (one way)
                    properties.put(data.readString(), data.readString());
                    return true;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DriverBinder();
    }
}
