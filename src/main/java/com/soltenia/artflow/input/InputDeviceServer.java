/*
 * Declares the binder interface of an external driver service, which accepts client callback
 * registration, string properties, a running-state query and an optional setup intent. Stub holds
 * the interface descriptor and the transaction codes, and its nested Proxy turns each call into a
 * Parcel that starts with the interface token and goes through the remote binder. register and
 * setProperty are one-way and return at once without a reply. unregister, isRunning and
 * getSetupIntent wait for a reply and rethrow any exception the service wrote into it.
 */
package com.soltenia.artflow.input;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of a basic input processor
 */
public interface InputDeviceServer extends IInterface {

	/**
	 * Registers client within the input processor
	 * @param client		client implementation
	 */
	void register(InputDeviceClient client) throws RemoteException;
	
	/**
	 * Unregisters client from the input processor
	 * @param client		client implementation
	 */
	void unregister(InputDeviceClient client) throws RemoteException;
	
	/**
	 * Sets driver property to the input processor
	 * @param name			name of the property
	 * @param value			property value
	 */
	void setProperty(String name, String value) throws RemoteException;
	
	/**
	 * Tells whether input processor is already started 
	 * @return	<code>true</code> if driver service is already up an running
	 */
	boolean isRunning() throws RemoteException;
	
	/**
	 * Returns optional input system setup intent
	 */
	Intent getSetupIntent() throws RemoteException;
	
	/**
	 * Stub implementation
	 */
	public abstract static class Stub extends Binder implements InputDeviceServer
	{
		/**
		 * Must equal the token the service side checks;
		 * ExternalDevicePreference.onServiceConnected queries the local interface with the same
		 * literal.
		 */
		private static final String DESCRIPTOR = "com.soltenia.artflow.input.IInputDeviceServer";
		
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, so getSetupIntent is 0 and setProperty is
		 * 4; both sides of the binder must use the same numbering or calls reach the wrong method.
		 */
		static final int TRANSACTION_register 		  = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_unregister 	  = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setProperty 	  = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_isRunning 	  	  = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getSetupIntent 	  = (IBinder.FIRST_CALL_TRANSACTION + 0);

		/**
		 * Zero flags make transact synchronous, so the caller blocks until the service has filled
		 * the reply parcel.
		 */
		public static final int NO_FLAGS = 0;
		

		
		/**
		 * remote must be assigned before any call, since every method and asBinder use it
		 * directly.
		 */
		public static final class Proxy implements InputDeviceServer {
			
			/** Remote binder */
			public IBinder remote;
			
			@Override 
			public final void register(InputDeviceClient client) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Writes the client's binder so the service can call its callbacks back across
					// processes.
					_data.writeStrongInterface(client);
					// One-way with a null reply: the call does not wait, and failures on the
					// service side are not reported to the caller.
					remote.transact(TRANSACTION_register, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
			
			@Override 
			public final void unregister(InputDeviceClient client) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongInterface(client);
					remote.transact(TRANSACTION_unregister, _data, _reply, NO_FLAGS);
					// Rethrows an exception the service recorded in the reply; it must be read
					// before any result value.
					_reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override 
			public final void setProperty(String name, String value) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(name);
					_data.writeString(value);
					remote.transact(TRANSACTION_setProperty, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
						
			@Override 
			public final boolean isRunning() throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean res = false;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_isRunning, _data, _reply, NO_FLAGS);
					_reply.readException();
					// The boolean travels as an int; any nonzero value reads as true.
					res = 0 != _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return res;
			}
			
			@Override 
			public final Intent getSetupIntent() throws RemoteException 
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Intent ret = null;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getSetupIntent, _data, _reply, NO_FLAGS);
					_reply.readException();
					// An int marker precedes the Intent: 0 means null, otherwise the Intent is
					// parsed from the rest of the reply.
					ret = 0 != _reply.readInt() ? Intent.CREATOR.createFromParcel(_reply) : null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return ret;
			}
			
			@Override
			public final IBinder asBinder()
			{
				return remote;
			}
		}
	}
}
