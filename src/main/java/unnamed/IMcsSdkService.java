/*
 * Binder IPC contract with one call, sendBundle, carrying an optional Bundle. Stub.asInterface
 * returns the local Stub when the binder is in this process, and otherwise a Proxy that marshals
 * the call into a Parcel. The receiving Stub's onTransact unmarshals the Parcel and calls its own
 * sendBundle.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMcsSdkService extends IInterface {
  /** Local-side IPC implementation stub class. */
  abstract class Stub extends Binder implements IMcsSdkService {
    /**
     * The Proxy writes this as the interface token and onTransact checks it with enforceInterface,
     * so both processes must use the same string.
     */
    private static final String DESCRIPTOR = "com.mcs.aidl.IMcsSdkService";

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.mcs.aidl.IMcsSdkService interface, generating a proxy if
     * needed.
     */
    public static IMcsSdkService asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // A non-null local interface means the binder lives in this process, so calls skip
      // marshalling.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IMcsSdkService))) {
        return ((IMcsSdkService) iin);
      }
      return new Proxy(obj);
    }

    public static IMcsSdkService getDefaultImpl() {
      return Proxy.defaultImpl;
    }

    static final int TRANSACTION_sendBundle = (IBinder.FIRST_CALL_TRANSACTION + 0);

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_sendBundle: {
          data.enforceInterface(DESCRIPTOR);
          Bundle _arg0;
          // The Proxy writes 1 before a Bundle and 0 for null; this read must mirror that order.
          if ((0 != data.readInt())) {
            _arg0 = Bundle.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          this.sendBundle(_arg0);
          reply.writeNoException();
          return true;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }

    public static class Proxy implements IMcsSdkService {
      public IBinder remote;

      public Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void sendBundle(Bundle bundle) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((bundle != null)) {
            _data.writeInt(1);
            bundle.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // transact returns false when the remote side did not handle the code; then an installed
          // defaultImpl takes the call instead.
          boolean _status = remote.transact(Stub.TRANSACTION_sendBundle, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().sendBundle(bundle);
            return;
          }
          // Rethrows on this side any exception the remote side wrote into the reply.
          _reply.readException();
        } finally {
          // Both parcels come from a pool and are returned in finally, also on the fallback return
          // or an exception.
          _reply.recycle();
          _data.recycle();
        }
      }

      public static IMcsSdkService defaultImpl;
    }
  }

  void sendBundle(Bundle bundle) throws RemoteException;
}
