/*
 * Robolectric tests that drive conversation, user, gift and preference events from a second
 * client's socket. They check the first account's MessagesController and database, using the
 * fixtures and helpers inherited from TwoUsersTest.
 */
package org.telegram;

import static org.junit.Assert.*;
import static org.telegram.tgnet.RestBridge.*;

import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.tgnet.*;
import org.telegram.ui.Stars.StarsController;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest extends TwoUsersTest {

    @Test
    public void newConversationAddsTheDialogAndDeletedOneRemovesIt() throws Exception {
        String fresh = create("group");
        // Group dialogs are keyed by the negated numeric id of the conversation.
        long dialog = -idFromMongoId(fresh);
        other.emit("new_conversation", json("_id", fresh));
        await(() -> mc.dialogs_dict.containsKey(dialog));
        // The conversation is deleted on the server through account 1 before the deletion event is
        // emitted.
        RestBridge.getInstance(1).request("DELETE", "/conversations/" + fresh, null);
        other.emit("conversation_deleted", json("_id", fresh));
        await(() -> !mc.dialogs_dict.containsKey(dialog));
    }

    @Test
    public void removalTurnsGroupsAndChannelsForbiddenAndLeavesPrivateAlone() throws Exception {
        // Removal from the private chat must add exactly one applied update; only the group and
        // channel are checked for a forbidden state.
        long updates = applied.size();
        emitAndSettle("removed_from_conversation", chat);
        assertEquals(updates + 1, applied.size());
        for (String conversation : new String[]{group, channel}) {
            RestBridge.getInstance(1).request("DELETE", "/conversations/" + conversation, null);
            emitAndSettle("removed_from_conversation", conversation);
        }
        // After removal, a group becomes TL_chatForbidden and a channel becomes
        // TL_channelForbidden.
        assertTrue(mc.getChat(idFromMongoId(group)) instanceof TLRPC.TL_chatForbidden);
        assertTrue(mc.getChat(idFromMongoId(channel)) instanceof TLRPC.TL_channelForbidden);
    }

    @Test
    public void updatedGroupIsCachedAndStoredWithSelfAsAdmin() throws Exception {
        // An update for a private conversation must not create a chat entry.
        emitAndSettle("conversation_updated", json("_id", chat, "type", "private", "name", "Nope"));
        assertNull(mc.getChat(idFromMongoId(chat)));
        // Bob owns the group and Alice is listed among its admins, so the self account becomes
        // admin but not creator.
        emitAndSettle("conversation_updated", json("_id", group, "type", "group", "name", "Renamed", "owner", bobMongoId, "admins", array(aliceId)));
        long id = idFromMongoId(group);
        assertTrue(mc.getChat(id).admin && !mc.getChat(id).creator);
        // Both the cached chat and its chats table row reflect the update, and the admin column
        // stores 1.
        assertEquals("Renamed", stored("SELECT title FROM chats", id));
        assertEquals("1", stored("SELECT admin FROM chats", id));
    }

    @Test
    public void userUpdateRenamesAndKeepsWhatThePayloadLeftOut() throws Exception {
        // Bob goes online first, so the test can check that the later partial update leaves his
        // status as it was.
        emitAndSettle("user_status_change", json("isOnline", true));
        emitAndSettle("user_updated", json("_id", bobMongoId, "firstName", "Robert"));
        TLRPC.User user = mc.getUser(bobId);
        assertEquals("Robert", user.first_name);
        // The phone is not in the payload, so its earlier value must survive the update.
        assertEquals("+15553", user.phone);
        assertTrue(user.status instanceof TLRPC.TL_userStatusOnline);
    }

    @Test
    public void giftsChangedSetsTheCountAndInvalidatesTheList() throws Exception {
        TLRPC.UserFull full = new TLRPC.UserFull();
        mc.fullUsers.put(bobId, full);
        // The list is marked loaded so the test can see the event clear it.
        StarsController.GiftsList list = StarsController.getInstance(0).getProfileGiftsList(bobId, true);
        list.loaded = true;
        // A count of 5 sets stargifts_count, sets bit 256 of flags2 and clears the list's loaded
        // flag.
        emitAndSettle("gifts_changed", json("count", 5));
        assertTrue(full.stargifts_count == 5 && (full.flags2 & 256) != 0 && !list.loaded);
        // An event without a count leaves the previous count in place.
        emitAndSettle("gifts_changed", json());
        assertEquals(5, full.stargifts_count);
        // A zero count clears the same bit.
        emitAndSettle("gifts_changed", json("count", 0));
        assertTrue(full.stargifts_count == 0 && (full.flags2 & 256) == 0);
    }

    @Test
    public void chatPrefsKeepDraftsLoadFoldersOrResync() throws Exception {
        // A draft is stored under the private chat's dialog, which is Bob's user id.
        emitAndSettle("chat_prefs_updated", json("what", "draft", "conversationId", chat, "text", "later"));
        assertEquals("later", mc.drafts.get(bobId).message);
        RestBridge.getInstance(0).request("POST", "/folders", json("title", "Work", "conversations", array(group)));
        // A filters event makes the client fetch folders again; the new folder must list the group
        // as its first peer.
        other.emit("chat_prefs_updated", json("what", "filters"));
        await(() -> mc.dialogFilters.stream().anyMatch(f -> "Work".equals(f.title)
                && f.include_peers.get(0).chat_id == idFromMongoId(group)));
        String fresh = create("group");
        // A theme event must still lead to the group created after setup appearing in the dialogs.
        other.emit("chat_prefs_updated", json("what", "theme"));
        await(() -> mc.dialogs_dict.containsKey(-idFromMongoId(fresh)));
    }

    @Test
    public void scheduledSentRemovesTheScheduledId() throws Exception {
        String scheduled = "0123456789abcdef01234567";
        // The set is mutable so the handler can remove from it; 7 is an unrelated id that must
        // remain.
        Set<Integer> ids = new HashSet<>(Set.of(idFromMongoIdInt32(scheduled), 7));
        mc.scheduledMessages.put(bobId, ids);
        emitAndSettle("scheduled_sent", json("conversationId", chat, "scheduledId", scheduled));
        assertEquals(Set.of(7), ids);
    }
}
