package org.telegram;

import static org.junit.Assert.*;
import static org.telegram.Backend.*;

import io.socket.client.Socket;
import java.net.ServerSocket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.*;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private Socket other;

    @After
    public void tearDown() throws Exception {
        SocketBridge.getInstance(0).disconnect();
        if (other != null) {
            other.close();
        }
        Backend.await(() -> state() == 1);
    }

    private static Object socket() throws Exception {
        java.lang.reflect.Field field = SocketBridge.class.getDeclaredField("socket");
        field.setAccessible(true);
        return field.get(SocketBridge.getInstance(0));
    }

    private static int state() {
        return ConnectionsManager.getInstance(0).getConnectionState();
    }

    @Test
    public void signedOutConnectMakesNoSocket() throws Exception {
        Backend.setHosts(Backend.host());
        SocketBridge.getInstance(0).connect();
        assertNull(socket());
    }

    @Test
    public void connectSyncsBothFoldersRejoinsRoomsAndEmits() throws Exception {
        String aliceId = Backend.signIn(0, "Alice").getJSONObject("user").getString("_id");
        JSONObject bob = Backend.signIn(1, "Bob");
        String chat = ((JSONObject) RestBridge.getInstance(1).request("POST", "/conversations", json("participants", array(aliceId)))).getString("_id");
        String group = ((JSONObject) RestBridge.getInstance(1).request("POST", "/conversations", json("type", "group", "participants", array(aliceId)))).getString("_id");
        RestBridge.getInstance(0).request("POST", "/conversations/" + group + "/archive", json());
        // Joined while offline: only the connect itself joins it (the dialog sync finds it known).
        SocketBridge.getInstance(0).joinConversation(chat);
        SocketBridge.getInstance(0).connect();
        MessagesController mc = MessagesController.getInstance(0);
        long bobId = RestBridge.idFromMongoId(bob.getJSONObject("user").getString("_id"));
        Backend.await(() -> state() == 3 && mc.dialogsByFolder.containsKey(1)
                && mc.dialogsByFolder.get(1).stream().anyMatch(d -> d.id == -RestBridge.idFromMongoId(group)));
        assertTrue(mc.dialogs_dict.containsKey(bobId));
        assertTrue(mc.dialogsByFolder.get(0).stream().anyMatch(d -> d instanceof TLRPC.TL_dialogFolder));

        other = Backend.otherClient(bob, chat);
        for (int i = 0; i < 2; i++) {
            mc.printingUsers.clear();
            other.emit("typing", json("conversationId", chat));
            Backend.await(() -> mc.printingUsers.getOrDefault(bobId, Set.of()).contains(bobId));
            SocketBridge.getInstance(0).disconnect();
            assertNull(socket());
            Backend.await(() -> state() == 1);
            SocketBridge.getInstance(0).connect();
            Backend.await(() -> state() == 3);
            Thread.sleep(300);
        }
        CopyOnWriteArrayList<Object> received = new CopyOnWriteArrayList<>();
        other.on("stop_typing", args -> received.add(args[0]));
        SocketBridge.getInstance(0).emit("stop_typing", json("conversationId", chat));
        Backend.await(() -> !received.isEmpty());
        assertEquals(aliceId, ((JSONObject) received.get(0)).getString("userId"));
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
}
