/*
 * Picks the API host for every REST call. host() reads the list and the remembered index each
 * time, and noteUnreachable moves that index to the next host, wrapping around, so later calls go
 * there.
 */
package org.telegram.tgnet;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.telegram.messenger.ApplicationLoader;

// The setting "hosts" (comma separated), else the built-in domain and its fallback; the one in
// use is remembered as "host_index".
public class ApiHost {

    private static final String DEFAULT_HOSTS = "messenger.example,api.messenger.example";

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("api_host", Context.MODE_PRIVATE);
    }

    private static String[] hosts() {
        return prefs().getString("hosts", DEFAULT_HOSTS).split(",");
    }

    public static String host() {
        String[] hosts = hosts();
        // The modulo keeps a stored index valid after the list gets shorter: two hosts and index 3
        // give host 1. Entries are trimmed, so spaces after commas are allowed.
        return hosts[prefs().getInt("host_index", 0) % hosts.length].trim();
    }

    // Only a host that can't be reached at all counts; TLS and HTTP errors mean it answered.
    public static boolean isUnreachable(Throwable t) {
        return t instanceof UnknownHostException || t instanceof ConnectException
                || t instanceof NoRouteToHostException || t instanceof SocketTimeoutException;
    }

    public static synchronized void noteUnreachable(Throwable t) {
        // Synchronized, so concurrent failures each advance the index by one. With two hosts, 0
        // becomes 1 and then wraps back to 0.
        prefs().edit().putInt("host_index", (prefs().getInt("host_index", 0) + 1) % hosts().length).apply();
    }
}
