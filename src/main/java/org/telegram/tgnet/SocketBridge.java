/*
 * Turns realtime Socket.IO events for one account into TL update batches and feeds them into the
 * client's message controller. connect builds the socket and registers a handler per event name.
 * On each successful connect it re-joins remembered conversation rooms and re-syncs dialogs and
 * secret chats. Most handlers read the first event argument as JSON, ask RestBridge to resolve the
 * conversation to a peer and build TL objects, then pass a TL_updates to deliver, which applies it
 * on the stage queue. Handlers share the socket field, the joined-room set, the connect-error
 * counter and the last-known pins per conversation, and they catch and log their own exceptions,
 * so a malformed payload drops only that event.
 */
package org.telegram.tgnet;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.concurrent.ConcurrentHashMap;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.ui.Stars.StarsController;

/**
 * Bridges the backend's realtime Socket.IO events into the client's existing
 * TL-update pipeline. Each event is translated into TL objects (see {@link RestBridge}),
 * wrapped in a TLRPC.TL_updates and applied through the vanilla pipeline
 * (users → chats → db → processUpdateArray). Messages sent by this device are
 * skipped via wasSentByThisDevice.
 */
public class SocketBridge {

    /**
     * One bridge per account index; getInstance only accepts indexes 0 to 3, and any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final SocketBridge[] instances = new SocketBridge[4];
    private final int currentAccount;
    private Socket socket;
    /**
     * Host the current socket was built for. connect overwrites it from ApiHost.host(), and the
     * connect_error handler compares it with ApiHost.host() to tell whether the preferred host has
     * changed since then.
     */
    private String socketHost = "messenger.example";
    /**
     * Consecutive unreachable connect errors. It is reset to 0 on a successful connect and each
     * time it reaches 2.
     */
    private int connectErrors;
    /**
     * Conversation ids joined through joinConversation. The set is kept across reconnects so the
     * connect handler can re-join every room. Its concurrent backing map lets joinConversation add
     * ids while the connect handler iterates.
     */
    private final Set<String> conversationRooms = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Last-known pinned-id set per conversation (socket id namespace), to diff pins/unpins.
    private final ConcurrentHashMap<String, Set<Integer>> pinnedByConversation = new ConcurrentHashMap<>();

    /**
     * Creates the account's bridge lazily. The second read under the class lock keeps two racing
     * first callers from each creating an instance.
     */
    public static SocketBridge getInstance(int num) {
        SocketBridge instance = instances[num];
        if (instance == null) {
            synchronized (SocketBridge.class) {
                instance = instances[num];
                if (instance == null) {
                    instance = new SocketBridge(num);
                    instances[num] = instance;
                }
            }
        }
        return instance;
    }

    private SocketBridge(int num) {
        this.currentAccount = num;
    }

