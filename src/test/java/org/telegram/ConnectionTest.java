package org.telegram;

import static org.telegram.Backend.array;
import static org.telegram.Backend.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.socket.client.Socket;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ApiHost;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.RestBridge;
import org.telegram.tgnet.SocketBridge;
import org.telegram.tgnet.TLRPC;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private final ArrayList<Socket> others = new ArrayList<>();

    @After
    public void tearDown() {
        SocketBridge.getInstance(0).disconnect();
        others.forEach(Socket::close);
        Backend.await(() -> state() == 1);
    }

    private static Object socketOf(SocketBridge bridge) throws Exception {
        java.lang.reflect.Field field = SocketBridge.class.getDeclaredField("socket");
        field.setAccessible(true);
        return field.get(bridge);
    }

    private static int state() {
        return ConnectionsManager.getInstance(0).getConnectionState();
    }

    @Test
    public void signedOutConnectMakesNoSocket() throws Exception {
        Backend.setHosts(Backend.host());
        SocketBridge.getInstance(0).connect();
        assertNull(socketOf(SocketBridge.getInstance(0)));
    }

    @Test
    public void connectSyncsBothFoldersAndRejoinsRoomsAfterDisconnect() throws Exception {
        JSONObject alice = Backend.signIn(0, "Alice");
        JSONObject bob = Backend.signIn(1, "Bob");
        String aliceId = alice.getJSONObject("user").getString("_id");
        RestBridge bobRest = RestBridge.getInstance(1);
        JSONObject chat = (JSONObject) bobRest.request("POST", "/conversations", json("participants", array(aliceId)));
        JSONObject group = (JSONObject) bobRest.request("POST", "/conversations", json("type", "group", "name", "Old", "participants", array(aliceId)));
        RestBridge.getInstance(0).request("POST", "/conversations/" + group.getString("_id") + "/archive", json());
        // Joined while offline: only the connect itself joins it (the dialog sync finds it known).
        SocketBridge.getInstance(0).joinConversation(chat.getString("_id"));

        SocketBridge.getInstance(0).connect();
        MessagesController mc = MessagesController.getInstance(0);
        long bobId = RestBridge.idFromMongoId(bob.getJSONObject("user").getString("_id"));
        long groupDialog = -RestBridge.idFromMongoId(group.getString("_id"));
        Backend.await(() -> state() == 3 && mc.dialogsByFolder.containsKey(1)
                && mc.dialogsByFolder.get(1).stream().anyMatch(d -> d.id == groupDialog));
        assertTrue(mc.dialogs_dict.containsKey(bobId));
        assertTrue(mc.dialogsByFolder.get(0).stream().anyMatch(d -> d instanceof TLRPC.TL_dialogFolder));
        assertEquals("Bob", mc.getUser(bobId).first_name);

        Socket other = Backend.otherClient(bob, chat.getString("_id"));
        others.add(other);
        JSONObject typing = json("conversationId", chat.getString("_id"));
        other.emit("typing", typing);
        Backend.await(() -> mc.printingUsers.getOrDefault(bobId, java.util.Set.of()).contains(bobId));

        SocketBridge.getInstance(0).disconnect();
        assertNull(socketOf(SocketBridge.getInstance(0)));
        Backend.await(() -> state() == 1);
        mc.printingUsers.clear();
        SocketBridge.getInstance(0).connect();
        Backend.await(() -> state() == 3);
        Thread.sleep(300);
        other.emit("typing", typing);
        Backend.await(() -> mc.printingUsers.getOrDefault(bobId, java.util.Set.of()).contains(bobId));
    }

    @Test
    public void twoUnreachableErrorsSwitchToTheNextHost() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Backend.signIn(0, "Carol");
        Backend.setHosts("localhost:" + closedPort + "," + Backend.host());
        SocketBridge.getInstance(0).connect();
        Backend.await(() -> state() == 3);
        assertEquals(Backend.host(), ApiHost.host());
    }

    @Test
    public void otherErrorsNeverSwitch() throws Exception {
        Backend.signIn(0, "Dave");
        org.telegram.messenger.ApplicationLoader.applicationContext.getSharedPreferences("userconfig0", 0).edit().putString("token", "wrong").commit();
        Backend.setHosts(Backend.host() + ",localhost:1");
        SocketBridge.getInstance(0).connect();
        Thread.sleep(4000);
        assertEquals(Backend.host(), ApiHost.host());
        assertEquals(1, state());
    }

    @Test
    public void emitReachesTheOtherMembersOfTheRoom() throws Exception {
        JSONObject alice = Backend.signIn(0, "Erin");
        JSONObject bob = Backend.signIn(1, "Frank");
        JSONObject chat = (JSONObject) RestBridge.getInstance(0).request("POST", "/conversations",
                json("participants", array(bob.getJSONObject("user").getString("_id"))));
        Socket other = Backend.otherClient(bob, chat.getString("_id"));
        others.add(other);
        CopyOnWriteArrayList<Object> received = new CopyOnWriteArrayList<>();
        other.on("stop_typing", args -> received.add(args[0]));
        SocketBridge.getInstance(0).connect();
        Backend.await(() -> state() == 3);
        SocketBridge.getInstance(0).emit("stop_typing", json("conversationId", chat.getString("_id")));
        Backend.await(() -> !received.isEmpty());
        assertEquals(alice.getJSONObject("user").getString("_id"), ((JSONObject) received.get(0)).getString("userId"));
    }
}
