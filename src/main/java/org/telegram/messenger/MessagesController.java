/*
 * Keeps one in-memory store per account, filled along two paths. mergeServerDialogs replaces a
 * folder's dialog list with a server snapshot, and processUpdateArray applies single updates to
 * messages, dialogs, typing sets, calls and the rest. Both synchronize on the controller, so a
 * merge and an update batch never interleave, and both end by posting one NotificationCenter event
 * that observers get on the UI thread. Dialog ids from dialogId key most maps. loadRemoteFilters
 * rebuilds folder filters on a worker thread, using only peers RestBridge has already mapped.
 */
package org.telegram.messenger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.telegram.tgnet.RestBridge;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;

// The account's state in memory: users, chats, dialogs and what the updates change in them.
public class MessagesController {

    /**
     * Distinct bits, so several can be OR-ed into one mask.
     */
    public static final int UPDATE_MASK_NAME = 1;
    public static final int UPDATE_MASK_AVATAR = 2;
    public static final int UPDATE_MASK_CHAT = 4;

    /**
     * Four account slots; getInstance with any other number throws ArrayIndexOutOfBoundsException.
     */
    private static final MessagesController[] instances = new MessagesController[4];
    private final int currentAccount;

    public final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.UserFull> fullUsers = new ConcurrentHashMap<>();
    /**
     * Folder id to its dialog list in server order; folder 0's list also gets the dialogs that
     * getDialog creates on the fly.
     */
    public final ConcurrentHashMap<Integer, ArrayList<TLRPC.Dialog>> dialogsByFolder = new ConcurrentHashMap<>();
    /**
     * Dialog id to dialog across all folders; archive folder entries are kept out of it.
     */
    public final ConcurrentHashMap<Long, TLRPC.Dialog> dialogs_dict = new ConcurrentHashMap<>();
    /**
     * Dialog id to its cached messages, at most one entry per message id.
     */
    public final ConcurrentHashMap<Long, ArrayList<TLRPC.Message>> dialogMessages = new ConcurrentHashMap<>();
    /**
     * Dialog id to the user ids currently shown as typing there.
     */
    public final ConcurrentHashMap<Long, Set<Long>> printingUsers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Set<Integer>> pinnedMessages = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.WallPaper> wallpapers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.DraftMessage> drafts = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Set<Integer>> scheduledMessages = new ConcurrentHashMap<>();
    /**
     * loadRemoteFilters replaces this whole list rather than changing it in place, so a reader
     * holding the old list sees it unchanged.
     */
    public volatile ArrayList<TLRPC.TL_dialogFilter> dialogFilters = new ArrayList<>();
    public final ConcurrentHashMap<Integer, TLRPC.EncryptedChat> encryptedChats = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, ArrayList<TLRPC.EncryptedMessage>> encryptedMessages = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.PhoneCall> phoneCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, ArrayList<byte[]>> callSignaling = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.GroupCall> groupCalls = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Set<Long>> groupCallParticipants = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, ArrayList<TLRPC.TL_updateGroupCallChatMessage>> groupCallMessages = new ConcurrentHashMap<>();

    public static synchronized MessagesController getInstance(int num) {
        if (instances[num] == null) {
            instances[num] = new MessagesController(num);
        }
        return instances[num];
    }

    private MessagesController(int num) {
        currentAccount = num;
    }

