/*
 * Reports whether the device has a usable network. Both checks read the active network from the
 * system connectivity service and give false when there is none.
 */
package org.zj.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Facts about the device.
 */
public class ZDevice {

    /**
     * The state of the device's active network, from its ConnectivityManager.
     */
    public static class Network {

        public static boolean isAvailable(Context context) {
            NetworkInfo info = getActiveNetworkInfo(context);
            return info != null && info.isAvailable();
        }

        public static boolean isConnected(Context context) {
            NetworkInfo info = getActiveNetworkInfo(context);
            return info != null && info.isConnected();
        }

        private static NetworkInfo getActiveNetworkInfo(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service and a missing active network both give null, which the two checks
            // turn into false.
            return manager == null ? null : manager.getActiveNetworkInfo();
        }
    }
}
