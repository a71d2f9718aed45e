package org.telegram.tgnet;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.telegram.messenger.ApplicationLoader;

/**
 * The backend's host list: the setting "hosts" (comma separated) of the app's preferences, else
 * the built-in domain and its fallback. The host in use is remembered there as "host_index".
 */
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
        return hosts[prefs().getInt("host_index", 0) % hosts.length].trim();
    }

    // Only a host that can't be reached at all counts; TLS and HTTP errors mean it answered.
    public static boolean isUnreachable(Throwable t) {
        return t instanceof UnknownHostException || t instanceof ConnectException
                || t instanceof NoRouteToHostException || t instanceof SocketTimeoutException;
    }

    public static synchronized void noteUnreachable(Throwable t) {
        if (isUnreachable(t)) {
            prefs().edit().putInt("host_index", (prefs().getInt("host_index", 0) + 1) % hosts().length).apply();
        }
    }
}