    // Users are positive dialog ids, groups and channels negative.
    public static long dialogId(TLRPC.Peer peer) {
        // Example: user_id 7 gives 7, chat_id 9 gives -9 and channel_id 12 gives -12; a peer with
        // all three at zero gives 0.
        return peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    public void putUsers(ArrayList<TLRPC.User> users, boolean fromCache) {
        // A null list adds nothing, and a user whose id is already present is overwritten by the
        // newer object.
        for (int i = 0; users != null && i < users.size(); i++) {
            this.users.put(users.get(i).id, users.get(i));
        }
    }

    public void putChats(ArrayList<TLRPC.Chat> chats, boolean fromCache) {
        for (int i = 0; chats != null && i < chats.size(); i++) {
            this.chats.put(chats.get(i).id, chats.get(i));
        }
    }

    public TLRPC.User getUser(Long id) {
        return users.get(id);
    }

    public TLRPC.Chat getChat(Long id) {
        return chats.get(id);
    }

    public TLRPC.UserFull getUserFull(long id) {
        return fullUsers.get(id);
    }

    // A folder's dialogs become the server's list; its messages replace the cached ones.
    public synchronized void mergeServerDialogs(TLRPC.messages_Dialogs res, int folderId) {
        // Users, chats and messages are stored before the dialog list changes; each message
        // replaces any cached one with the same id in its dialog.
        putUsers(res.users, false);
        putChats(res.chats, false);
        for (TLRPC.Message message : res.messages) {
            putMessage(dialogId(message.peer_id), message);
        }
        // The list is copied, so later changes to res.dialogs do not reach it; the previous list
        // that put returns is purged below.
        ArrayList<TLRPC.Dialog> old = dialogsByFolder.put(folderId, new ArrayList<>(res.dialogs));
        for (int i = 0; old != null && i < old.size(); i++) {
            // The two-argument remove drops an id only while it still maps to this old object, so
            // a dialog stored under the same id by another folder's merge survives.
            dialogs_dict.remove(old.get(i).id, old.get(i));
        }
        for (TLRPC.Dialog dialog : res.dialogs) {
            // The archive entry stays only in the folder list and never enters dialogs_dict.
            if (!(dialog instanceof TLRPC.TL_dialogFolder)) {
                dialogs_dict.put(dialog.id, dialog);
            }
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload, folderId);
    }

    private TLRPC.Dialog getDialog(long dialogId) {
        // An unknown dialog is created with only its id and appended to folder 0's list, so
        // updates for a conversation not loaded yet still have a dialog to change.
        return dialogs_dict.computeIfAbsent(dialogId, id -> {
            TLRPC.Dialog dialog = new TLRPC.Dialog();
            dialog.id = id;
            dialogsByFolder.computeIfAbsent(0, f -> new ArrayList<>()).add(dialog);
            return dialog;
        });
    }

    private ArrayList<TLRPC.Message> messages(long dialogId) {
        return dialogMessages.computeIfAbsent(dialogId, id -> new ArrayList<>());
    }

    private TLRPC.Message findMessage(long dialogId, int id) {
        // Linear scan that gives null when the dialog has no message with that id.
        return messages(dialogId).stream().filter(message -> message.id == id).findFirst().orElse(null);
    }

    private void putMessage(long dialogId, TLRPC.Message message) {
        // A message with the same id is removed first, so the list keeps one entry per id and the
        // newest copy goes to the end.
        messages(dialogId).remove(findMessage(dialogId, message.id));
        messages(dialogId).add(message);
    }

    public synchronized void processUpdateArray(ArrayList<TLRPC.Update> updates, ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats, boolean fromGetDifference, int date) {
        // Updates are applied in list order; a type that matches no branch changes nothing but
        // still goes out in the final notification.
        for (TLRPC.Update update : updates) {
            if (update instanceof TLRPC.TL_updateNewMessage u) {
                // The channel variants that RestBridge creates are subclasses of this type, so
                // they take this branch too.
                long did = dialogId(u.message.peer_id);
                putMessage(did, u.message);
                TLRPC.Dialog dialog = getDialog(did);
                // The new message becomes the top message whatever its date; only incoming
                // messages raise the unread count, and an outgoing one adds 0.
                dialog.top_message = u.message.id;
                dialog.unread_count += u.message.out ? 0 : 1;
            } else if (update instanceof TLRPC.TL_updateEditMessage u) {
                putMessage(dialogId(u.message.peer_id), u.message);
            } else if (update instanceof TL_update.TL_updateDeleteChannelMessages u) {
                // A channel delete names its channel, so only dialog -channel_id is searched; the
                // plain delete below carries no dialog and scans every cached list.
                messages(-u.channel_id).removeIf(m -> u.messages.contains(m.id));
            } else if (update instanceof TL_update.TL_updateDeleteMessages u) {
                dialogMessages.values().forEach(list -> list.removeIf(m -> u.messages.contains(m.id)));
            } else if (update instanceof TL_update.TL_updateReadHistoryOutbox u) {
                TLRPC.Dialog dialog = getDialog(dialogId(u.peer));
                // Math.max stops an older read update that arrives late from moving the read mark
                // back.
                dialog.read_outbox_max_id = Math.max(dialog.read_outbox_max_id, u.max_id);
            } else if (update instanceof TL_update.TL_updateUserStatus u && getUser(u.user_id) != null) {
                // Reached only for users in the users map; statuses for any other user are
                // dropped.
                getUser(u.user_id).status = u.status;
            } else if (update instanceof TL_update.TL_updateUserTyping u) {
                // A cancel action removes the user from the dialog's typing set and any other
                // action adds it; group typing is keyed by the negative chat id.
                toggle(typing(u.user_id), u.user_id, !(u.action instanceof TLRPC.TL_sendMessageCancelAction));
            } else if (update instanceof TL_update.TL_updateChatUserTyping u) {
                toggle(typing(-u.chat_id), u.from_id.user_id, !(u.action instanceof TLRPC.TL_sendMessageCancelAction));
            } else if (update instanceof TLRPC.TL_updateMessageReactions u) {
                // Reactions for a message that is not cached are dropped.
                TLRPC.Message message = findMessage(dialogId(u.peer), u.msg_id);
                if (message != null) {
                    message.reactions = u.reactions;
                }
            } else if (update instanceof TL_update.TL_updatePinnedMessages u) {
                // Channel pins key the dialog by -channel_id; other pins go through dialogId of
                // their peer.
                long did = u instanceof TL_update.TL_updatePinnedChannelMessages c ? -c.channel_id : dialogId(u.peer);
                for (int id : u.messages) {
                    TLRPC.Message message = findMessage(did, id);
                    if (message != null) {
                        message.pinned = u.pinned;
                    }
                    // The set of pinned ids changes even when the message itself is not cached.
                    toggle(pinnedMessages.computeIfAbsent(did, k -> new HashSet<>()), id, u.pinned);
                }
            } else if (update instanceof TLRPC.TL_updateDraftMessage u) {
                // Because the entry is removed first, a draft with empty text leaves no entry at
                // all.
                drafts.remove(dialogId(u.peer));
                if (!u.draft.message.isEmpty()) {
                    drafts.put(dialogId(u.peer), u.draft);
                }
            } else if (update instanceof TLRPC.TL_updateDeleteScheduledMessages u) {
                // A dialog with no scheduled set gets a throwaway empty set, so the removal
                // changes nothing.
                scheduledMessages.getOrDefault(dialogId(u.peer), new HashSet<>()).removeAll(u.messages);
            } else if (update instanceof TLRPC.TL_updateEncryption u) {
                // A later state of the same chat id replaces the earlier object.
                encryptedChats.put(u.chat.id, u.chat);
            } else if (update instanceof TL_update.TL_updateNewEncryptedMessage u) {
                encryptedMessages.computeIfAbsent(u.message.chat_id, id -> new ArrayList<>()).add(u.message);
            } else if (update instanceof TLRPC.TL_updateEncryptedChatTyping u && encryptedChats.containsKey(u.chat_id)) {
                // Encrypted dialogs are the chat id shifted into the high word; the typing user is
                // the chat's other side.
                TLRPC.EncryptedChat chat = encryptedChats.get(u.chat_id);
                long selfId = RestBridge.idFromMongoId(RestBridge.getInstance(currentAccount).getSelfMongoId());
                // Example: chat id 5 gives dialog 21474836480. This branch only ever adds the
                // typing user and never removes one.
                toggle(typing((long) chat.id << 32), chat.admin_id == selfId ? chat.participant_id : chat.admin_id, true);
            } else if (update instanceof TLRPC.TL_updatePhoneCall u) {
                phoneCalls.put(u.phone_call.id, u.phone_call);
            } else if (update instanceof TLRPC.TL_updatePhoneCallSignalingData u) {
                // Signaling chunks are appended per call id in arrival order.
                callSignaling.computeIfAbsent(u.phone_call_id, id -> new ArrayList<>()).add(u.data);
            } else if (update instanceof TLRPC.TL_updateGroupCall u) {
                groupCalls.put(u.call.id, u.call);
            } else if (update instanceof TLRPC.TL_updateGroupCallParticipants u) {
                for (TLRPC.TL_groupCallParticipant participant : u.participants) {
                    // A join adds the user id to the call's set and a leave removes it; the set
                    // comes from ConcurrentHashMap, so other threads can iterate it while it
                    // changes.
                    toggle(groupCallParticipants.computeIfAbsent(u.call_id, id -> ConcurrentHashMap.newKeySet()), participant.user_id, !participant.left);
                }
            } else if (update instanceof TLRPC.TL_updateGroupCallChatMessage u) {
                // Messages pile up per call id in arrival order.
                groupCallMessages.computeIfAbsent(u.call_id, id -> new ArrayList<>()).add(u);
            } else if (update instanceof TL_update.TL_updatePeerWallpaper u) {
                // Same remove-then-put as drafts, so a null wallpaper clears the dialog's entry.
                wallpapers.remove(dialogId(u.peer));
                if (u.wallpaper != null) {
                    wallpapers.put(dialogId(u.peer), u.wallpaper);
                }
            }
        }
        // Posted once after the loop, so observers on the UI thread see every update of the batch
        // already applied.
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updatesApplied, updates);
    }

