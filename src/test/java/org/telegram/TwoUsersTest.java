/*
 * Shared fixture for tests that use two accounts. Static helpers start the Node server once, sign
 * an account in through RestBridge's POST /auth and save its selfId and token, and wait by pumping
 * the main looper. Before each test, Alice (account 0) and Bob (account 1) are signed in, and Bob
 * creates three conversations with Alice. Alice's SocketBridge then connects, the fixture waits
 * until her dialogs appear, and only after that does Bob's raw socket join those rooms. The
 * updatesApplied callback fills the applied list, which emitAndSettle and count read.
 */
package org.telegram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;
import static org.telegram.tgnet.RestBridge.*;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import io.socket.client.*;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.*;
import org.junit.*;
import org.telegram.messenger.*;
import org.telegram.tgnet.*;

// The test host: the backend stand-in, sign-in, and Bob's client. Alice is the app (account 0,
// connected); Bob shares a private chat, a group and a channel with her.
public abstract class TwoUsersTest implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Cached host:port of the running server; null until host() first runs, and guarded by that
     * method's class lock.
     */
    private static String host;

    // Starts the stand-in once per test JVM, on a free port.
    public static synchronized String host() throws Exception {
        if (host == null) {
            // Server stderr goes to target/backend.log, and the CERT and PORT variables pass the
            // certificate path and port 0 to the Node process.
            ProcessBuilder builder = new ProcessBuilder("node", "stubs/server/server.js").redirectError(new File("target/backend.log"));
            builder.environment().put("CERT", "target/localhost.p12");
            builder.environment().put("PORT", "0");
            Process process = builder.start();
            // The hook kills the node process when the JVM exits, so one server serves every test
            // class run in this JVM.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // It prints "backend stand-in on <port>" once it listens.
            String line = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream())).readLine();
            // readLine blocks until the first stdout line arrives; the text after its last space
            // is the port, e.g. a line ending "on 41237" gives localhost:41237.
            host = "localhost:" + line.substring(line.lastIndexOf(' ') + 1);
        }
        return host;
    }

    public static void setHosts(String hosts) {
        // commit() writes synchronously, so the hosts value is stored before signIn makes its
        // request.
        ApplicationLoader.applicationContext.getSharedPreferences("api_host", Context.MODE_PRIVATE).edit().putString("hosts", hosts).commit();
    }

    // Makes a user on the stand-in and stores the session for the account; returns {user, token}.
    public static JSONObject signIn(int account, String name, String hosts) throws Exception {
        setHosts(hosts);
        // The phone is +1555 plus the name's length: Alice gets +15555, Bob +15553 and Me +15552,
        // so names of equal length share a number.
        JSONObject session = (JSONObject) RestBridge.getInstance(account).request("POST", "/auth", json("firstName", name, "phone", "+1555" + name.length()));
        // The id and token go to the userconfig<account> preferences, e.g. userconfig1 for Bob.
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
        // forceNew gives Bob's client its own connection instead of a shared manager.
        options.forceNew = true;
        options.query = "userId=" + session.getJSONObject("user").getString("_id");
        options.auth = Collections.singletonMap("token", session.getString("token"));
        Socket socket = IO.socket("https://" + host(), options);
        // Rooms are joined in the connect handler, so they are joined again after any reconnect.
        socket.on(Socket.EVENT_CONNECT, args -> {
            for (String room : rooms) {
                socket.emit("join_conversation", room);
            }
        });
        socket.connect();
        await(socket::connected);
        // The join_conversation emits get no acknowledgement, so the 200 ms pause gives the server
        // time to handle them.
        Thread.sleep(200);
        return socket;
    }

    // What the system hands the launcher when a user shares a video or GIF with the app.
    public static Intent shareIntent(String path, long dialogId) {
        // Only a .gif suffix, in any case, gives image/gif; every other path is sent as video/mp4.
        return new Intent(Intent.ACTION_SEND).setType(path.toLowerCase().endsWith(".gif") ? "image/gif" : "video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path))).putExtra("dialog_id", dialogId);
    }

    public static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject object = new JSONObject();
        // Reads pairs, with the key at the even index and the value after it, e.g. json("a", 1)
        // gives {"a":1}; an odd-length argument list throws ArrayIndexOutOfBoundsException.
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
        // Example: a condition still false 15 s after the call fails the test; each round idles
        // the looper and then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
        // A last idle runs the tasks posted while the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected JSONObject bob;
    protected String aliceId, bobMongoId, chat, group, channel;
    protected long bobId;
    protected Socket other;
    protected MessagesController mc;
    /**
     * The notification callback appends to this list while await conditions read it, which is why
     * it is a copy-on-write list.
     */
    protected final CopyOnWriteArrayList<TLRPC.Update> applied = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws Exception {
        aliceId = signIn(0, "Alice").getJSONObject("user").getString("_id");
        bob = signIn(1, "Bob");
        bobMongoId = bob.getJSONObject("user").getString("_id");
        // bobId is the numeric form that the dialogs_dict check below and post's lookups compare
        // against.
        bobId = idFromMongoId(bobMongoId);
        chat = create("private");
        group = create("group");
        channel = create("channel");
        mc = MessagesController.getInstance(0);
        // The observer is added before connecting, so no updatesApplied notification from the
        // initial load is missed.
        NotificationCenter.getInstance(0).addObserver(this, NotificationCenter.updatesApplied);
        SocketBridge.getInstance(0).connect();
        // The channel is keyed by its negated id and Bob by his positive id; seeing both shows
        // that the initial load reached Alice.
        await(() -> mc.dialogs_dict.containsKey(-idFromMongoId(channel)) && mc.dialogs_dict.containsKey(bobId));
        other = otherClient(bob, chat, group, channel);
    }

    @After
    public void disconnect() throws Exception {
        SocketBridge.getInstance(0).disconnect();
        other.close();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void didReceivedNotification(int id, int account, Object... args) {
        // Only updatesApplied is registered, so args[0] is taken as the list of updates just
        // applied.
        applied.addAll((java.util.List<TLRPC.Update>) args[0]);
    }

    protected String create(String type) throws Exception {
        // Bob (account 1) creates the conversation with Alice as participant and returns its id;
        // the type also serves as the name.
        return ((JSONObject) RestBridge.getInstance(1).request("POST", "/conversations", json("type", type, "name", type, "participants", array(aliceId)))).getString("_id");
    }

    // Bob posts a message; it returns once Alice's app has it.
    protected JSONObject post(String conversation, JSONObject fields) throws Exception {
        // put adds conversationId to the caller's fields object and returns that same object, so
        // the argument is changed.
        JSONObject message = (JSONObject) RestBridge.getInstance(1).request("POST", "/messages", fields.put("conversationId", conversation));
        await(() -> message(conversation, message.optString("_id")) != null);
        return message;
    }

    protected TLRPC.Message message(String conversation, String mongoId) {
        TLRPC.Peer peer = RestBridge.getInstance(0).resolvePeerForConversationId(conversation);
        // Searches Alice's cached messages for the conversation's dialog and matches on the 32-bit
        // id derived from the server id; an unresolved peer or no match gives null.
        return peer == null ? null : mc.dialogMessages.getOrDefault(MessagesController.dialogId(peer), new java.util.ArrayList<>()).stream()
                .filter(m -> m.id == idFromMongoIdInt32(mongoId)).findFirst().orElse(null);
    }

    // Bob's event, then a marker that Alice's app applies after it: what came before is settled.
    protected void emitAndSettle(String event, Object payload) throws Exception {
        // Once the last applied update is the typing marker, Bob's earlier event has been applied
        // as well, because updates are applied in order.
        int before = applied.size();
        other.emit(event, payload);
        other.emit("typing", json("conversationId", chat));
        await(() -> applied.size() > before && applied.get(applied.size() - 1) instanceof org.telegram.tgnet.tl.TL_update.TL_updateUserTyping);
    }

    // The first column of the stored row with this id.
    protected static String stored(String query, long id) {
        // The query must be a SELECT without a WHERE clause, since " WHERE uid = ?" is appended;
        // stringForQuery throws SQLiteDoneException when no row matches.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ApplicationLoader.applicationContext.getDatabasePath("cache0.db").getPath(), null, 0)) {
            return DatabaseUtils.stringForQuery(db, query + " WHERE uid = ?", new String[]{String.valueOf(id)});
        }
    }

    protected long count(Class<?> type) {
        // Counts applied updates that are instances of the type, subclasses included.
        return applied.stream().filter(type::isInstance).count();
    }
}
