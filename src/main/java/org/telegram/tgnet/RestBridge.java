/*
 * Each call goes through request(), a blocking HTTPS JSON call to ApiHost's current host that
 * carries the session's bearer token. The builders turn returned or socket-pushed JSON into TL
 * users, chats, messages and updates, keeping the last 15 hex digits of an ObjectId, or its low 31
 * bits where an int is needed. The peers map links conversation ids back to peers, and drafts,
 * group calls and MessagesController's filters resolve through it, so a conversation must be
 * mapped before its events can be placed.
 */
package org.telegram.tgnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_update;

// The backend's REST side, per account: the session, the REST calls, backend JSON (24-hex ids)
// turned into TL objects, and the conversation-id to peer map.
public class RestBridge {

    private static final RestBridge[] instances = new RestBridge[4];
    private final int currentAccount;
    /**
     * Conversation id to peer; only addConversation and buildConversationChat add entries, and
     * nothing removes them.
     */
    private final ConcurrentHashMap<String, TLRPC.Peer> peers = new ConcurrentHashMap<>();
    /**
     * Int32 message id to the ObjectId it came from, used by reactionsUpdate; a later id with the
     * same low 31 bits overwrites the earlier one.
     */
    private final ConcurrentHashMap<Integer, String> messageIds = new ConcurrentHashMap<>();
    /**
     * Statuses that buildTLUser falls back on when a user payload has no presence fields.
     */
    private final ConcurrentHashMap<Long, TLRPC.UserStatus> userStatuses = new ConcurrentHashMap<>();
    /**
     * Message ObjectId to the emoji the self user chose for it.
     */
    private final ConcurrentHashMap<String, String> myReactions = new ConcurrentHashMap<>();
    /**
     * Conversation id to the last payload given to refreshAdminCache; read when a conversation
     * arrives without owner and admins.
     */
    private final ConcurrentHashMap<String, JSONObject> adminCache = new ConcurrentHashMap<>();
    /**
     * ObjectIds of messages this device has posted.
     */
    private final Set<String> sentIds = ConcurrentHashMap.newKeySet();
    private final AtomicInteger sendsInFlight = new AtomicInteger();

    public static synchronized RestBridge getInstance(int num) {
        if (instances[num] == null) {
            instances[num] = new RestBridge(num);
        }
        return instances[num];
    }

    private RestBridge(int num) {
        currentAccount = num;
    }

    private SharedPreferences session() {
        // A separate preferences file per account; selfId and token are read from it on every call
        // and not kept here.
        return ApplicationLoader.applicationContext.getSharedPreferences("userconfig" + currentAccount, Context.MODE_PRIVATE);
    }

    public String getSelfMongoId() {
        return session().getString("selfId", null);
    }

    public String getAuthToken() {
        return session().getString("token", null);
    }

