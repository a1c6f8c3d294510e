/*
 * Reports whether the device has a network it can use. It returns true only when an active network
 * exists, is available and is connected.
 */
package buba.electric.mobileelectrician.general;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Checks the network connection.
 */

public class NetworkUtils {

    public static boolean isOnline(Context context)  {
        final ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isAvailable() && manager.getActiveNetworkInfo().isConnected(); 
    }
}
