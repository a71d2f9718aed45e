/*
 * Robolectric tests of how incoming message events change the first account's MessagesController,
 * database and list of applied updates. Each test posts or emits as Bob and then checks the cached
 * state, using the chat, group and channel conversations from TwoUsersTest.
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
public class MessagesTest extends TwoUsersTest {

    @Test
    public void newMessageLandsWithItsSenderCachedAndStored() throws Exception {
        // Bob is removed from the cache first, so the checks below show that the new message
        // brought its sender back into both the cache and the users table.
        mc.users.remove(bobId);
        JSONObject sent = post(chat, json("content", "hi"));
        // The private dialog's top message is the one just sent, and its unread count is 1.
        assertEquals(message(chat, sent.getString("_id")).id, mc.dialogs_dict.get(bobId).top_message);
        assertEquals(1, mc.dialogs_dict.get(bobId).unread_count);
        assertEquals("Bob", mc.getUser(bobId).first_name);
        assertEquals("Bob", stored("SELECT first_name FROM users", bobId));

        // A message in the group that mentions Alice is flagged as mentioned and media_unread.
        TLRPC.Message mention = message(group, post(group, json("mentions", array(aliceId))).getString("_id"));
        assertTrue(mention.mentioned && mention.media_unread);
        // A chat_wallpaper message sets the dialog's wallpaper slug.
        post(chat, json("type", "chat_wallpaper", "wallpaper", json("slug", "blue")));
        assertEquals("blue", mc.wallpapers.get(bobId).slug);
    }

    @Test
    public void messageInAnUnknownConversationRegistersAndJoinsIt() throws Exception {
        // The group is created after setup, so the client learns of it only through the message.
        String fresh = create("group");
        post(fresh, json("content", "new group"));
        long chatId = idFromMongoId(fresh);
        assertEquals("group", mc.getChat(chatId).title);
        // The typing check below shows that the conversation was joined as well as registered.
        other.emit("join_conversation", fresh);
        other.emit("typing", json("conversationId", fresh));
        await(() -> mc.printingUsers.getOrDefault(-chatId, Set.of()).contains(bobId));
    }

    @Test
    public void ownSendIsAppliedOnce() throws Exception {
        // Alice sends this herself through REST, so the socket echo must not add a second update.
        JSONObject sent = RestBridge.getInstance(0).sendMessage(json("conversationId", chat, "content", "mine"));
        // An unrelated event is settled after the send so that any late echo is handled before
        // counting.
        emitAndSettle("stop_typing", json("conversationId", group));
        int id = idFromMongoIdInt32(sent.getString("_id"));
        assertEquals(1, applied.stream().filter(u -> u instanceof TLRPC.TL_updateNewMessage && ((TLRPC.TL_updateNewMessage) u).message.id == id).count());
        assertTrue(message(chat, sent.getString("_id")).out);
    }

    @Test
    public void messagesReadMovesTheReadMarkButNotForOwnReads() throws Exception {
        // A read that carries Alice's own id produces no outbox-read update.
        emitAndSettle("messages_read", json("conversationId", chat, "userId", aliceId));
        assertEquals(0, count(TL_update.TL_updateReadHistoryOutbox.class));
        emitAndSettle("messages_read", json("conversationId", chat));
        // A read by the partner moves the outbox read mark to Integer.MAX_VALUE, covering every
        // sent message.
        assertEquals(Integer.MAX_VALUE, mc.dialogs_dict.get(bobId).read_outbox_max_id);
    }

    @Test
    public void userStatusGoesOnline60sAheadThenOffline() throws Exception {
        emitAndSettle("user_status_change", json("isOnline", true));
        assertTrue(mc.getUser(bobId).status instanceof TLRPC.TL_userStatusOnline);
        // Online status expires 60 seconds after now; the tolerance of 5 absorbs the time taken to
        // handle the event.
        assertEquals(System.currentTimeMillis() / 1000 + 60, mc.getUser(bobId).status.expires, 5);
        emitAndSettle("user_status_change", json("isOnline", false, "lastSeen", "2026-01-01T00:00:00Z"));
        assertTrue(mc.getUser(bobId).status instanceof TLRPC.TL_userStatusOffline);
        // The ISO lastSeen time is stored as seconds since the epoch.
        assertEquals(1767225600, mc.getUser(bobId).status.expires);
    }

    @Test
    public void typingInPrivateAndGroupButNeverOwn() throws Exception {
        long groupDialog = -idFromMongoId(group);
        // Typing events that carry Alice's own id are ignored.
        emitAndSettle("typing", json("conversationId", group, "userId", aliceId));
        assertFalse(mc.printingUsers.getOrDefault(groupDialog, Set.of()).contains(idFromMongoId(aliceId)));
        // Without a userId, the sender is taken to be Bob.
        emitAndSettle("typing", json("conversationId", group));
        assertTrue(mc.printingUsers.get(groupDialog).contains(bobId));
        emitAndSettle("stop_typing", json("conversationId", group));
        assertFalse(mc.printingUsers.get(groupDialog).contains(bobId));
    }

    @Test
    public void updatedMessageIsReplacedAndDeletedOneRemovedInChannelsToo() throws Exception {
        // The message is posted to the channel so that editing and deleting are checked for
        // channel messages too.
        JSONObject sent = post(channel, json("content", "draft"));
        // The edit event carries a full copy of the message with new content, and that copy
        // replaces the stored one.
        emitAndSettle("message_updated", json("fullMessage", new JSONObject(sent.toString()).put("content", "final")));
        assertEquals("final", message(channel, sent.getString("_id")).message);
        emitAndSettle("message_deleted", json("conversationId", channel, "messageId", sent.getString("_id")));
        assertNull(message(channel, sent.getString("_id")));
        // A private-chat message is deleted the same way.
        JSONObject plain = post(chat, json("content", "gone"));
        emitAndSettle("message_deleted", json("conversationId", chat, "messageId", plain.getString("_id")));
        assertNull(message(chat, plain.getString("_id")));
    }

    @Test
    public void reactionsAreCountedWithOwnOneChosen() throws Exception {
        JSONObject sent = post(chat, json("content", "react"));
        // Three reactions from two users: two +1, one of them Alice's, and one <3 from Bob.
        emitAndSettle("message_reaction", json("conversationId", chat, "messageId", sent.getString("_id"), "reactions", array(json("emoji", "+1", "userId", aliceId), json("emoji", "+1", "userId", bobMongoId), json("emoji", "<3", "userId", bobMongoId))));
        TLRPC.Message message = message(chat, sent.getString("_id"));
        // Reactions are grouped by emoji. The +1 group counts 2 and is chosen because it includes
        // Alice; the <3 group counts 1 and is not chosen.
        assertEquals(2, message.reactions.size());
        assertTrue(message.reactions.get(0).count == 2 && message.reactions.get(0).chosen);
        assertTrue(message.reactions.get(1).count == 1 && !message.reactions.get(1).chosen);
    }

    @Test
    public void pinsAreDiffedAgainstTheLastSet() throws Exception {
        String[] ids = {post(chat, json()).getString("_id"), post(chat, json()).getString("_id"), post(chat, json()).getString("_id")};
        emitAndSettle("pins_updated", json("conversationId", chat, "pinnedMessages", array(ids[0], ids[1])));
        assertTrue(message(chat, ids[0]).pinned && message(chat, ids[1]).pinned);
        // Entries may be plain ids or objects with an _id. Here the first message drops out and
        // the third is added.
        emitAndSettle("pins_updated", json("conversationId", chat, "pinnedMessages", array(ids[1], json("_id", ids[2]))));
        assertFalse(message(chat, ids[0]).pinned);
        assertTrue(message(chat, ids[2]).pinned);
        // pinnedMessages holds the current set of int ids for Bob's dialog.
        assertEquals(Set.of(idFromMongoIdInt32(ids[1]), idFromMongoIdInt32(ids[2])), mc.pinnedMessages.get(bobId));
        long updates = count(TL_update.TL_updatePinnedMessages.class);
        // The same set in a different order must produce no new pinned-messages update.
        emitAndSettle("pins_updated", json("conversationId", chat, "pinnedMessages", array(ids[2], ids[1])));
        assertEquals(updates, count(TL_update.TL_updatePinnedMessages.class));
    }
}
