package com.jalvedex.cache;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the market's in-app billing service: one call taking and returning a
 * Bundle. Stub is what the service implements; asInterface gives the caller's side.
 */
public interface MarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends Binder implements MarketBillingService {
		/**
		 * Must match the descriptor the billing service declares. enforceInterface and
		 * queryLocalInterface both compare against it.
		 */
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
		static final int TRANSACTION_SEND_BILLING_REQUEST = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			// Registers this object under the descriptor, so asInterface in the same process
			// returns it directly instead of a proxy.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the service runs in this process, else a proxy over the binder;
		 * null for a null binder.
		 */
		public static MarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof MarketBillingService) {
				return (MarketBillingService) local;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Proxy writes the request in the order read here: the interface token, an int that is
			// 1 when a Bundle follows and 0 otherwise, then the Bundle. The reply holds the
			// exception header, then the same flag and Bundle. Changing one side alone breaks the
			// other.
			if (code == TRANSACTION_SEND_BILLING_REQUEST) {
				data.enforceInterface(DESCRIPTOR);
				Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
				Bundle response = sendBillingRequest(request);
				reply.writeNoException();
				if (response != null) {
					reply.writeInt(1);
					response.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			// Other codes, such as the interface query, are left to Binder.
			return super.onTransact(code, data, reply, flags);
		}

		private static final class Proxy implements MarketBillingService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public Bundle sendBillingRequest(Bundle request) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (request != null) {
						data.writeInt(1);
						request.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					remote.transact(TRANSACTION_SEND_BILLING_REQUEST, data, reply, 0);
					// Rethrows an exception that the service wrote into the reply, before any
					// result is read.
					reply.readException();
					return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
				} finally {
					// Recycled in finally, so a failed transact still returns both pooled parcels.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
