package com.soltenia.artflow.input;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client callbacks of an external pen and gesture input device
 */
public interface InputDeviceClient extends IInterface {

	/**
	 * Pressure event
	 * @param pressure measured input pressure
	 * @param timestamp event timestamp
	 */
	void onPressureChanged(float pressure, double timestamp);
	
	/**
	 * User action event
	 * @param action action identifier
	 */
	void onInputAction(int action, float param);
	
	/**
	 * Connection successfull event
	 */
	void onConnected();
	
	/**
	 * Connection error event 
	 */
	void onError(int err);
	
	/**
	 * Battery low event
	 * @param batteryLevel current battery level
	 */
	void onLowBattery(float batteryLevel);
	
	
	/** Default implementation of aidl generated stub */
	abstract class Stub extends Binder implements InputDeviceClient {
		
		/**
		 * Every parcel sent to this client must start with this exact token, because onTransact
		 * enforces it on each user call.
		 */
		private static final String DESCRIPTOR = "com.soltenia.artflow.input.IInputDeviceClient";
		/** Construct the stub and attach it to the interface. */
		public Stub()  {
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an InputDeviceClient interface,
		 * generating a proxy if needed.
		 */
		public static InputDeviceClient asInterface(IBinder obj)
		{
			// A null binder yields a null client, so callers must check the result before use.
			if ((obj == null)) {
				return null;
			}
			// For a binder in this same process, queryLocalInterface returns the stub itself, so
			// calls run directly without parceling.
			IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof InputDeviceClient))) {
				return ((InputDeviceClient) iin);
			}
			InputDeviceClient.Stub.Proxy proxy = new InputDeviceClient.Stub.Proxy();
			proxy.remote = obj;
			return proxy;
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		/**
		 * These codes are the wire contract with the sender. Renumbering them or changing their
		 * argument order breaks existing peers.
		 */
		static final int TRANSACTION_onError 			= (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onConnected 		= (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onPressureChanged 	= (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onInputAction 		= (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onLowBattery 		= (IBinder.FIRST_CALL_TRANSACTION + 4);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			// Only user codes carry an interface token; system codes such as INTERFACE_TRANSACTION
			// are dispatched without checking it.
			if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
				data.enforceInterface(DESCRIPTOR);
			}
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_onError: {
					int err = data.readInt();
					onError(err);
					return true;
				}
				case TRANSACTION_onConnected: {	
					onConnected();
					return true;
				}
				// Reads must follow the write order: the float pressure comes first, then the
				// double timestamp.
				case TRANSACTION_onPressureChanged: {
					float pressure = data.readFloat();
					double time = data.readDouble();
					onPressureChanged(pressure, time);
					return true;
				}
				case TRANSACTION_onInputAction: {
					// Java evaluates arguments left to right, so the int action is read before the
					// float param, matching the wire order.
					onInputAction(data.readInt(), data.readFloat());
					return true;
				}
				case TRANSACTION_onLowBattery: {
					onLowBattery(data.readFloat());
					return true;
				}
			}
			// Codes not handled above go to Binder, which serves the remaining system
			// transactions.
			return super.onTransact(code, data, reply, flags);
		}
	
		
		/** Proxy for a remote client */
		public static final class Proxy implements InputDeviceClient {
			public IBinder remote;
			
			// callbacks are not forwarded to the remote binder
			@Override
			public final void onError(int err)
			{
			}
			
			@Override
			public final void onConnected() 
			{
			}
			
			@Override
			public final void onPressureChanged(float pressure, double timestamp) 
			{
			}
			
			@Override
			public final void onInputAction(int action, float param) 
			{
			}
			
			@Override
			public final void onLowBattery(float batteryLevel)
			{
			}

			/**
			 * Returning the wrapped binder lets the proxy be passed on as the original remote
			 * object.
			 */
			@Override
			public final IBinder asBinder()
			{
				return remote;
			}			
		}					
	}
}
