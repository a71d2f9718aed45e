/*
 * Robolectric tests of SocketBridge's connection lifecycle for account 0: keeping a single socket,
 * the sync and room joins after connecting, and switching hosts only after unreachable errors.
 * Each test ends by disconnecting and waiting until the connection state reads 1.
 */
package org.telegram;

import static org.junit.Assert.*;
import static org.telegram.TwoUsersTest.*;
import static org.telegram.tgnet.RestBridge.*;

import io.socket.client.Socket;
import java.net.ServerSocket;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.*;
import org.telegram.tgnet.*;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * The list is copy-on-write because socket callbacks add to it off the test thread.
     */
    private final List<Object> received = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Socket other;

    @After
    public void tearDown() throws Exception {
        SocketBridge.getInstance(0).disconnect();
        // Only some tests create the second client.
        Optional.ofNullable(other).ifPresent(Socket::close);
        await(() -> state() == 1);
    }

    private static int state() {
        return ConnectionsManager.getInstance(0).getConnectionState();
    }

    @Test
    public void connectKeepsAtMostOneSocket() throws Exception {
        SocketBridge.getInstance(0).connect();
        // Reflection reads the private socket field so the test can see which socket instance is
        // live.
        java.lang.reflect.Field socket = SocketBridge.class.getDeclaredField("socket");
        socket.setAccessible(true);
        // Connecting before anyone has signed in creates no socket.
        assertNull(socket.get(SocketBridge.getInstance(0)));
        signIn(0, "Erin");
        setHosts("localhost:1");
        SocketBridge.getInstance(0).connect();
        Socket old = (Socket) socket.get(SocketBridge.getInstance(0));
        await(old::isActive);
        // A second connect must leave the first socket inactive, so there is at most one.
        SocketBridge.getInstance(0).connect();
        await(() -> !old.isActive());
    }

    @Test
    public void connectSyncsBothFoldersRejoinsRoomsAndEmits() throws Exception {
        String aliceId = signIn(0, "Alice").getJSONObject("user").getString("_id");
        JSONObject bob = signIn(1, "Bob");
        String chat = ((JSONObject) getInstance(1).request("POST", "/conversations", json("participants", array(aliceId)))).getString("_id");
        String group = ((JSONObject) getInstance(1).request("POST", "/conversations", json("type", "group", "participants", array(aliceId)))).getString("_id");
        // Archiving the group is expected to put it in folder 1, which the wait below checks.
        getInstance(0).request("POST", "/conversations/" + group + "/archive", json());
        // Joined while offline: only the connect itself joins it (the dialog sync finds it known).
        SocketBridge.getInstance(0).joinConversation(chat);
        SocketBridge.getInstance(0).connect();
        MessagesController mc = MessagesController.getInstance(0);
        long bobId = idFromMongoId(bob.getJSONObject("user").getString("_id"));
        // The wait covers state 3, folder 1 and the group dialog together, because the sync fills
        // them asynchronously.
        await(() -> state() == 3 && mc.dialogsByFolder.containsKey(1) && mc.dialogs_dict.containsKey(-idFromMongoId(group)));
        assertTrue(mc.dialogs_dict.containsKey(bobId));
        // Folder 0 must contain a TL_dialogFolder entry alongside the plain dialogs.
        assertTrue(mc.dialogsByFolder.get(0).stream().anyMatch(d -> d instanceof TLRPC.TL_dialogFolder));
        other = otherClient(bob, chat);
        other.emit("typing", json("conversationId", chat));
        // Typing from Bob in the private chat is keyed by Bob's user id.
        await(() -> mc.printingUsers.getOrDefault(bobId, Set.of()).contains(bobId));
        other.on("stop_typing", args -> received.add(args[0]));
        // An event emitted by account 0 must reach the other client with Alice's id as userId.
        SocketBridge.getInstance(0).emit("stop_typing", json("conversationId", chat));
        await(() -> !received.isEmpty());
        assertEquals(aliceId, ((JSONObject) received.get(0)).getString("userId"));
    }

    @Test
    public void twoUnreachableErrorsSwitchToTheNextHost() throws Exception {
        signIn(0, "Carol");
        // The port is bound and then released when the try block ends, so connections to it are
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            setHosts("localhost:" + closed.getLocalPort() + "," + host());
        }
        SocketBridge.getInstance(0).connect();
        await(() -> state() == 3);
        // After the unreachable errors, the client has moved to the second host and keeps it.
        assertEquals(host(), ApiHost.host());
    }

    @Test
    public void otherErrorsNeverSwitch() throws Exception {
        signIn(0, "Dave");
        // A wrong token causes an error that is not about reachability, so the first host must be
        // kept.
        ApplicationLoader.applicationContext.getSharedPreferences("userconfig0", 0).edit().putString("token", "wrong").commit();
        setHosts(host() + ",localhost:1");
        SocketBridge.getInstance(0).connect();
        // This is a fixed wait, because there is no event to await when nothing should change.
        Thread.sleep(4000);
        assertEquals(host(), ApiHost.host());
    }
}
