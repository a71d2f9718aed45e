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

    public static final int UPDATE_MASK_NAME = 1;
    public static final int UPDATE_MASK_AVATAR = 2;
    public static final int UPDATE_MASK_CHAT = 4;

    private static final MessagesController[] instances = new MessagesController[4];
    private final int currentAccount;

    public final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.UserFull> fullUsers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, ArrayList<TLRPC.Dialog>> dialogsByFolder = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.Dialog> dialogs_dict = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, ArrayList<TLRPC.Message>> dialogMessages = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Set<Long>> printingUsers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Set<Integer>> pinnedMessages = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.WallPaper> wallpapers = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, TLRPC.DraftMessage> drafts = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Set<Integer>> scheduledMessages = new ConcurrentHashMap<>();
    public final ArrayList<TLRPC.TL_dialogFilter> dialogFilters = new ArrayList<>();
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
        return peer.user_id != 0 ? peer.user_id : -(peer.chat_id != 0 ? peer.chat_id : peer.channel_id);
    }

    public void putUsers(ArrayList<TLRPC.User> users, boolean fromCache) {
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
        putUsers(res.users, false);
        putChats(res.chats, false);
        for (TLRPC.Message message : res.messages) {
            putMessage(MessagesController.dialogId(message.peer_id), message);
        }
        ArrayList<TLRPC.Dialog> old = dialogsByFolder.put(folderId, new ArrayList<>(res.dialogs));
        for (int i = 0; old != null && i < old.size(); i++) {
            dialogs_dict.remove(old.get(i).id, old.get(i));
        }
        for (TLRPC.Dialog dialog : res.dialogs) {
            if (!(dialog instanceof TLRPC.TL_dialogFolder)) {
                dialogs_dict.put(dialog.id, dialog);
            }
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload, folderId);
    }

    private TLRPC.Dialog getDialog(long dialogId) {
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
        for (TLRPC.Message message : messages(dialogId)) {
            if (message.id == id) {
                return message;
            }
        }
        return null;
    }

    private void putMessage(long dialogId, TLRPC.Message message) {
        messages(dialogId).remove(findMessage(dialogId, message.id));
        messages(dialogId).add(message);
    }

    public synchronized void processUpdateArray(ArrayList<TLRPC.Update> updates, ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats, boolean fromGetDifference, int date) {
        for (TLRPC.Update update : updates) {
            if (update instanceof TLRPC.TL_updateNewMessage) {
                TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                long did = dialogId(message.peer_id);
                putMessage(did, message);
                TLRPC.Dialog dialog = getDialog(did);
                dialog.top_message = message.id;
                if (!message.out) {
                    dialog.unread_count++;
                }
            } else if (update instanceof TLRPC.TL_updateEditMessage) {
                TLRPC.Message message = ((TLRPC.TL_updateEditMessage) update).message;
                putMessage(dialogId(message.peer_id), message);
            } else if (update instanceof TL_update.TL_updateDeleteChannelMessages) {
                TL_update.TL_updateDeleteChannelMessages delete = (TL_update.TL_updateDeleteChannelMessages) update;
                messages(-delete.channel_id).removeIf(m -> delete.messages.contains(m.id));
            } else if (update instanceof TL_update.TL_updateDeleteMessages) {
                for (ArrayList<TLRPC.Message> list : dialogMessages.values()) {
                    list.removeIf(m -> ((TL_update.TL_updateDeleteMessages) update).messages.contains(m.id));
                }
            } else if (update instanceof TL_update.TL_updateReadHistoryOutbox) {
                TL_update.TL_updateReadHistoryOutbox read = (TL_update.TL_updateReadHistoryOutbox) update;
                TLRPC.Dialog dialog = getDialog(dialogId(read.peer));
                dialog.read_outbox_max_id = Math.max(dialog.read_outbox_max_id, read.max_id);
            } else if (update instanceof TL_update.TL_updateUserStatus) {
                TLRPC.User user = getUser(((TL_update.TL_updateUserStatus) update).user_id);
                if (user != null) {
                    user.status = ((TL_update.TL_updateUserStatus) update).status;
                }
            } else if (update instanceof TL_update.TL_updateUserTyping) {
                TL_update.TL_updateUserTyping typing = (TL_update.TL_updateUserTyping) update;
                setTyping(typing.user_id, typing.user_id, typing.action);
            } else if (update instanceof TL_update.TL_updateChatUserTyping) {
                TL_update.TL_updateChatUserTyping typing = (TL_update.TL_updateChatUserTyping) update;
                setTyping(-typing.chat_id, typing.from_id.user_id, typing.action);
            } else if (update instanceof TLRPC.TL_updateMessageReactions) {
                TLRPC.TL_updateMessageReactions reactions = (TLRPC.TL_updateMessageReactions) update;
                TLRPC.Message message = findMessage(dialogId(reactions.peer), reactions.msg_id);
                if (message != null) {
                    message.reactions = reactions.reactions;
                }
            } else if (update instanceof TL_update.TL_updatePinnedMessages) {
                TL_update.TL_updatePinnedMessages pins = (TL_update.TL_updatePinnedMessages) update;
                long did = pins instanceof TL_update.TL_updatePinnedChannelMessages
                        ? -((TL_update.TL_updatePinnedChannelMessages) pins).channel_id : dialogId(pins.peer);
                Set<Integer> pinned = pinnedMessages.computeIfAbsent(did, id -> new HashSet<>());
                for (int id : pins.messages) {
                    TLRPC.Message message = findMessage(did, id);
                    if (message != null) {
                        message.pinned = pins.pinned;
                    }
                    if (pins.pinned) {
                        pinned.add(id);
                    } else {
                        pinned.remove(id);
                    }
                }
            } else if (update instanceof TLRPC.TL_updateDraftMessage) {
                TLRPC.TL_updateDraftMessage draft = (TLRPC.TL_updateDraftMessage) update;
                if (draft.draft.message.isEmpty()) {
                    drafts.remove(dialogId(draft.peer));
                } else {
                    drafts.put(dialogId(draft.peer), draft.draft);
                }
            } else if (update instanceof TLRPC.TL_updateDeleteScheduledMessages) {
                TLRPC.TL_updateDeleteScheduledMessages deleted = (TLRPC.TL_updateDeleteScheduledMessages) update;
                scheduledMessages.getOrDefault(dialogId(deleted.peer), new HashSet<>()).removeAll(deleted.messages);
            } else if (update instanceof TLRPC.TL_updateEncryption) {
                TLRPC.EncryptedChat chat = ((TLRPC.TL_updateEncryption) update).chat;
                encryptedChats.put(chat.id, chat);
            } else if (update instanceof TL_update.TL_updateNewEncryptedMessage) {
                TLRPC.EncryptedMessage message = ((TL_update.TL_updateNewEncryptedMessage) update).message;
                encryptedMessages.computeIfAbsent(message.chat_id, id -> new ArrayList<>()).add(message);
            } else if (update instanceof TLRPC.TL_updateEncryptedChatTyping) {
                // Encrypted dialogs are the chat id shifted into the high word; the typing user is
                // the chat's other side.
                TLRPC.EncryptedChat chat = encryptedChats.get(((TLRPC.TL_updateEncryptedChatTyping) update).chat_id);
                long selfId = RestBridge.idFromMongoId(RestBridge.getInstance(currentAccount).getSelfMongoId());
                if (chat != null) {
                    setTyping((long) chat.id << 32, chat.admin_id == selfId ? chat.participant_id : chat.admin_id, null);
                }
            } else if (update instanceof TLRPC.TL_updatePhoneCall) {
                TLRPC.PhoneCall call = ((TLRPC.TL_updatePhoneCall) update).phone_call;
                phoneCalls.put(call.id, call);
            } else if (update instanceof TLRPC.TL_updatePhoneCallSignalingData) {
                TLRPC.TL_updatePhoneCallSignalingData data = (TLRPC.TL_updatePhoneCallSignalingData) update;
                callSignaling.computeIfAbsent(data.phone_call_id, id -> new ArrayList<>()).add(data.data);
            } else if (update instanceof TLRPC.TL_updateGroupCall) {
                TLRPC.GroupCall call = ((TLRPC.TL_updateGroupCall) update).call;
                groupCalls.put(call.id, call);
            } else if (update instanceof TLRPC.TL_updateGroupCallParticipants) {
                TLRPC.TL_updateGroupCallParticipants participants = (TLRPC.TL_updateGroupCallParticipants) update;
                Set<Long> ids = groupCallParticipants.computeIfAbsent(participants.call_id, id -> ConcurrentHashMap.newKeySet());
                for (TLRPC.TL_groupCallParticipant participant : participants.participants) {
                    if (participant.left) {
                        ids.remove(participant.user_id);
                    } else {
                        ids.add(participant.user_id);
                    }
                }
            } else if (update instanceof TLRPC.TL_updateGroupCallChatMessage) {
                TLRPC.TL_updateGroupCallChatMessage message = (TLRPC.TL_updateGroupCallChatMessage) update;
                groupCallMessages.computeIfAbsent(message.call_id, id -> new ArrayList<>()).add(message);
            } else if (update instanceof TL_update.TL_updatePeerWallpaper) {
                TL_update.TL_updatePeerWallpaper wallpaper = (TL_update.TL_updatePeerWallpaper) update;
                if (wallpaper.wallpaper != null) {
                    wallpapers.put(dialogId(wallpaper.peer), wallpaper.wallpaper);
                } else {
                    wallpapers.remove(dialogId(wallpaper.peer));
                }
            }
        }
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.updatesApplied, updates);
    }

    private void setTyping(long dialogId, long userId, TLRPC.SendMessageAction action) {
        Set<Long> typing = printingUsers.computeIfAbsent(dialogId, id -> ConcurrentHashMap.newKeySet());
        if (action instanceof TLRPC.TL_sendMessageCancelAction) {
            typing.remove(userId);
        } else {
            typing.add(userId);
        }
    }

    // The backend's folders: [{_id, title, conversations: [conversation ids]}].
    public void loadRemoteFilters(boolean force) {
        Utilities.globalQueue.postRunnable(() -> {
            try {
                RestBridge rest = RestBridge.getInstance(currentAccount);
                JSONArray folders = (JSONArray) rest.request("GET", "/folders", null);
                ArrayList<TLRPC.TL_dialogFilter> filters = new ArrayList<>();
                for (int i = 0; i < folders.length(); i++) {
                    TLRPC.TL_dialogFilter filter = new TLRPC.TL_dialogFilter();
                    filter.id = RestBridge.idFromMongoIdInt32(folders.getJSONObject(i).getString("_id"));
                    filter.title = folders.getJSONObject(i).optString("title");
                    JSONArray conversations = folders.getJSONObject(i).optJSONArray("conversations");
                    for (int j = 0; conversations != null && j < conversations.length(); j++) {
                        TLRPC.Peer peer = rest.resolvePeerForConversationId(conversations.getString(j));
                        if (peer != null) {
                            filter.include_peers.add(peer);
                        }
                    }
                    filters.add(filter);
                }
                synchronized (dialogFilters) {
                    dialogFilters.clear();
                    dialogFilters.addAll(filters);
                }
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogFiltersUpdated);
            } catch (Exception e) {
                FileLog.e(e);
            }
        });
    }
}
