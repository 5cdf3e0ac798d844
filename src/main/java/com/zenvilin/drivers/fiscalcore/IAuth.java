/*
 * Defines a Binder interface with one call, Exchange, which sends a string and gets a string back.
 * Stub is the service side: onTransact checks the interface token, reads the argument, calls
 * Exchange and writes the result. asInterface gives callers either the local Stub or a Proxy that
 * packs the call into Parcels and sends it as transaction code 1. A static default implementation,
 * settable once, takes the call when the remote side does not handle it.
 */
package com.zenvilin.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IAuth extends IInterface
{
   public abstract String Exchange( String p1)throws RemoteException;

   public static abstract class Stub extends Binder implements IAuth
   {
      private static final String DESCRIPTOR = "com.zenvilin.drivers.fiscalcore.IAuth";
      static final int TRANSACTION_Exchange = 1;

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static IAuth asInterface( IBinder obj) {
         if(obj == null)
            return null;
         else {
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // When the binder lives in this process, queryLocalInterface returns the object
            // attached in the Stub constructor, so calls skip parceling; otherwise a Proxy wraps
            // the remote binder.
            return iin instanceof IAuth?(IAuth)iin:new IAuth.Stub.Proxy(obj);
         }
      }

      public boolean onTransact( int code,  Parcel data,  Parcel reply,  int flags) throws RemoteException {
         switch(code) {
         case TRANSACTION_Exchange:
            // Checks the token the Proxy writes first, so a parcel built for another interface
            // fails before its string is read.
            data.enforceInterface(DESCRIPTOR);
             String _result = this.Exchange(data.readString());
            reply.writeNoException();
            reply.writeString(_result);
            return true;
         case INTERFACE_TRANSACTION:
            reply.writeString(DESCRIPTOR);
            return true;
         default:
            return super.onTransact(code, data, reply, flags);
         }
      }

      public static boolean setDefaultImpl( IAuth impl) {
         // The default can be set only once: a second call throws even with the same object, and a
         // null argument returns false and leaves it unset.
         if(IAuth.Stub.Proxy.sDefaultImpl != null)
            throw new IllegalStateException("setDefaultImpl() called twice");
         else if(impl != null) {
            IAuth.Stub.Proxy.sDefaultImpl = impl;
            return true;
         } else
            return false;
      }

      public static IAuth getDefaultImpl() {
         return IAuth.Stub.Proxy.sDefaultImpl;
      }

      public IBinder asBinder() {
         return this;
      }

      private static class Proxy implements IAuth
      {
         private IBinder mRemote;
         public static IAuth sDefaultImpl;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public String Exchange( String data) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(data);
               // The default is used only when transact returns false and a default has been set.
               if(!this.mRemote.transact(IAuth.Stub.TRANSACTION_Exchange, _data, _reply, 0) && null != IAuth.Stub.getDefaultImpl()) {
                  return IAuth.Stub.getDefaultImpl().Exchange(data);
               } else {
                  // Rethrows an exception sent by the service before the result is read; this read
                  // order must match writeNoException then writeString in onTransact.
                  _reply.readException();
                  return _reply.readString();
               }
            } finally {
               _reply.recycle();
               _data.recycle();
            }
         }
      }
   }

   public static class Default implements IAuth
   {
      public String Exchange( String data) throws RemoteException {
         return null;
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
