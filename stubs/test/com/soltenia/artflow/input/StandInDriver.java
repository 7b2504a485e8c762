// Stand-in for an external pen driver app (another program, e.g. the drivers in the packages
// com.soltenia.artflow.input.scriba and com.soltenia.artflow.input.sonarpen): the binder of the
// driver's one service, DeviceServerService. It answers the InputDeviceServer calls as the app's
// proxy sends them and calls its registered clients back through the InputDeviceClient calls.
// It drives no pen: a test plays the pen with press(), action() and error(). install() makes the
// driver package installed and its service bindable for the test's run.
package com.soltenia.artflow.input;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class StandInDriver extends InputDeviceServer.Stub {

    private static final String SERVER = "com.soltenia.artflow.input.IInputDeviceServer";
    private static final String CLIENT = "com.soltenia.artflow.input.IInputDeviceClient";

    public final ComponentName service;
    /** Registered clients, as the binders they came as. */
    public final List<IBinder> clients = new ArrayList<>();
    public final Map<String, String> properties = new HashMap<>();
    /** A running driver has its pen paired: a client that registers is told it is connected. */
    public boolean running = true;
    /** What the driver's setup screen is, for a driver that is not running yet. */
    public Intent setupIntent;

    public StandInDriver(ComponentName service) {
        this.service = service;
    }

    /** Installs the driver package with its one service, whose binds get this driver. */
    public static StandInDriver install(Application app, String driverPackage) {
        StandInDriver driver = new StandInDriver(
                new ComponentName(driverPackage, driverPackage + ".DeviceServerService"));
        ServiceInfo info = new ServiceInfo();
        info.packageName = driverPackage;
        info.name = driver.service.getClassName();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = driverPackage;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = driverPackage;
        pkg.services = new ServiceInfo[] {info};
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindService(driver.service, driver);
        return driver;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(SERVER);
        switch (code) {
            case TRANSACTION_register:
                register(data.readStrongBinder());
                return true;
            case TRANSACTION_unregister:
                clients.remove(data.readStrongBinder());
                reply.writeNoException();
                return true;
            case TRANSACTION_setProperty:
                setProperty(data.readString(), data.readString());
                return true;
            case TRANSACTION_isRunning:
                reply.writeNoException();
                reply.writeInt(running ? 1 : 0);
                return true;
            case TRANSACTION_getSetupIntent:
                reply.writeNoException();
                reply.writeInt(setupIntent == null ? 0 : 1);
                if (setupIntent != null) {
                    setupIntent.writeToParcel(reply, 0);
                }
                return true;
            default:
                return false;
        }
    }

    private void register(IBinder client) {
        if (!clients.contains(client)) {
            clients.add(client);
        }
        if (running) {
            send(client, InputDeviceClient.Stub.TRANSACTION_onConnected, p -> { });
        }
    }

    /** A pressure sample from the pen; a timestamp of 0 leaves the time to the client. */
    public void press(float pressure, double timestamp) {
        sendAll(InputDeviceClient.Stub.TRANSACTION_onPressureChanged, p -> {
            p.writeFloat(pressure);
            p.writeDouble(timestamp);
        });
    }

    /** A gesture on the pen (1 click with the click count as param, 3 hold). */
    public void action(int action, float param) {
        sendAll(InputDeviceClient.Stub.TRANSACTION_onInputAction, p -> {
            p.writeInt(action);
            p.writeFloat(param);
        });
    }

    /** The pen is lost (a nonzero code). */
    public void error(int code) {
        sendAll(InputDeviceClient.Stub.TRANSACTION_onError, p -> p.writeInt(code));
    }

    private void sendAll(int code, Consumer<Parcel> args) {
        for (IBinder client : new ArrayList<>(clients)) {
            send(client, code, args);
        }
    }

    private void send(IBinder client, int code, Consumer<Parcel> args) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(CLIENT);
            args.accept(data);
            client.transact(code, data, null, FLAG_ONEWAY);
        } catch (RemoteException e) {
            clients.remove(client);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void register(InputDeviceClient client) {
        register(client.asBinder());
    }

    @Override
    public void unregister(InputDeviceClient client) {
        clients.remove(client.asBinder());
    }

    @Override
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public Intent getSetupIntent() {
        return setupIntent;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