    private Set<Long> typing(long dialogId) {
        return printingUsers.computeIfAbsent(dialogId, id -> ConcurrentHashMap.newKeySet());
    }

    private static <T> void toggle(Set<T> set, T value, boolean add) {
        // true inserts the value and false removes it; either does nothing when the set already
        // agrees.
        if (add) {
            set.add(value);
        } else {
            set.remove(value);
        }
    }

    // The backend's folders: [{_id, title, conversations: [conversation ids]}].
    public void loadRemoteFilters(boolean force) {
        // Runs on globalQueue, so the caller returns at once and its thread never waits on the
        // request.
        Utilities.globalQueue.postRunnable(() -> {
            try {
                RestBridge rest = RestBridge.getInstance(currentAccount);
                JSONArray folders = (JSONArray) rest.request("GET", "/folders", null);
                ArrayList<TLRPC.TL_dialogFilter> filters = new ArrayList<>();
                for (int i = 0; i < folders.length(); i++) {
                    TLRPC.TL_dialogFilter filter = new TLRPC.TL_dialogFilter();
                    // Filter ids are the low 31 bits of the folder's id.
                    filter.id = RestBridge.idFromMongoIdInt32(folders.getJSONObject(i).getString("_id"));
                    filter.title = folders.getJSONObject(i).optString("title");
                    JSONArray conversations = folders.getJSONObject(i).optJSONArray("conversations");
                    for (int j = 0; conversations != null && j < conversations.length(); j++) {
                        // Only conversations RestBridge has already mapped resolve to a peer,
                        // whether from loaded dialogs or a fetched conversation; others are left
                        // out of the filter.
                        TLRPC.Peer peer = rest.resolvePeerForConversationId(conversations.getString(j));
                        if (peer != null) {
                            filter.include_peers.add(peer);
                        }
                    }
                    filters.add(filter);
                }
                // Swapped in only after every folder has parsed; any failure above keeps the
                // previous filters and is just logged.
                dialogFilters = filters;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogFiltersUpdated);
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }
}
