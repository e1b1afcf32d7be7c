/*
 * isConnected checks the active network on demand, and one process-wide Monitor holds the
 * connectivity receiver, its listeners, a registered flag and a context. Monitor has no register
 * method, so whoever registers receiver must also set registered and context, and reset them on
 * release; the test expects registered false and no receivers after destroy. Each broadcast makes
 * the receiver recheck connectivity and tell every listener.
 */
package com.sunmi.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and no active network both count as offline; the tests force offline with
        // setActiveNetworkInfo(null).
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean connected);
    }

    /**
     * Holds the one connectivity receiver; it tells every listener the new state.
     */
    public static final class Monitor {

        /**
         * Created eagerly and shared for the whole process, so listeners and flags persist across
         * init and destroy unless changed explicitly.
         */
        private static final Monitor INSTANCE = new Monitor();

        public boolean registered;
        public Context context;
        /**
         * CopyOnWriteArrayList lets listeners be added or removed while onReceive iterates; the
         * loop walks a snapshot and never throws ConcurrentModificationException.
         */
        public final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
        public final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // State is recomputed from the system, not read from the intent, so all listeners
                // get the same value for one broadcast.
                boolean connected = isConnected(context);
                for (NetworkStateListener listener : listeners) {
                    listener.onNetworkStateChanged(connected);
                }
            }
        };

        public static Monitor getInstance() {
            return INSTANCE;
        }
    }
}