    public Object request(String method, String path, JSONObject body) throws Exception {
        // Blocking: the thread waits up to 10 s to connect and up to 20 s for each read.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + ApiHost.host() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            String token = getAuthToken();
            if (token != null) {
                // Requests go without an Authorization header when no token is stored.
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Below 400 the body is read, otherwise the error stream, which may be null and then
            // leaves the text empty.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    in.transferTo(text);
                }
            }
            String result = text.toString("UTF-8");
            if (code >= 400) {
                // Any status of 400 or higher becomes an IOException carrying the method, path,
                // status and body.
                throw new IOException(method + " " + path + ": HTTP " + code + " " + result);
            }
            // An empty body gives null, otherwise the first JSON value; callers cast it to
            // JSONObject or JSONArray and get ClassCastException on a mismatch.
            return result.isEmpty() ? null : new JSONTokener(result).nextValue();
        } finally {
            // Runs on success and on every throw.
            connection.disconnect();
        }
    }

    // The last 15 hex digits (60 bits) of an ObjectId: positive and the same every time.
    public static long idFromMongoId(String mongoId) {
        // Example: an id whose last 15 digits are 00000000000001f gives 31. Fewer than 15
        // characters throws StringIndexOutOfBoundsException, and a non-hex digit throws
        // NumberFormatException.
        return Long.parseLong(mongoId.substring(mongoId.length() - 15), 16);
    }

    public static int idFromMongoIdInt32(String mongoId) {
        // Keeps the low 31 bits, so the result runs from 0 to 2147483647, and ObjectIds that agree
        // in those bits map to the same int.
        return (int) (idFromMongoId(mongoId) & 0x7fffffff);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static int parseIsoToEpochSeconds(String iso) {
        try {
            // Needs a full instant with a zone, such as one ending in Z; null or any unparseable
            // text gives the current time instead of an error.
            return (int) Instant.parse(iso).getEpochSecond();
        } catch (Exception e) {
            return now();
        }
    }

    private static String idOf(Object ref) {
        // A populated object gives its _id, a bare value its string form and null gives null;
        // JSONObject.NULL is not null and gives the text null.
        return ref instanceof JSONObject ? ((JSONObject) ref).optString("_id", null) : ref != null ? String.valueOf(ref) : null;
    }

    public void rememberMessageId(String mongoId) {
        messageIds.put(idFromMongoIdInt32(mongoId), mongoId);
    }

    public TLRPC.Peer resolvePeerForConversationId(String conversationId) {
        // Null or unknown ids give null.
        return conversationId == null ? null : peers.get(conversationId);
    }

    public String conversationIdForDialog(long dialogId) {
        // Linear scan over every mapped conversation; the first whose peer has this dialog id
        // wins, and null means none matched.
        for (java.util.Map.Entry<String, TLRPC.Peer> entry : peers.entrySet()) {
            if (MessagesController.dialogId(entry.getValue()) == dialogId) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void joinConversationRoom(String conversationId) {
        SocketBridge.getInstance(currentAccount).joinConversation(conversationId);
    }

    public TLRPC.Peer registerConversationById(String conversationId, ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats) {
        try {
            // A failed fetch, or a response that is not an object, is logged and gives null.
            return addConversation((JSONObject) request("GET", "/conversations/" + conversationId, null), users, chats);
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    // Maps the conversation's peer, adds its members and chat to the lists and joins its room.
    private TLRPC.Peer addConversation(JSONObject conversation, ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats) {
        String selfId = getSelfMongoId();
        String conversationId = conversation.optString("_id");
        // A payload without a type counts as private.
        boolean isPrivate = "private".equals(conversation.optString("type", "private"));
        // Group and channel peers come from buildConversationChat, which also adds the chat to
        // chats.
        TLRPC.Peer peer = isPrivate ? new TLRPC.TL_peerUser() : buildConversationChat(conversation, chats);
        JSONArray participants = conversation.optJSONArray("participants");
        for (int i = 0; participants != null && i < participants.length(); i++) {
            JSONObject user = participants.optJSONObject(i);
            boolean self = user.optString("_id").equals(selfId);
            // Every participant, the self user included, goes into users, flagged self when its id
            // matches the session's.
            users.add(buildTLUser(user, self));
            if (isPrivate && !self) {
                // The private peer takes the other participant's id; with no other participant
                // user_id is never set here.
                peer.user_id = idFromMongoId(user.optString("_id"));
            }
        }
        // For groups and channels this stores again the peer that buildConversationChat already
        // put.
        peers.put(conversationId, peer);
        // Every mapped conversation also joins its socket room.
        joinConversationRoom(conversationId);
        return peer;
    }

    public TLRPC.Peer buildConversationChat(JSONObject conversation, ArrayList<TLRPC.Chat> chats) {
        String conversationId = conversation.optString("_id");
        // Any type other than channel, a missing one included, builds a plain TL_chat.
        boolean channel = "channel".equals(conversation.optString("type"));
        TLRPC.Chat chat = channel ? new TLRPC.TL_channel() : new TLRPC.TL_chat();
        chat.id = idFromMongoId(conversationId);
        chat.title = conversation.optString("name", "");
        // Example: a channel with megagroup true is a megagroup and not broadcast, a channel
        // without it is broadcast, and a group is neither.
        chat.megagroup = channel && conversation.optBoolean("megagroup");
        chat.broadcast = channel && !chat.megagroup;
        // A payload without owner and admins falls back on what was cached for this chat.
        JSONObject roles = conversation.has("owner") && conversation.has("admins") ? conversation : adminCache.get(conversationId);
        // When neither the payload nor the cache has roles, creator and admin are not touched.
        if (roles != null) {
            String selfId = getSelfMongoId();
            // With no session self id, the self user is neither creator nor admin.
            chat.creator = selfId != null && selfId.equals(idOf(roles.opt("owner")));
            JSONArray admins = roles.optJSONArray("admins");
            for (int i = 0; admins != null && i < admins.length(); i++) {
                chat.admin |= selfId != null && selfId.equals(idOf(admins.opt(i)));
            }
            // The creator always counts as admin here.
            chat.admin |= chat.creator;
        }
        chats.add(chat);
        TLRPC.Peer peer = new TLRPC.Peer();
        // Exactly one of channel_id and chat_id carries the chat id, and
        // MessagesController.dialogId turns it negative.
        peer.channel_id = channel ? chat.id : 0;
        peer.chat_id = channel ? 0 : chat.id;
        peers.put(conversationId, peer);
        return peer;
    }

    public void refreshAdminCache(JSONObject conversation) {
        // Stores the whole conversation under its id, replacing any earlier one.
        adminCache.put(conversation.optString("_id"), conversation);
    }

    // The backend's conversation list of a folder: archived ones are folder 1 and show in folder 0
    // as one archive entry.
    TLRPC.messages_Dialogs getDialogs(int folderId) throws Exception {
        JSONArray conversations = (JSONArray) request("GET", "/conversations", null);
        TLRPC.messages_Dialogs result = new TLRPC.messages_Dialogs();
        boolean hasArchived = false;
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject conversation = conversations.optJSONObject(i);
            boolean archived = conversation.optBoolean("archived");
            // Set before the folder check, so folder 0 learns about the archived conversations it
            // skips.
            hasArchived |= archived;
            // Folder 1 keeps the archived conversations and every other folder id keeps the rest,
            // but only folder 0 gets the archive entry below.
            if (archived != (folderId == 1)) {
                continue;
            }
            TLRPC.Dialog dialog = new TLRPC.Dialog();
            // addConversation also fills the response's users and chats and joins the room.
            dialog.peer = addConversation(conversation, result.users, result.chats);
            dialog.id = MessagesController.dialogId(dialog.peer);
            dialog.folder_id = folderId;
            // A missing unreadCount gives 0.
            dialog.unread_count = conversation.optInt("unreadCount");
            JSONObject last = conversation.optJSONObject("lastMessage");
            if (last != null) {
                TLRPC.Message message = buildAnyMessage(last, dialog.peer);
                // top_message is the int32 form of the last message's ObjectId.
                dialog.top_message = message.id;
                result.messages.add(message);
            }
            result.dialogs.add(dialog);
        }
        if (folderId == 0 && hasArchived) {
            // The archive entry goes last, after all the regular dialogs.
            TLRPC.TL_dialogFolder folder = new TLRPC.TL_dialogFolder();
            folder.folder_id = 1;
            result.dialogs.add(folder);
        }
        return result;
    }

    public void rememberUserStatus(long userId, TLRPC.UserStatus status) {
        userStatuses.put(userId, status);
    }

    public TLRPC.User buildTLUser(JSONObject json, boolean self) {
        TLRPC.User user = new TLRPC.User();
        user.id = idFromMongoId(json.optString("_id"));
        user.self = self;
        // Missing names become empty strings; phone and username are set only when their keys
        // exist.
        user.first_name = json.optString("firstName", "");
        user.last_name = json.optString("lastName", "");
        if (json.has("phone")) {
            user.phone = json.optString("phone");
            // flags bit 16 goes with a phone, as bit 8 goes with a username and bit 64 with a
            // status below.
            user.flags |= 1 << 4;
        }
        if (json.has("username")) {
            user.username = json.optString("username");
            user.usernames.add(user.username);
            user.flags |= 1 << 3;
            user.flags2 |= 1;
        }
        if (json.has("isOnline") || json.has("lastSeen")) {
            TLRPC.UserStatus status = json.optBoolean("isOnline") ? new TLRPC.TL_userStatusOnline() : new TLRPC.TL_userStatusOffline();
            // Online users get an expiry 60 seconds from now; offline ones get lastSeen, or now
            // when it is missing or unparseable.
            status.expires = json.optBoolean("isOnline") ? now() + 60
                    : parseIsoToEpochSeconds(json.optString("lastSeen"));
            user.status = status;
        } else {
            // Without presence fields, the status last given to rememberUserStatus is used, or
            // null if there is none.
            user.status = userStatuses.get(user.id);
        }
        if (user.status != null) {
            user.flags |= 1 << 6;
        }
        return user;
    }

    public TLRPC.Message buildAnyMessage(JSONObject json, TLRPC.Peer peer) {
        // Only type chat_wallpaper becomes a service message; any other type, or none, builds a
        // plain message.
        if (!"chat_wallpaper".equals(json.optString("type"))) {
            return buildTLMessage(json, peer);
        }
        TLRPC.TL_messageService service = new TLRPC.TL_messageService();
        TLRPC.TL_messageActionSetChatWallPaper action = new TLRPC.TL_messageActionSetChatWallPaper();
        JSONObject wallpaper = json.optJSONObject("wallpaper");
        // Without a wallpaper object the action gets neither wallpaper nor for_both.
        if (wallpaper != null) {
            action.wallpaper = new TLRPC.WallPaper();
            action.wallpaper.slug = wallpaper.optString("slug");
            action.for_both = wallpaper.optBoolean("forBoth");
        }
        service.action = action;
        fillMessage(service, json, peer);
        return service;
    }

    public TLRPC.TL_message buildTLMessage(JSONObject json, TLRPC.Peer peer) {
        TLRPC.TL_message message = new TLRPC.TL_message();
        fillMessage(message, json, peer);
        return message;
    }

    private void fillMessage(TLRPC.Message message, JSONObject json, TLRPC.Peer peer) {
        String mongoId = json.optString("_id");
        String selfId = getSelfMongoId();
        // The sender may arrive as a populated object or as a bare id; idOf handles both.
        String senderId = idOf(json.opt("sender"));
        // The message id is the int32 form of its ObjectId, and the pair is remembered for
        // reaction lookups.
        message.id = idFromMongoIdInt32(mongoId);
        rememberMessageId(mongoId);
        message.peer_id = peer;
        // A message without a sender gets no from_id and is never marked outgoing.
        if (senderId != null) {
            message.from_id = new TLRPC.TL_peerUser();
            message.from_id.user_id = idFromMongoId(senderId);
        }
        message.date = json.has("createdAt") ? parseIsoToEpochSeconds(json.optString("createdAt")) : now();
        message.message = json.optString("content", "");
        message.out = senderId != null && senderId.equals(selfId);
        JSONArray mentions = json.optJSONArray("mentions");
        for (int i = 0; mentions != null && i < mentions.length(); i++) {
            // mentioned turns true once any mention equals the self id and then stays true.
            message.mentioned |= idOf(mentions.opt(i)).equals(selfId);
        }
    }

    public static TLRPC.Update newMessageUpdateFor(TLRPC.Message message) {
        // A channel peer gets the channel subclass, which MessagesController's TL_updateNewMessage
        // branch still matches.
        TLRPC.TL_updateNewMessage update = message.peer_id.channel_id != 0 ? new TLRPC.TL_updateNewChannelMessage() : new TLRPC.TL_updateNewMessage();
        update.message = message;
        return update;
    }

    public static TLRPC.Update editUpdateFor(TLRPC.TL_message message) {
        // Edits use the same channel split.
        TLRPC.TL_updateEditMessage update = message.peer_id.channel_id != 0 ? new TLRPC.TL_updateEditChannelMessage() : new TLRPC.TL_updateEditMessage();
        update.message = message;
        return update;
    }

    // This device's own sends: an id that a post got back, and how many posts are under way. The
    // response is applied here; its socket echo is skipped.
    public JSONObject sendMessage(JSONObject body) throws Exception {
        // Counted before the request and released in finally, so a failed post does not leave the
        // count raised.
        sendsInFlight.incrementAndGet();
        try {
            JSONObject message = (JSONObject) request("POST", "/messages", body);
            // The id is recorded as soon as the response arrives, before the message is applied.
            sentIds.add(message.optString("_id"));
            TLRPC.Peer peer = resolvePeerForConversationId(message.optString("conversationId"));
            // A conversation not yet mapped gets no local update, but the response is still
            // returned.
            if (peer != null) {
                ArrayList<TLRPC.Update> updates = new ArrayList<>();
                updates.add(newMessageUpdateFor(buildAnyMessage(message, peer)));
                // Applied on the caller's thread while it holds MessagesController's lock.
                MessagesController.getInstance(currentAccount).processUpdateArray(updates, null, null, false, 0);
            }
            return message;
        } finally {
            sendsInFlight.decrementAndGet();
        }
    }

    public boolean wasSentByThisDevice(String mongoId) {
        // A null id never counts as sent.
        return mongoId != null && sentIds.contains(mongoId);
    }

    public boolean isOwnSendInFlight() {
        return sendsInFlight.get() > 0;
    }

    // Each entry is {emoji, userId}; the self user's entry is remembered as its chosen reaction.
    public void rememberMyReaction(String mongoMessageId, JSONArray reactions) {
        // Removing first means a list without the self user's entry clears the remembered choice;
        // when there are several, the last one wins.
        myReactions.remove(mongoMessageId);
        String selfId = getSelfMongoId();
        for (int i = 0; reactions != null && i < reactions.length(); i++) {
            JSONObject reaction = reactions.optJSONObject(i);
            if (reaction != null && idOf(reaction.opt("userId")).equals(selfId)) {
                myReactions.put(mongoMessageId, reaction.optString("emoji"));
            }
        }
    }

    public TLRPC.Update reactionsUpdate(TLRPC.Peer peer, int messageId, JSONArray reactions) {
        TLRPC.TL_updateMessageReactions update = new TLRPC.TL_updateMessageReactions();
        update.peer = peer;
        update.msg_id = messageId;
        // An unknown int id is looked up under the text null, so normally no count is chosen.
        String mine = myReactions.get(String.valueOf(messageIds.get(messageId)));
        java.util.LinkedHashMap<String, TLRPC.ReactionCount> counts = new java.util.LinkedHashMap<>();
        for (int i = 0; reactions != null && i < reactions.length(); i++) {
            String emoji = reactions.optJSONObject(i).optString("emoji");
            // Counts keep first-seen order: entries x, x, y give x with 2 and y with 1.
            TLRPC.ReactionCount count = counts.computeIfAbsent(emoji, e -> new TLRPC.ReactionCount());
            count.reaction = emoji;
            count.chosen = emoji.equals(mine);
            count.count++;
        }
        update.reactions.addAll(counts.values());
        return update;
    }

    // {conversationId, text, date}: an empty text clears the draft.
    public TLRPC.Update draftUpdate(JSONObject payload) {
        TLRPC.Peer peer = resolvePeerForConversationId(payload.optString("conversationId", null));
        // An unmapped conversation gives null rather than an update.
        if (peer == null) {
            return null;
        }
        TLRPC.TL_updateDraftMessage update = new TLRPC.TL_updateDraftMessage();
        update.peer = peer;
        update.draft = new TLRPC.DraftMessage();
        update.draft.message = payload.optString("text", "");
        // date falls back to now when it is absent or unparseable.
        update.draft.date = payload.has("date") ? parseIsoToEpochSeconds(payload.optString("date")) : now();
        return update;
    }

    public TLRPC.Update scheduledSentUpdate(String scheduledId, String conversationId) {
        TLRPC.Peer peer = resolvePeerForConversationId(conversationId);
        // Null for an unmapped conversation or an empty scheduled id.
        if (peer == null || scheduledId.isEmpty()) {
            return null;
        }
        TLRPC.TL_updateDeleteScheduledMessages update = new TLRPC.TL_updateDeleteScheduledMessages();
        update.peer = peer;
        // Uses the int32 form, the same one used to build message ids in fillMessage.
        update.messages.add(idFromMongoIdInt32(scheduledId));
        return update;
    }

    private static TLRPC.TL_updates single(TLRPC.Update update) {
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        // A null update gives an empty TL_updates, so callers always get a container.
        if (update != null) {
            updates.updates.add(update);
        }
        return updates;
    }

    private static int dateOf(JSONObject payload) {
        return payload.has("date") ? parseIsoToEpochSeconds(payload.optString("date")) : now();
    }

    // {chatId, state, initiatorId, participantId, date}
    public TLRPC.TL_updates secretChatUpdatesFromSocket(JSONObject payload) {
        String state = payload.optString("state");
        TLRPC.EncryptedChat chat = switch (state) {
            case "requested" -> new TLRPC.TL_encryptedChatRequested();
            case "waiting" -> new TLRPC.TL_encryptedChatWaiting();
            case "active" -> new TLRPC.TL_encryptedChat();
            case "discarded" -> new TLRPC.TL_encryptedChatDiscarded();
            // An unknown state gives an empty batch, not an error.
            default -> null;
        };
        if (chat == null) {
            return single(null);
        }
        TLRPC.TL_updateEncryption update = new TLRPC.TL_updateEncryption();
        chat.id = payload.optInt("chatId");
        // The initiator goes to admin_id and the other side to participant_id;
        // MessagesController's typing branch picks between them.
        chat.admin_id = idFromMongoId(payload.optString("initiatorId"));
        chat.participant_id = idFromMongoId(payload.optString("participantId"));
        // Chat and update share one date.
        update.date = chat.date = dateOf(payload);
        update.chat = chat;
        return single(update);
    }

    // {chatId, qts, message: {randomId, bytes (base64)}}; the bytes stay encrypted.
    public TLRPC.TL_updates secretMessageUpdatesFromSocket(JSONObject payload) {
        JSONObject message = payload.optJSONObject("message");
        if (message == null) {
            return single(null);
        }
        TL_update.TL_updateNewEncryptedMessage update = new TL_update.TL_updateNewEncryptedMessage();
        // qts is passed through unchanged, 0 when absent.
        update.qts = payload.optInt("qts");
        update.message = new TLRPC.EncryptedMessage();
        update.message.chat_id = payload.optInt("chatId");
        update.message.random_id = message.optLong("randomId");
        update.message.date = dateOf(payload);
        // Decoded with Base64's default flags.
        update.message.bytes = Base64.decode(message.optString("bytes"), Base64.DEFAULT);
        return single(update);
    }

    public TLRPC.TL_updates secretTypingFromSocket(JSONObject payload) {
        TLRPC.TL_updateEncryptedChatTyping update = new TLRPC.TL_updateEncryptedChatTyping();
        // Carries only the chat id; MessagesController works out who is typing from the stored
        // chat.
        update.chat_id = payload.optInt("chatId");
        return single(update);
    }

    public void secretAck(int qts) {
        // Posted to globalQueue and not waited for; a failed ack is only logged.
        Utilities.globalQueue.postRunnable(() -> {
            try {
                request("POST", "/secret/ack", new JSONObject().put("qts", qts));
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    // The self user's secret chats and the messages it has not acknowledged, in the socket's form.
    public TLRPC.TL_updates secretSyncUpdates() throws Exception {
        JSONObject sync = (JSONObject) request("GET", "/secret/sync", null);
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        // getJSONArray throws when either list is missing, which fails the whole sync.
        JSONArray chats = sync.getJSONArray("chats"), messages = sync.getJSONArray("messages");
        // Chats are added before messages, so in one batch each chat state is applied before the
        // messages.
        for (int i = 0; i < chats.length(); i++) {
            updates.updates.addAll(secretChatUpdatesFromSocket(chats.getJSONObject(i)).updates);
        }
        for (int i = 0; i < messages.length(); i++) {
            updates.updates.addAll(secretMessageUpdatesFromSocket(messages.getJSONObject(i)).updates);
        }
        return updates;
    }

    // {callId, state, date, users: [user]}
    public TLRPC.TL_updates phoneCallUpdatesFromSocket(JSONObject payload) {
        String state = payload.optString("state");
        TLRPC.PhoneCall call = switch (state) {
            case "requested" -> new TLRPC.TL_phoneCallRequested();
            case "waiting" -> new TLRPC.TL_phoneCallWaiting();
            case "accepted" -> new TLRPC.TL_phoneCallAccepted();
            case "active" -> new TLRPC.TL_phoneCall();
            case "discarded" -> new TLRPC.TL_phoneCallDiscarded();
            default -> null;
        };
        if (call == null) {
            // An unknown state returns before any users are built.
            return single(null);
        }
        call.id = idFromMongoId(payload.optString("callId"));
        call.date = dateOf(payload);
        TLRPC.TL_updatePhoneCall update = new TLRPC.TL_updatePhoneCall();
        update.phone_call = call;
        TLRPC.TL_updates updates = single(update);
        JSONArray users = payload.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            // Each user is flagged self by matching its id against the session's.
            updates.users.add(buildTLUser(users.optJSONObject(i), users.optJSONObject(i).optString("_id").equals(getSelfMongoId())));
        }
        return updates;
    }

    public TLRPC.TL_updates phoneCallSignalingFromSocket(JSONObject payload) {
        TLRPC.TL_updatePhoneCallSignalingData update = new TLRPC.TL_updatePhoneCallSignalingData();
        update.phone_call_id = idFromMongoId(payload.optString("callId"));
        // Decoded with Base64's default flags and stored as received.
        update.data = Base64.decode(payload.optString("data"), Base64.DEFAULT);
        return single(update);
    }

    // {callId, conversationId, participantsCount} and/or {callId, joined, left, version}.
    public TLRPC.TL_updates groupCallUpdates(JSONObject payload, ArrayList<TLRPC.User> users) {
        long callId = idFromMongoId(payload.optString("callId"));
        // The call update needs a mapped conversation; without one, only participant changes are
        // returned.
        TLRPC.Peer peer = resolvePeerForConversationId(payload.optString("conversationId", null));
        TLRPC.TL_updates updates = new TLRPC.TL_updates();
        if (peer != null) {
            TLRPC.TL_updateGroupCall update = new TLRPC.TL_updateGroupCall();
            // chat_id carries whichever of the chat or channel id the peer holds.
            update.chat_id = peer.chat_id != 0 ? peer.chat_id : peer.channel_id;
            update.call = new TLRPC.GroupCall();
            update.call.id = callId;
            update.call.participants_count = payload.optInt("participantsCount");
            updates.updates.add(update);
        }
        TLRPC.TL_updateGroupCallParticipants participants = new TLRPC.TL_updateGroupCallParticipants();
        participants.call_id = callId;
        participants.version = payload.optInt("version");
        // Joins are listed before leaves; each entry becomes a participant whose left flag comes
        // from its list.
        for (String key : new String[]{"joined", "left"}) {
            JSONArray ids = payload.optJSONArray(key);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                TLRPC.TL_groupCallParticipant participant = new TLRPC.TL_groupCallParticipant();
                participant.user_id = idFromMongoId(idOf(ids.opt(i)));
                participant.left = "left".equals(key);
                participants.participants.add(participant);
            }
        }
        // A payload without joins or leaves adds no participants update, so the result may be
        // empty.
        if (!participants.participants.isEmpty()) {
            updates.updates.add(participants);
        }
        return updates;
    }

    // {callId, userId, message}
    public TLRPC.Update groupCallMessageUpdate(JSONObject payload) {
        TLRPC.TL_updateGroupCallChatMessage update = new TLRPC.TL_updateGroupCallChatMessage();
        update.call_id = idFromMongoId(payload.optString("callId"));
        update.from_id = new TLRPC.TL_peerUser();
        // The sender id comes from userId as a plain string and uses the same 60-bit mapping as
        // every other id here.
        update.from_id.user_id = idFromMongoId(payload.optString("userId"));
        update.message = payload.optString("message");
        return update;
    }
}
