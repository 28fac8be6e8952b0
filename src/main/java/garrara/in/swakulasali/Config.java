/*
 * Supplies the server address that every request uses, read from a system property with a fixed
 * default, and an instance check of whether the device has a connected active network.
 */
package garrara.in.swakulasali;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Config {
    // the server every request goes to; a run or a test points it elsewhere with -Dswakulasali.server=http://host:port
    public static String server() {
        return System.getProperty("swakulasali.server", "https://census-app.example");
    }

    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline rather than throwing.
        return netInfo != null && netInfo.isConnected();
    }
}
