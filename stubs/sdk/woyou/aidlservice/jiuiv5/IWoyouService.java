package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the binder interface of the Sunmi terminals' built-in printer service (the real one
 * ships with the app), with the calls used here: printText prints text, lineWrap feeds n lines.
 */
public interface IWoyouService extends IInterface {
	String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

	void printText(String text, ICallback callback) throws RemoteException;

	void lineWrap(int n, ICallback callback) throws RemoteException;

	abstract class Stub extends Binder implements IWoyouService {
		static final int TRANSACTION_printText = 1;
		static final int TRANSACTION_lineWrap = 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local object for a binder of this process, else a proxy that marshals the calls. */
		public static IWoyouService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return iin instanceof IWoyouService ? (IWoyouService) iin : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case TRANSACTION_printText:
				data.enforceInterface(DESCRIPTOR);
				// In both printText and lineWrap, the service method always gets a null callback:
				// the callback binder sent with the call is read only after the method has run,
				// and is then dropped. AIDL-generated code instead reads that binder first and
				// passes it to the method as an ICallback.
				printText(data.readString(), null);
				data.readStrongBinder();
				reply.writeNoException();
				return true;
			case TRANSACTION_lineWrap:
				data.enforceInterface(DESCRIPTOR);
				lineWrap(data.readInt(), null);
				data.readStrongBinder();
				reply.writeNoException();
				return true;
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IWoyouService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void printText(String text, ICallback callback) throws RemoteException {
				call(TRANSACTION_printText, text, 0, callback);
			}

			@Override
			public void lineWrap(int n, ICallback callback) throws RemoteException {
				call(TRANSACTION_lineWrap, null, n, callback);
			}

			private void call(int code, String text, int n, ICallback callback) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (code == TRANSACTION_printText) {
						data.writeString(text);
					} else {
						data.writeInt(n);
					}
					data.writeStrongBinder(callback == null ? null : callback.asBinder());
					remote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
