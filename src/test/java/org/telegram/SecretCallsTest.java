/*
 * Robolectric tests of secret chats and calls delivered over the socket. They cover stored chat
 * states, acknowledged messages that a reconnect sync must skip, and phone and group call state,
 * signaling, participants and messages.
 */
package org.telegram;

import static org.junit.Assert.*;
import static org.telegram.tgnet.RestBridge.*;

import java.util.Set;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.*;
import org.telegram.tgnet.tl.TL_update;

@RunWith(RobolectricTestRunner.class)
public class SecretCallsTest extends TwoUsersTest {

    /**
     * One fixed id is used for every call event and is mapped to a long with idFromMongoId.
     */
    private static final String CALL = "0000000000000000000ca11a";
    /**
     * The id comes from the clock, masked to 24 bits, so each run uses a fresh secret chat id.
     */
    private int chatId = (int) (System.nanoTime() & 0xffffff);

    private JSONObject secretChat(String state) throws Exception {
        // Bob is the initiator and Alice the participant.
        return json("chatId", chatId, "state", state, "initiatorId", bobMongoId, "participantId", aliceId);
    }

    private JSONObject secretMessage(String bytes) throws Exception {
        // Every message uses randomId 9 and carries its payload as base64 bytes.
        return json("chatId", chatId, "message", json("randomId", 9, "bytes", bytes));
    }

    @Test
    public void secretChatsAndMessagesAreStoredAcknowledgedAndSyncedOnConnect() throws Exception {
        emitAndSettle("secret_chat", secretChat("requested"));
        assertTrue(mc.encryptedChats.get(chatId) instanceof TLRPC.TL_encryptedChatRequested);
        emitAndSettle("secret_typing", json("chatId", chatId));
        // Secret typing is keyed by the chat id shifted into the upper 32 bits.
        assertTrue(mc.printingUsers.get((long) chatId << 32).contains(bobId));
        emitAndSettle("secret_message", secretMessage("AQID"));
        // A message without a payload is dropped, so only one encrypted-message update is counted.
        emitAndSettle("secret_message", json("chatId", chatId));
        assertEquals(1, count(TL_update.TL_updateNewEncryptedMessage.class));
        assertArrayEquals(new byte[]{1, 2, 3}, mc.encryptedMessages.get(chatId).get(0).bytes);
        // The next events are sent while account 0 is offline, so only the reconnect sync can
        // deliver them.
        SocketBridge.getInstance(0).disconnect();
        await(() -> ConnectionsManager.getInstance(0).getConnectionState() == 1);
        other.emit("secret_chat", secretChat("discarded"));
        other.emit("secret_message", secretMessage("BA=="));
        other.emit("secret_message", secretMessage("BQ=="));
        // A short pause lets the server take the offline events before the reconnect.
        Thread.sleep(300);
        SocketBridge.getInstance(0).connect();
        // The acknowledged first message is left out of the sync.
        await(() -> mc.encryptedMessages.get(chatId).size() == 3);
        // The sync also brings the discarded state.
        assertTrue(mc.encryptedChats.get(chatId) instanceof TLRPC.TL_encryptedChatDiscarded);
        // Synced messages are acknowledged, so a later sync returns no new encrypted messages.
        await(() -> getInstance(0).secretSyncUpdates().updates.stream().noneMatch(u -> u instanceof TL_update.TL_updateNewEncryptedMessage));
    }

    @Test
    public void callsAreKeptWithStateSignalingParticipantsAndMessages() throws Exception {
        long id = idFromMongoId(CALL);
        // The event carries the users taking part; the requested state is stored as
        // TL_phoneCallRequested.
        emitAndSettle("phone_call", json("callId", CALL, "state", "requested", "users", array(bob.getJSONObject("user"))));
        assertTrue(mc.phoneCalls.get(id) instanceof TLRPC.TL_phoneCallRequested);
        emitAndSettle("phone_call_signaling", json("callId", CALL, "data", "BwgJ"));
        // Signaling data is base64-decoded and queued per call.
        assertArrayEquals(new byte[]{7, 8, 9}, mc.callSignaling.get(id).get(0));
        // A later state replaces the stored call object.
        emitAndSettle("phone_call", json("callId", CALL, "state", "discarded"));
        assertTrue(mc.phoneCalls.get(id) instanceof TLRPC.TL_phoneCallDiscarded);

        emitAndSettle("group_call", json("callId", CALL, "conversationId", group, "participantsCount", 1));
        assertEquals(1, mc.groupCalls.get(id).participants_count);
        // The joined and left arrays add user ids to and remove them from the call's participant
        // set.
        emitAndSettle("group_call_participants", json("callId", CALL, "joined", array(bobMongoId)));
        assertEquals(Set.of(bobId), mc.groupCallParticipants.get(id));
        emitAndSettle("group_call_participants", json("callId", CALL, "left", array(bobMongoId)));
        assertFalse(mc.groupCallParticipants.get(id).contains(bobId));
        emitAndSettle("group_call_message", json("callId", CALL, "message", "hello"));
        assertEquals("hello", mc.groupCallMessages.get(id).get(0).message);
    }
}
