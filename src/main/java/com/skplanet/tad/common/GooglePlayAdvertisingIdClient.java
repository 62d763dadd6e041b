/*
 * Fetches the device advertising ID and its limit-ad-tracking flag by binding to a remote service
 * and calling it through raw Binder transactions. getAdvertisingIdInfo first checks that it is off
 * the main thread and that the com.android.vending package is installed. It then binds with a
 * BlockingServiceConnection, blocks until that connection hands over the IBinder, wraps the binder
 * in AdvertisingIdServiceProxy for the two calls, and unbinds in a finally block once bound. Any
 * failure, checked or not, reaches the caller unwrapped through sneakyThrow, so the method
 * declares no exceptions yet can throw IOException, RemoteException or InterruptedException.
 */
package com.skplanet.tad.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class GooglePlayAdvertisingIdClient {

    /**
     * Immutable result pair; the package-private constructor means only code in this package
     * builds it.
     */
    public static final class AdvertisingIdInfo {
        private final String advertisingId;
        private final boolean limitAdTracking;

        AdvertisingIdInfo(String advertisingId, boolean limitAdTracking) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = limitAdTracking;
        }

        public final String getAdvertisingId() {
            return this.advertisingId;
        }

        public final boolean isLimitAdTrackingEnabled() {
            return this.limitAdTracking;
        }
    }

    static final class AdvertisingIdServiceProxy implements IInterface {
        private IBinder binder;

        public AdvertisingIdServiceProxy(IBinder binder) {
            this.binder = binder;
        }

        @Override
        public final IBinder asBinder() {
            return this.binder;
        }

        /**
         * Marshals the call by hand: it writes the interface token the remote side checks, sends
         * transaction 1 synchronously (flags 0), and rethrows any exception the remote side wrote
         * into the reply before reading the string. Both parcels are recycled in finally, so they
         * go back to the pool even when transact or readException throws.
         */
        public final String getAdvertisingId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * Same pattern with transaction 2, sending the boolean as the int 1 or 0; any nonzero int
         * in the reply reads as true.
         */
        public final boolean isLimitAdTrackingEnabled(boolean flag) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(flag ? 1 : 0);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                return 0 != reply.readInt();
            }
            finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * Passes the IBinder from the binder callback to the thread blocked in waitForBinder through a
     * queue holding at most one element.
     */
    static final class BlockingServiceConnection implements ServiceConnection {
        boolean connected;
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private BlockingServiceConnection() {
            connected = false;
            binderQueue = new LinkedBlockingQueue<IBinder>(1);
        }

        /**
         * Single use: a second call throws IllegalStateException. take blocks until
         * onServiceConnected puts the binder, or throws InterruptedException if the waiting thread
         * is interrupted.
         */
        public final IBinder waitForBinder() throws InterruptedException {
            if (connected) {
                throw new IllegalStateException();
            }
            connected = true;
            return binderQueue.take();
        }

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException localInterruptedException) {
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) { }
    }

    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        try {
            com.skplanet.tad.common.Logger.debug("GooglePlayAdvertisingIdClient getAdvertisingIdInfo()");

            // Service connection callbacks arrive on the main thread, so blocking that thread in
            // waitForBinder would stop the binder from ever being delivered; hence this check.
            if(Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Cannot be called from the main thread");
            } else {

                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent,
                    // which ends the call before any bind is attempted.
                    PackageManager pm = context.getPackageManager();
                    pm.getPackageInfo("com.android.vending", 0);
                } catch (Exception exception) {
                    throw exception;
                }

                GooglePlayAdvertisingIdClient.BlockingServiceConnection connection = new GooglePlayAdvertisingIdClient.BlockingServiceConnection();
                Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                intent.setPackage("com.google.android.gms");

                // A false return means nothing was bound, so no unbind is needed.
                if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    throw new IOException("Google Play connection failed");
                } else {
                    try {
                        // Both remote calls go over the same bound connection; the limit-tracking
                        // call always sends true.
                        GooglePlayAdvertisingIdClient.AdvertisingIdServiceProxy proxy = new GooglePlayAdvertisingIdClient.AdvertisingIdServiceProxy(connection.waitForBinder());
                        return new GooglePlayAdvertisingIdClient.AdvertisingIdInfo(proxy.getAdvertisingId(), proxy.isLimitAdTrackingEnabled(true));
                    } catch (Exception exception) {
                        throw exception;
                    } finally {
                        // Runs after success or failure, so the binding made above is released
                        // whenever bindService returned true.
                        context.unbindService(connection);
                    }
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unchanged; the RuntimeException return type lets callers
        // write throw sneakyThrow(...) so the compiler sees the path end.
        throw (T) thrown;
    }
}
