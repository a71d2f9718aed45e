package org.telegram;

import static org.telegram.Backend.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import io.socket.client.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.*;
import org.telegram.messenger.*;
import org.telegram.tgnet.*;

// Alice is the app (account 0, connected); Bob, the other person, shares a private chat, a group
// and a channel with her and plays his part through his own socket.
public abstract class TwoUsersTest implements NotificationCenter.NotificationCenterDelegate {

    protected JSONObject alice, bob;
    protected String aliceId, bobMongoId, chat, group, channel;
    protected long bobId;
    protected Socket other;
    protected MessagesController mc;
    protected final CopyOnWriteArrayList<TLRPC.Update> applied = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws Exception {
        alice = Backend.signIn(0, "Alice");
        bob = Backend.signIn(1, "Bob");
        aliceId = alice.getJSONObject("user").getString("_id");
        bobMongoId = bob.getJSONObject("user").getString("_id");
        bobId = RestBridge.idFromMongoId(bobMongoId);
        chat = create("private");
        group = create("group");
        channel = create("channel");
        mc = MessagesController.getInstance(0);
        NotificationCenter.getInstance(0).addObserver(this, NotificationCenter.updatesApplied);
        SocketBridge.getInstance(0).connect();
        Backend.await(() -> mc.dialogs_dict.containsKey(-RestBridge.idFromMongoId(channel)) && mc.dialogs_dict.containsKey(bobId));
        other = Backend.otherClient(bob, chat, group, channel);
    }

    @After
    public void disconnect() throws Exception {
        NotificationCenter.getInstance(0).removeObserver(this, NotificationCenter.updatesApplied);
        SocketBridge.getInstance(0).disconnect();
        other.close();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void didReceivedNotification(int id, int account, Object... args) {
        applied.addAll((java.util.List<TLRPC.Update>) args[0]);
    }

    protected String create(String type) throws Exception {
        return ((JSONObject) RestBridge.getInstance(1).request("POST", "/conversations", json("type", type, "name", type, "participants", array(aliceId)))).getString("_id");
    }

    // Bob posts a message; it returns once Alice's app has it.
    protected JSONObject post(String conversation, JSONObject fields) throws Exception {
        JSONObject message = (JSONObject) RestBridge.getInstance(1).request("POST", "/messages", fields.put("conversationId", conversation));
        Backend.await(() -> message(conversation, message.optString("_id")) != null);
        return message;
    }

    protected TLRPC.Message message(String conversation, String mongoId) {
        TLRPC.Peer peer = RestBridge.getInstance(0).resolvePeerForConversationId(conversation);
        for (TLRPC.Message m : peer == null ? new java.util.ArrayList<TLRPC.Message>() : mc.dialogMessages.getOrDefault(MessagesController.dialogId(peer), new java.util.ArrayList<>())) {
            if (m.id == RestBridge.idFromMongoIdInt32(mongoId)) {
                return m;
            }
        }
        return null;
    }

    // Bob's event, then a marker that Alice's app applies after it: what came before is settled.
    protected void emitAndSettle(String event, Object payload) throws Exception {
        int before = applied.size();
        other.emit(event, payload);
        other.emit("typing", json("conversationId", chat));
        Backend.await(() -> applied.size() > before && applied.get(applied.size() - 1) instanceof org.telegram.tgnet.tl.TL_update.TL_updateUserTyping);
    }

    // The first column of the stored row with this id.
    protected static String stored(String query, long id) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ApplicationLoader.applicationContext.getDatabasePath("cache0.db").getPath(), null, 0);
             Cursor cursor = db.rawQuery(query + " WHERE uid = ?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    protected long count(Class<?> type) {
        return applied.stream().filter(type::isInstance).count();
    }
}