    /**
     * Does nothing while a live socket exists, else closes the old one first. The method is
     * synchronized together with disconnect, so the socket field is replaced in one step and a
     * half-built socket is never seen there.
     */
    public synchronized void connect() {
        // A socket that exists but is not connected, for example one still retrying, is torn down
        // below and replaced rather than reused.
        if (socket != null && socket.connected()) {
            return;
        }
        RestBridge bridge = RestBridge.getInstance(currentAccount);
        String mongoId = bridge.getSelfMongoId();
        if (mongoId == null) {
            return;                                   // not logged in yet
        }
        // disconnect takes the same lock, which this thread already holds. It strips the old
        // socket's listeners so stale events stop reaching these handlers.
        disconnect();
        try {
            IO.Options options = new IO.Options();
            // The user id always goes in the query string. The token is added to the auth map only
            // when RestBridge has one; otherwise the socket connects with the query alone.
            options.query = "userId=" + mongoId;
            String jwt = bridge.getAuthToken();
            if (jwt != null) {
                options.auth = Collections.singletonMap("token", jwt);
            }
            options.reconnection = true;
            // forceNew stops the client from reusing a cached manager for the same URI, so every
            // connect opens its own connection.
            options.forceNew = true;
            // The host is recorded before the URI is built, so a later connect_error compares
            // against the host this socket actually targets.
            socketHost = ApiHost.host();
            socket = IO.socket("https://" + socketHost, options);
        } catch (URISyntaxException e) {
            FileLog.e(e);
            return;
        }

        // Socket.IO runs these handlers on its event thread. Each handler posts heavier work to
        // the stage, global or UI queue instead of doing it inline.
        socket.on("new_message", this::onNewMessage);
        socket.on("messages_read", this::onMessagesRead);
        socket.on("user_status_change", this::onUserStatusChange);
        socket.on("typing", args -> onTyping(args, true));
        socket.on("stop_typing", args -> onTyping(args, false));

        // New / deleted conversations → re-sync the dialog list.
        socket.on("new_conversation", args -> refreshDialogs());
        socket.on("conversation_deleted", args -> refreshDialogs());
        socket.on("message_updated", this::onMessageUpdated);
        socket.on("message_deleted", this::onMessageDeleted);
        socket.on("message_reaction", this::onMessageReaction);
        socket.on("pins_updated", this::onPinsUpdated);
        socket.on("conversation_updated", this::onConversationUpdated);
        socket.on("removed_from_conversation", args -> {
            onRemovedFromConversation(args);
            refreshDialogs();
        });
        socket.on("member_kicked", args -> refreshDialogs());
        socket.on("user_updated", this::onUserUpdated);
        socket.on("gifts_changed", this::onGiftsChanged);
        socket.on("chat_prefs_updated", args -> {
            try {
                // The "what" field selects the action. A missing field or a non-JSON argument
                // yields "", which falls through to a dialog re-sync.
                String what = args.length > 0 && args[0] instanceof JSONObject
                        ? ((JSONObject) args[0]).optString("what")
                        : "";
                // A chat draft set on another device arrives as a native updateDraftMessage.
                if ("draft".equals(what)) {
                    // The cast cannot fail here, because "what" can only equal "draft" when
                    // args[0] is a JSONObject.
                    TLRPC.Update draft = RestBridge.getInstance(currentAccount).draftUpdate((JSONObject) args[0]);
                    if (draft != null) {
                        TLRPC.TL_updates u = new TLRPC.TL_updates();
                        u.updates.add(draft);
                        // The batch date is the current time in whole Unix seconds, truncated from
                        // milliseconds.
                        u.date = (int) (System.currentTimeMillis() / 1000L);
                        deliver(u);
                    }
                    return;
                }
                // Folders changed — refresh the local filter cache.
                if ("filters".equals(what)) {
                    // loadRemoteFilters is invoked on the UI thread, not the socket thread.
                    AndroidUtilities.runOnUIThread(() ->
                            AccountInstance.getInstance(currentAccount).getMessagesController()
                                    .loadRemoteFilters(true));
                    return;
                }
                // Any other preference change — re-sync dialogs.
                refreshDialogs();
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
        socket.on("scheduled_sent", args -> {
            try {
                // A missing scheduledId reaches RestBridge as "", and a missing conversationId as
                // null.
                if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
                JSONObject p = (JSONObject) args[0];
                TLRPC.Update upd = RestBridge.getInstance(currentAccount).scheduledSentUpdate(
                        p.optString("scheduledId"), p.optString("conversationId", null));
                if (upd != null) {
                    TLRPC.TL_updates u = new TLRPC.TL_updates();
                    u.updates.add(upd);
                    u.date = (int) (System.currentTimeMillis() / 1000L);
                    deliver(u);
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
        // Secret (E2E device) chat events arrive as native encrypted updates.
        socket.on("secret_chat", args -> onSecretEvent(args, 0));
        socket.on("secret_message", args -> onSecretEvent(args, 1));
        socket.on("secret_typing", args -> onSecretEvent(args, 2));
        // Phone / group-call signaling from the backend → native call updates.
        socket.on("phone_call", args -> onCallEvent(args, 0));
        socket.on("phone_call_signaling", args -> onCallEvent(args, 1));
        socket.on("group_call", args -> onCallEvent(args, 2));
        // Group calls, participant lists, group-call connection events and this event all take the
        // same kind 2 path through groupCallUpdates.
        socket.on("group_call_participants", args -> onCallEvent(args, 2));
        // A group-call chat message from another participant → native update.
        socket.on("group_call_message", args -> {
            try {
                if (args.length != 0 && args[0] instanceof JSONObject) {
                    TLRPC.Update upd = RestBridge.getInstance(currentAccount)
                            .groupCallMessageUpdate((JSONObject) args[0]);
                    if (upd != null) {
                        TLRPC.TL_updates u = new TLRPC.TL_updates();
                        u.updates.add(upd);
                        u.date = (int) (System.currentTimeMillis() / 1000L);
                        deliver(u);
                    }
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
        socket.on("group_call_connection", args -> onCallEvent(args, 2));
        // Passes 1 to setRestConnectionState on disconnect, while the connect handler below passes
        // 3.
        socket.on("disconnect", args -> ConnectionsManager.getInstance(currentAccount)
                .setRestConnectionState(1));
        // The local copy lets the connect handler re-join rooms on the socket that fired, even if
        // the field has been replaced or nulled since.
        Socket thisSocket = socket;
        socket.on("connect", args -> {
            connectErrors = 0;
            ConnectionsManager.getInstance(currentAccount)
                    .setRestConnectionState(3);
            // Rooms added while the socket was down were only stored, so this loop is where they
            // are first emitted.
            for (String roomId : conversationRooms) {
                thisSocket.emit("join_conversation", roomId);
            }
            // Catch up: fetch dialogs as real TL_messages_dialogs and merge them in the vanilla way.
            refreshDialogs();
            // Re-fetch secret (encrypted) chats on every reconnect.
            syncSecretChats();
        });
        socket.on("connect_error", args -> {
            if (args.length > 0) {
                FileLog.d("SocketBridge connect error: " + args[0]);
            }
            // Only escalate to the fallback domain on a genuine unreachability;
            // other errors never trigger a domain flip — see ApiHost.isUnreachable.
            Throwable t = args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null;
            while (t != null && t.getCause() != null && t.getCause() != t) t = t.getCause();
            if (t == null || !ApiHost.isUnreachable(t)) return;
            // Require two consecutive unreachable failures before switching hosts.
            if (++connectErrors < 2) return;
            connectErrors = 0;
            // Unreachability is only reported while this socket still targets the preferred host.
            // If ApiHost has already moved on, the code skips straight to reconnecting.
            if (socketHost.equals(ApiHost.host())) {
                ApiHost.noteUnreachable(t);
            }
            // A reconnect happens only if the preferred host now differs from this socket's host.
            // Otherwise nothing more is done here, and Socket.IO's own reconnection keeps retrying
            // the same host.
            if (!socketHost.equals(ApiHost.host())) {
                Utilities.stageQueue.postRunnable(() -> {
                    // The field is read when the task runs, so the socket torn down here may
                    // differ from the one that raised the error.
                    Socket s = socket;
                    if (s != null) {
                        // Listeners are removed before disconnecting, so this teardown does not
                        // fire the disconnect handler. Nulling the field then makes connect's own
                        // disconnect call a no-op before it builds a socket for the new host.
                        s.off();
                        s.disconnect();
                        socket = null;
                    }
                    connect();
                });
            }
        });
        socket.connect();
    }

    public void joinConversation(String conversationId) {
        // Set.add returns false for an id already present, so each conversation is emitted at most
        // once per bridge. A null id is ignored.
        if (conversationId == null || !conversationRooms.add(conversationId)) return;
        Socket s = socket;
        // When the socket is down, the id is only stored here and is emitted later by the connect
        // handler.
        if (s != null && s.connected()) {
            s.emit("join_conversation", conversationId);
        }
    }

    /**
     * Events sent while disconnected are dropped, not queued.
     */
    public void emit(String event, JSONObject payload) {
        Socket s = socket;
        if (s != null && s.connected()) {
            s.emit(event, payload);
        }
    }

    public synchronized void disconnect() {
        if (socket != null) {
            socket.disconnect();
            // The client closes on its event thread, so the listeners are removed there after the
            // close; the disconnect event still reaches its handler.
            io.socket.thread.EventThread.exec(socket::off);
            // Clearing the field is what lets connect build a fresh socket instead of returning
            // early.
            socket = null;
        }
    }

    // ---- incoming events → TL updates --------------------------------------
    private void onNewMessage(Object... args) {
        // A first argument that is not a JSON object is ignored.
        if (args.length == 0 || !(args[0] instanceof JSONObject)) {
            return;
        }
        JSONObject msg = (JSONObject) args[0];
        handleNewMessage(msg, 0);
    }

    // While our own REST send is in flight, an incoming message is re-queued every
    // 250 ms (for up to 30 s) and only then applied through the normal path.
    private void handleNewMessage(JSONObject msg, int waited) {
        String eventId = msg.optString("_id", null);
        RestBridge bridge = RestBridge.getInstance(currentAccount);
        // Our own send echoed back: let the HTTP response own it.
        if (bridge.wasSentByThisDevice(eventId)) {
            return;
        }
        // waited counts milliseconds. After 120 retries waited reaches 30000 and the message is
        // applied even if the send is still pending. Each retry re-runs the echo check first, so
        // an echo confirmed during the wait is still dropped.
        if (bridge.isOwnSendInFlight() && waited < 30000) {
            Utilities.globalQueue.postRunnable(
                    () -> handleNewMessage(msg, waited + 250), 250);
            return;
        }
        try {
            String conversationId = msg.optString("conversationId", null);
            if (conversationId == null) {
                return;
            }
            RestBridge rest = RestBridge.getInstance(currentAccount);
            TLRPC.TL_updates updates = new TLRPC.TL_updates();

            // For an unknown conversation, registration writes users and chats into this batch's
            // lists, so deliver stores them before the message update refers to them.
            TLRPC.Peer peer = rest.resolvePeerForConversationId(conversationId);
            if (peer == null) {
                // Unknown conversation: register it from the event; if that fails,
                // re-sync the dialog list instead.
                peer = rest.registerConversationById(conversationId, updates.users, updates.chats);
                // When registration also fails, the message is not applied; the dialog re-sync is
                // expected to bring it in instead.
                if (peer == null) {
                    refreshDialogs();
                    return;
                }
                // The newly registered conversation is added to the joined rooms, so later events
                // for it arrive on this socket.
                rest.joinConversationRoom(conversationId);
            }
            TLRPC.Message tlMessage = rest.buildAnyMessage(msg, peer);
            // Mark incoming mentions as unread so the @ indicator is shown.
            if (tlMessage.mentioned && !tlMessage.out) {
                tlMessage.media_unread = true;
            }
            updates.updates.add(RestBridge.newMessageUpdateFor(tlMessage));
            // A chat-wallpaper service message also updates the peer's wallpaper.
            if (tlMessage instanceof TLRPC.TL_messageService
                    && ((TLRPC.TL_messageService) tlMessage).action instanceof TLRPC.TL_messageActionSetChatWallPaper) {
                TLRPC.TL_messageActionSetChatWallPaper wp =
                    (TLRPC.TL_messageActionSetChatWallPaper) ((TLRPC.TL_messageService) tlMessage).action;
                TL_update.TL_updatePeerWallpaper upd = new TL_update.TL_updatePeerWallpaper();
                upd.peer = tlMessage.peer_id;
                upd.wallpaper = wp.wallpaper;
                // The wallpaper counts as overridden when the action was not applied for both
                // sides.
                upd.wallpaper_overridden = !wp.for_both;
                if (upd.wallpaper != null) {
                    // Flag bit 0 is set only when a wallpaper is present, so a removal is sent
                    // without it.
                    upd.flags |= 1;
                }
                updates.updates.add(upd);
            }
            // The batch takes the message's own date instead of the current time, unlike the other
            // handlers.
            updates.date = tlMessage.date;
            updates.seq = 0;

            // Include the sender's user unless it's us.
            JSONObject sender = msg.optJSONObject("sender");
            String selfId = rest.getSelfMongoId();
            // The sender is added only when it has an "_id" and is not this account. Our own user
            // record is therefore never overwritten from an event payload.
            if (sender != null && sender.has("_id")) {
                String senderMongo = sender.getString("_id");
                if (!senderMongo.equals(selfId)) {
                    updates.users.add(rest.buildTLUser(sender, false));
                }
            }
            deliver(updates);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Peer read receipts: someone else read our messages → flip the sent-tick to read.
    private void onMessagesRead(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject o = (JSONObject) args[0];
            String conversationId = o.optString("conversationId", null);
            String readerId = o.optString("userId", null);
            if (conversationId == null || readerId == null) return;
            RestBridge rest = RestBridge.getInstance(currentAccount);
            if (readerId.equals(rest.getSelfMongoId())) return;   // ignore our own reads
            TLRPC.Peer peer = rest.resolvePeerForConversationId(conversationId);
            if (peer == null) return;
            TL_update.TL_updateReadHistoryOutbox upd = new TL_update.TL_updateReadHistoryOutbox();
            upd.peer = peer;
            // The payload names no message, so max_id Integer.MAX_VALUE marks every outgoing
            // message in that peer as read.
            upd.max_id = Integer.MAX_VALUE;
            upd.pts = 0;
            upd.pts_count = 0;
            TLRPC.TL_updates u = new TLRPC.TL_updates();
            u.updates.add(upd);
            u.date = (int) (System.currentTimeMillis() / 1000L);
            u.seq = 0;
            deliver(u);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Remember presence from the socket payload ({userId, isOnline, lastSeen}) and
    // surface it live via updateUserStatus.
    private void onUserStatusChange(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject o = (JSONObject) args[0];
            String mongoId = o.optString("userId", null);
            if (mongoId == null) return;
            boolean isOnline = o.optBoolean("isOnline", false);
            TL_update.TL_updateUserStatus upd = new TL_update.TL_updateUserStatus();
            upd.user_id = RestBridge.idFromMongoId(mongoId);
            if (isOnline) {
                TLRPC.TL_userStatusOnline online = new TLRPC.TL_userStatusOnline();
                // Online status is set to expire 60 seconds after now, so it runs out unless
                // another status event arrives.
                online.expires = (int) (System.currentTimeMillis() / 1000L) + 60;
                upd.status = online;
            } else {
                TLRPC.TL_userStatusOffline offline = new TLRPC.TL_userStatusOffline();
                String lastSeen = o.optString("lastSeen", null);
                // Without lastSeen, the offline time is set to the current moment.
                offline.expires = lastSeen != null ? RestBridge.parseIsoToEpochSeconds(lastSeen)
                        : (int) (System.currentTimeMillis() / 1000L);
                upd.status = offline;
            }
            // The status is stored in RestBridge before delivery, so RestBridge holds it for later
            // use as well as the live update.
            RestBridge.getInstance(currentAccount).rememberUserStatus(upd.user_id, upd.status);
            TLRPC.TL_updates u = new TLRPC.TL_updates();
            u.updates.add(upd);
            u.date = (int) (System.currentTimeMillis() / 1000L);
            u.seq = 0;
            deliver(u);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Typing indicators: PV → updateUserTyping; group/channel → updateChatUserTyping.
    private void onTyping(Object[] args, boolean start) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject o = (JSONObject) args[0];
            String conversationId = o.optString("conversationId", null);
            String userMongoId = o.optString("userId", null);
            if (conversationId == null || userMongoId == null) return;
            RestBridge rest = RestBridge.getInstance(currentAccount);
            if (userMongoId.equals(rest.getSelfMongoId())) return;   // never show our own typing
            TLRPC.Peer peer = rest.resolvePeerForConversationId(conversationId);
            if (peer == null) return;

            TLRPC.Update typing;
            // A private peer gets updateUserTyping keyed by the typer's id. Any other peer gets
            // updateChatUserTyping with the typer in from_id.
            if (peer instanceof TLRPC.TL_peerUser) {
                TL_update.TL_updateUserTyping ut = new TL_update.TL_updateUserTyping();
                ut.user_id = RestBridge.idFromMongoId(userMongoId);
                ut.action = start ? new TLRPC.TL_sendMessageTypingAction() : new TLRPC.TL_sendMessageCancelAction();
                typing = ut;
            } else {
                TL_update.TL_updateChatUserTyping ct = new TL_update.TL_updateChatUserTyping();
                // Channel peers carry chat_id 0, so their channel_id is used as the chat id.
                ct.chat_id = peer.chat_id != 0 ? peer.chat_id : peer.channel_id;
                TLRPC.TL_peerUser from = new TLRPC.TL_peerUser();
                from.user_id = RestBridge.idFromMongoId(userMongoId);
                ct.from_id = from;
                ct.action = start ? new TLRPC.TL_sendMessageTypingAction() : new TLRPC.TL_sendMessageCancelAction();
                typing = ct;
            }
            TLRPC.TL_updates u = new TLRPC.TL_updates();
            u.updates.add(typing);
            u.date = (int) (System.currentTimeMillis() / 1000L);
            u.seq = 0;
            deliver(u);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // { messageId, conversationId, reactions: [...] } → updateMessageReactions.
    private void onMessageReaction(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject o = (JSONObject) args[0];
            String mongoMsgId = o.optString("messageId", "");
            String conversationId = o.optString("conversationId", "");
            if (mongoMsgId.isEmpty() || conversationId.isEmpty()) return;
            RestBridge rest = RestBridge.getInstance(currentAccount);
            TLRPC.Peer peer = rest.resolvePeerForConversationId(conversationId);
            if (peer == null) return;
            JSONArray reactions = o.optJSONArray("reactions");
            // The reaction list is recorded even when absent, in which case null is passed to
            // rememberMyReaction.
            rest.rememberMyReaction(mongoMsgId, reactions);
            TLRPC.TL_updates u = new TLRPC.TL_updates();
            // The message's 24-character id is mapped to the same 32-bit id that
            // idFromMongoIdInt32 yields in the delete and pin handlers, so all three address the
            // same local message.
            u.updates.add(rest.reactionsUpdate(peer, RestBridge.idFromMongoIdInt32(mongoMsgId), reactions));
            u.date = (int) (System.currentTimeMillis() / 1000L);
            deliver(u);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // { messageId, conversationId } → updateDeleteMessages / updateDeleteChannelMessages.
    private void onMessageDeleted(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject o = (JSONObject) args[0];
            String mongoMsgId = o.optString("messageId", "");
            String conversationId = o.optString("conversationId", "");
            if (mongoMsgId.isEmpty() || conversationId.isEmpty()) return;
            TLRPC.Peer peer = RestBridge.getInstance(currentAccount).resolvePeerForConversationId(conversationId);
            if (peer == null) return;
            // The 32-bit id must match the one assigned when the message was built, or the delete
            // matches nothing locally.
            int id = RestBridge.idFromMongoIdInt32(mongoMsgId);
            TLRPC.TL_updates u = new TLRPC.TL_updates();
            // Channel deletions need the channel id; any other peer sends a plain id list with no
            // peer.
            if (peer.channel_id != 0) {
                TL_update.TL_updateDeleteChannelMessages upd = new TL_update.TL_updateDeleteChannelMessages();
                upd.channel_id = peer.channel_id;
                upd.messages.add(id);
                u.updates.add(upd);
            } else {
                TL_update.TL_updateDeleteMessages upd = new TL_update.TL_updateDeleteMessages();
                upd.messages.add(id);
                u.updates.add(upd);
            }
            u.date = (int) (System.currentTimeMillis() / 1000L);
            deliver(u);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Always starts at the main list, folder 0. The archive is reached from there only when the
     * main list contains a folder entry.
     */
    private void refreshDialogs() {
        syncDialogs(0);
    }

    // Fetches the dialog list of a folder and merges it; if the main list contains
    // an archive folder, the archive (folder 1) is synced as well.
    private void syncDialogs(int folderId) {
        try {
            TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
            // At most 100 dialogs are fetched per call, and no further pages are requested here.
            req.limit = 100;
            req.offset_peer = new TLRPC.TL_inputPeerEmpty();
            if (folderId != 0) {
                // Flag bit 1 marks folder_id as present, so the main list sends no folder at all.
                req.flags |= 2;
                req.folder_id = folderId;
            }
            ConnectionsManager.getInstance(currentAccount).sendRequest(req, (res, err) -> {
                // Errors and unexpected response types are ignored, and the local dialog list is
                // left as it was.
                if (!(res instanceof TLRPC.messages_Dialogs)) return;
                TLRPC.messages_Dialogs dialogs = (TLRPC.messages_Dialogs) res;
                boolean hasArchivedFolder = false;
                for (TLRPC.Dialog dialog : dialogs.dialogs) {
                    if (dialog instanceof TLRPC.TL_dialogFolder) {
                        hasArchivedFolder = true;
                        break;
                    }
                }
                AccountInstance.getInstance(currentAccount).getMessagesController().mergeServerDialogs(dialogs, folderId);
                // The recursion is at most one level deep, because the archive call passes folder
                // 1 and never triggers another sync.
                if (folderId == 0 && hasArchivedFolder) syncDialogs(1);
            });
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Persist → publish a TL_updates through the vanilla client on the stage queue.
    private void deliver(TLRPC.Updates updates) {
        // Users and chats go into memory, then into storage, and only then does processUpdateArray
        // run, so the updates can refer to peers already known. Running everything on the stage
        // queue keeps batches in the order they were posted.
        Utilities.stageQueue.postRunnable(() -> {
            try {
                MessagesController mc = AccountInstance.getInstance(currentAccount).getMessagesController();
                mc.putUsers(updates.users, false);
                mc.putChats(updates.chats, false);
                AccountInstance.getInstance(currentAccount).getMessagesStorage()
                        .putUsersAndChats(updates.users, updates.chats, true, true);
                mc.processUpdateArray(updates.updates, updates.users, updates.chats, false, updates.date);
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }

    // ---- secret (encrypted device-to-device) chats -------------------------
    /** {@code kind}: 0 = secret_chat, 1 = secret_message, 2 = secret_typing. */
    private void onSecretEvent(Object[] args, int kind) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject p = (JSONObject) args[0];
            RestBridge bridge = RestBridge.getInstance(currentAccount);
            TLRPC.TL_updates u;
            // Any kind other than 0 or 1 is treated as typing.
            if (kind == 0) u = bridge.secretChatUpdatesFromSocket(p);
            else if (kind == 1) u = bridge.secretMessageUpdatesFromSocket(p);
            else u = bridge.secretTypingFromSocket(p);
            if (!u.updates.isEmpty()) {
                deliver(u);
                // Only a non-empty message batch is acknowledged. A payload without "qts"
                // acknowledges 0.
                if (kind == 1) bridge.secretAck(p.optInt("qts"));   // only messages are acknowledged
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Re-fetch secret (encrypted) chats from the server on every (re)connect, deliver
    // them through the vanilla pipeline and acknowledge the highest received qts.
    private void syncSecretChats() {
        // The fetch runs on a new thread started on each connect, keeping it off the socket event
        // thread.
        new Thread(() -> {
            try {
                RestBridge bridge = RestBridge.getInstance(currentAccount);
                TLRPC.TL_updates u = bridge.secretSyncUpdates();
                if (!u.updates.isEmpty()) {
                    deliver(u);
                    int maxQts = 0;
                    // Takes the highest qts among encrypted-message updates. For example, qts 5, 9
                    // and 7 produce an ack of 9. A batch with no such updates sends no ack.
                    for (TLRPC.Update x : u.updates) {
                        if (x instanceof TL_update.TL_updateNewEncryptedMessage) {
                            maxQts = Math.max(maxQts, ((TL_update.TL_updateNewEncryptedMessage) x).qts);
                        }
                    }
                    if (maxQts > 0) bridge.secretAck(maxQts);
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
        }).start();
    }

    // ---- gifts (StarGiftsProfile sync) -------------------------------------
    private void onGiftsChanged(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject p = (JSONObject) args[0];
            String mongoId = p.optString("userId", "");
            if (mongoId.isEmpty()) return;
            long uid = RestBridge.idFromMongoId(mongoId);
            // A count of -1 means the field was absent. The cached count is then left alone, but
            // the gift lists are still invalidated.
            int count = p.optInt("count", -1);
            AndroidUtilities.runOnUIThread(() -> {
                TLRPC.UserFull userFull = MessagesController.getInstance(currentAccount).getUserFull(uid);
                // Keep the cached UserFull gift count in sync.
                if (userFull != null && count >= 0) {
                    userFull.stargifts_count = count;
                    // Flag bit 8 of flags2 tracks whether any gifts exist, so it follows the
                    // count: set above 0, cleared at 0.
                    if (count > 0) userFull.flags2 |= (1 << 8);
                    else userFull.flags2 &= ~(1 << 8);
                }
                // Invalidate the cached gift lists so they are re-fetched on next use.
                StarsController sc = StarsController.getInstance(currentAccount);
                StarsController.GiftsList list = sc.getProfileGiftsList(uid, false);
                if (list != null) list.invalidate(true);
                StarsController.GiftsCollections coll = sc.giftCollections.get(uid);
                if (coll != null) coll.invalidate(false);
                // The profile notification is posted only when a cached UserFull exists to show.
                if (userFull != null) NotificationCenter.getInstance(currentAccount)
                        .postNotificationName(NotificationCenter.userInfoDidLoad, uid, userFull);
            });
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Profile edits from another device → a full TLRPC.User so the vanilla
    // client's cached record updates live.
    private void onUserUpdated(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject p = (JSONObject) args[0];
            if (!p.has("_id")) return;
            RestBridge bridge = RestBridge.getInstance(currentAccount);
            TLRPC.TL_updates u = new TLRPC.TL_updates();
            String selfMongo = bridge.getSelfMongoId();
            // The second argument is true when the payload describes this account itself.
            TLRPC.User tu = bridge.buildTLUser(p, p.getString("_id").equals(selfMongo));
            TLRPC.User prev = MessagesController.getInstance(currentAccount).getUser(tu.id);
            // The socket payload can omit fields it didn't change (e.g. phone, presence,
            // username). Carry them over from the cached user so the overwriting
            // putUser doesn't blank them.
            if (prev != null) {
                // The flag bit is restored together with each carried-over field, so the overwrite
                // keeps the field marked as present.
                if (tu.phone == null && prev.phone != null) {
                    tu.phone = prev.phone;
                    tu.flags |= 1 << 4;
                }
                // Status is carried over only when the payload has neither presence field; either
                // one means the payload defines the status itself.
                if (!p.has("isOnline") && !p.has("lastSeen") && prev.status != null) {
                    tu.status = prev.status; tu.flags |= 1 << 6;
                }
                if (!p.has("username") && prev.username != null) {
                    tu.username = prev.username;
                    tu.usernames = prev.usernames;
                    tu.flags |= 1 << 3;
                    // flags2 bit 0 is set only when the carried-over username list is non-empty.
                    if (!tu.usernames.isEmpty()) tu.flags2 |= 1;
                }
                // Keep the cached bot info version when the payload carries no "about".
                if (!p.has("about") && prev.bot) {
                    tu.bot_info_version = prev.bot_info_version;
                }
                // A user stays a contact if either the cache or the payload says so.
                // mutual_contact is always taken from the cache.
                tu.contact = prev.contact || tu.contact;
                tu.mutual_contact = prev.mutual_contact;
            }
            u.users.add(tu);
            u.date = (int) (System.currentTimeMillis() / 1000L);
            deliver(u);
            // Name and avatar refreshes are requested on the UI thread, separately from the
            // stage-queue task that deliver posts.
            AndroidUtilities.runOnUIThread(() -> AccountInstance.getInstance(currentAccount).getNotificationCenter()
                    .postNotificationName(NotificationCenter.updateInterfaces,
                            MessagesController.UPDATE_MASK_NAME | MessagesController.UPDATE_MASK_AVATAR));
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Group/channel changes → a full native chat, stored and published to the UI.
    private void onConversationUpdated(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject p = (JSONObject) args[0];
            // A payload without "type" counts as private, and private conversations are ignored
            // here.
            String type = p.optString("type", "private");
            if (!"group".equals(type) && !"channel".equals(type)) return;
            RestBridge bridge = RestBridge.getInstance(currentAccount);
            ArrayList<TLRPC.Chat> chats = new ArrayList<>();
            bridge.buildConversationChat(p, chats);
            if (chats.isEmpty()) return;
            // Keep the cached admin/creator map current when the payload carries owner/admins.
            if (p.has("owner") && p.has("admins")) bridge.refreshAdminCache(p);
            // No update array is involved: the chats are stored in memory and on disk on the stage
            // queue, and then the UI is told to redraw chats.
            Utilities.stageQueue.postRunnable(() -> {
                AccountInstance.getInstance(currentAccount).getMessagesController().putChats(chats, false);
                AccountInstance.getInstance(currentAccount).getMessagesStorage()
                        .putUsersAndChats(null, chats, true, true);
                AndroidUtilities.runOnUIThread(() -> AccountInstance.getInstance(currentAccount).getNotificationCenter()
                        .postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_CHAT));
            });
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /** {@code kind}: 0 = phone_call, 1 = phone_call_signaling, 2 = group_call(+participants). */
    private void onCallEvent(Object[] args, int kind) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject p = (JSONObject) args[0];
            RestBridge bridge = RestBridge.getInstance(currentAccount);
            TLRPC.TL_updates u;
            if (kind == 0) {
                u = bridge.phoneCallUpdatesFromSocket(p);
            } else if (kind == 1) {
                u = bridge.phoneCallSignalingFromSocket(p);
            } else {
                // Group-call updates are built with null as the second argument.
                u = bridge.groupCallUpdates(p, null);
            }
            if (!u.updates.isEmpty()) {
                deliver(u);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    // Removed from a group/channel → synthesize the forbidden chat + mutation updates.
    private void onRemovedFromConversation(Object... args) {
        try {
            // The payload is the conversation id itself, not a JSON object, so it is converted
            // with String.valueOf.
            if (args.length == 0 || args[0] == null) return;
            String conversationId = String.valueOf(args[0]);
            RestBridge bridge = RestBridge.getInstance(currentAccount);
            TLRPC.Peer peer = bridge.resolvePeerForConversationId(conversationId);
            // Private conversations are skipped; only group or channel peers have a chat id to
            // forbid.
            if (peer == null || (peer.channel_id == 0 && peer.chat_id == 0)) return;
            long chatId = peer.channel_id != 0 ? peer.channel_id : peer.chat_id;
            TLRPC.Chat chat = AccountInstance.getInstance(currentAccount)
                    .getMessagesController().getChat(chatId);
            TLRPC.TL_updates u = new TLRPC.TL_updates();
            // A channelForbidden is built when the chat is unknown, cached as a channel, or
            // addressed as a channel. For example, a chat_id peer with no cached chat gets a
            // channelForbidden with an empty title and access_hash 0.
            if (chat == null || chat instanceof TLRPC.TL_channel || peer.channel_id != 0) {
                TLRPC.TL_channelForbidden forbidden = new TLRPC.TL_channelForbidden();
                forbidden.id = chatId;
                forbidden.access_hash = chat != null ? chat.access_hash : 0;
                forbidden.title = chat != null ? chat.title : "";
                forbidden.broadcast = chat != null && chat.broadcast;
                forbidden.megagroup = chat != null && chat.megagroup;
                u.chats.add(forbidden);
                TL_update.TL_updateChannel upd = new TL_update.TL_updateChannel();
                upd.channel_id = chatId;
                u.updates.add(upd);
            } else {
                // chat cannot be null here, because a null chat took the first branch.
                TLRPC.TL_chatForbidden forbidden = new TLRPC.TL_chatForbidden();
                forbidden.id = chatId;
                forbidden.title = chat.title;
                u.chats.add(forbidden);
                TL_update.TL_updateChat upd = new TL_update.TL_updateChat();
                upd.chat_id = chatId;
                u.updates.add(upd);
            }
            u.date = (int) (System.currentTimeMillis() / 1000L);
            deliver(u);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private void onPinsUpdated(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject p = (JSONObject) args[0];
            String conv = p.optString("conversationId", "");
            RestBridge bridge = RestBridge.getInstance(currentAccount);
            TLRPC.Peer peer = bridge.resolvePeerForConversationId(conv);
            if (peer == null) return;
            Set<Integer> now = new HashSet<>();
            JSONArray arr = p.optJSONArray("pinnedMessages");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                Object e = arr.opt(i);
                String mid = e instanceof JSONObject ? ((JSONObject) e).optString("_id", "") : String.valueOf(e);
                // Only 24-character ids are accepted; any other entry is skipped and never counted
                // as pinned.
                if (mid.length() == 24) {
                    now.add(RestBridge.idFromMongoIdInt32(mid));
                    bridge.rememberMessageId(mid);
                }
            }
            // put swaps in the new set and returns the old one. On the first event for a
            // conversation nothing came before, so every id counts as pinned and none as unpinned.
            // For example, before {1,2} and now {2,3} gives pinned [3] and unpinned [1].
            Set<Integer> before = pinnedByConversation.put(conv, now);
            ArrayList<Integer> pinned = new ArrayList<>(), unpinned = new ArrayList<>();
            for (Integer id : now) if (before == null || !before.contains(id)) pinned.add(id);
            if (before != null) for (Integer id : before) if (!now.contains(id)) unpinned.add(id);

            TLRPC.TL_updates u = new TLRPC.TL_updates();
            if (!pinned.isEmpty()) u.updates.add(pinUpdate(peer, pinned, true));
            if (!unpinned.isEmpty()) u.updates.add(pinUpdate(peer, unpinned, false));
            // An event that changes no pins delivers nothing, though the stored set is still
            // replaced.
            if (u.updates.isEmpty()) return;
            u.date = (int) (System.currentTimeMillis() / 1000L);
            deliver(u);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Channel peers get the channel variant keyed by channel_id; every other peer gets the
     * peer-based variant.
     */
    private static TLRPC.Update pinUpdate(TLRPC.Peer peer, ArrayList<Integer> ids, boolean pinned) {
        if (peer.channel_id != 0) {
            TL_update.TL_updatePinnedChannelMessages u = new TL_update.TL_updatePinnedChannelMessages();
            u.channel_id = peer.channel_id;
            u.messages.addAll(ids);
            u.pinned = pinned;
            return u;
        }
        TL_update.TL_updatePinnedMessages u = new TL_update.TL_updatePinnedMessages();
        u.peer = peer;
        u.messages.addAll(ids);
        u.pinned = pinned;
        return u;
    }

    private void onMessageUpdated(Object... args) {
        try {
            if (args.length == 0 || !(args[0] instanceof JSONObject)) return;
            JSONObject p = (JSONObject) args[0];
            JSONObject full = p.optJSONObject("fullMessage");
            if (full == null) return;
            // The conversation id comes from fullMessage, falling back to the top-level field and
            // then to "".
            String conversationId = full.optString("conversationId", p.optString("conversationId", ""));
            RestBridge bridge = RestBridge.getInstance(currentAccount);
            TLRPC.Peer peer = bridge.resolvePeerForConversationId(conversationId);
            if (peer == null) return;
            // Edits are always built as a plain TL_message through buildTLMessage, unlike new
            // messages, which go through buildAnyMessage.
            TLRPC.TL_message msg = bridge.buildTLMessage(full, peer);
            TLRPC.TL_updates u = new TLRPC.TL_updates();
            u.updates.add(RestBridge.editUpdateFor(msg));
            u.date = (int) (System.currentTimeMillis() / 1000L);
            deliver(u);
        } catch (Exception e) {
            FileLog.e(e);
        }
    }
}
