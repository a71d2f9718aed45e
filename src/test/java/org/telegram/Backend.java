package org.telegram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.content.Context;
import android.os.Looper;
import io.socket.client.*;
import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;
import org.json.*;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.tgnet.RestBridge;

// The test host's part: the backend stand-in, sign-in as the sign-in service would do it, and a
// second client that plays the other person.
public final class Backend {

    private static String host;

    // Starts the stand-in once per test JVM on a free port.
    public static synchronized String host() throws Exception {
        if (host == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js")
                    .redirectErrorStream(true).redirectOutput(new File("target/backend.log"));
            builder.environment().put("CERT", "target/localhost.p12");
            builder.environment().put("PORT", String.valueOf(port));
            Process process = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; ; i++) {
                try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (i > 100) throw e;
                    Thread.sleep(100);
                }
            }
            host = "localhost:" + port;
        }
        return host;
    }

    public static void setHosts(String hosts) {
        ApplicationLoader.applicationContext.getSharedPreferences("api_host", Context.MODE_PRIVATE).edit().putString("hosts", hosts).commit();
    }

    // Makes a user on the stand-in and stores the session for the account; returns {user, token}.
    public static JSONObject signIn(int account, String name, String hosts) throws Exception {
        setHosts(hosts);
        JSONObject session = (JSONObject) RestBridge.getInstance(account).request("POST", "/auth", json("firstName", name, "phone", "+1555" + name.length()));
        ApplicationLoader.applicationContext.getSharedPreferences("userconfig" + account, Context.MODE_PRIVATE).edit()
                .putString("selfId", session.getJSONObject("user").getString("_id"))
                .putString("token", session.getString("token")).commit();
        return session;
    }

    public static JSONObject signIn(int account, String name) throws Exception {
        return signIn(account, name, host());
    }

    // A raw Socket.IO client for another person, connected and in the given rooms.
    public static Socket otherClient(JSONObject session, String... rooms) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "userId=" + session.getJSONObject("user").getString("_id");
        options.auth = Collections.singletonMap("token", session.getString("token"));
        Socket socket = IO.socket("https://" + host(), options);
        socket.on(Socket.EVENT_CONNECT, args -> {
            for (String room : rooms) {
                socket.emit("join_conversation", room);
            }
        });
        socket.connect();
        await(socket::connected);
        Thread.sleep(200);
        return socket;
    }

    public static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    public static JSONArray array(Object... values) {
        return new JSONArray(java.util.Arrays.asList(values));
    }

    // Runs the main looper until the condition holds.
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
