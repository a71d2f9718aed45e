/*
 * Groups the TL object model as static nested classes of one outer holder. Base classes such as
 * Update, Peer, Chat, Message, EncryptedChat and PhoneCall carry the shared fields. Their empty
 * subclasses only name the concrete variant, so code tells variants apart by runtime type rather
 * than by a tag field. Containers such as Updates and messages_Dialogs gather messages, users and
 * chats in lists that start empty. Every other field starts at Java's default of zero, false or
 * null.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

// Plain field holders for the TL objects the bridge builds; nothing here is serialized.
public class TLRPC {

    /**
     * Error holder pairing a numeric code with its text; neither is checked or filled here.
     */
    public static class TL_error extends TLObject {
        public int code;
        public String text;
    }

    /**
     * Batch of updates plus the users and chats they refer to. All three lists start empty, so
     * callers may add to them without a null check; date and seq stay 0 until set.
     */
    public static class Updates extends TLObject {
        public ArrayList<Update> updates = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public int date;
        public int seq;
    }

    /**
     * Adds no fields and only marks the concrete batch variant, so an instanceof Updates test also
     * accepts it.
     */
    public static class TL_updates extends Updates {
    }

    public static class Update extends TLObject {
    }

    /**
     * Keeps three separate id fields that all start at 0; nothing here ties any one of them to the
     * subclass in use.
     */
    public static class Peer extends TLObject {
        public long user_id;
        public long chat_id;
        public long channel_id;
    }

    public static class TL_peerUser extends Peer {
    }

    public static class InputPeer extends TLObject {
    }

    public static class TL_inputPeerEmpty extends InputPeer {
    }

    /**
     * The single username (null at first) and the usernames list (empty at first) exist side by
     * side, and nothing in this class keeps them in step.
     */
    public static class User extends TLObject {
        public long id;
        public String first_name;
        public String last_name;
        public String username;
        public ArrayList<String> usernames = new ArrayList<>();
        public String phone;
        public int flags;
        public int flags2;
        /**
         * Null until assigned; which kind of status it is shows only through its subclass, online
         * or offline.
         */
        public UserStatus status;
        public boolean self;
        public boolean bot;
        public int bot_info_version;
        public boolean contact;
        public boolean mutual_contact;
    }

    /**
     * Carries only expires, which starts at 0; the status kind is given by the runtime class.
     */
    public static class UserStatus extends TLObject {
        public int expires;
    }

    public static class TL_userStatusOnline extends UserStatus {
    }

    public static class TL_userStatusOffline extends UserStatus {
    }

    public static class UserFull extends TLObject {
        public long id;
        public int stargifts_count;
        public int flags2;
    }

    /**
     * Shared chat shape. TL_chat, TL_channel and the two forbidden variants add nothing, so checks
     * must use instanceof; access_hash stays 0 unless set.
     */
    public static class Chat extends TLObject {
        public long id;
        public long access_hash;
        public String title;
        public boolean broadcast;
        public boolean megagroup;
        public boolean creator;
        public boolean admin;
    }

    public static class TL_chat extends Chat {
    }

    public static class TL_channel extends Chat {
    }

    public static class TL_chatForbidden extends Chat {
    }

    public static class TL_channelForbidden extends Chat {
    }

    /**
     * from_id and peer_id are separate Peer references that start null, while reactions starts as
     * an empty list.
     */
    public static class Message extends TLObject {
        public int id;
        public Peer from_id;
        public Peer peer_id;
        public int date;
        public String message;
        public boolean out;
        public boolean mentioned;
        public boolean media_unread;
        public boolean pinned;
        public ArrayList<ReactionCount> reactions = new ArrayList<>();
    }

    public static class TL_message extends Message {
    }

    /**
     * Same fields as Message plus an action, which is null until set.
     */
    public static class TL_messageService extends Message {
        public MessageAction action;
    }

    public static class MessageAction extends TLObject {
    }

    /**
     * wallpaper may be null, and for_both defaults to false.
     */
    public static class TL_messageActionSetChatWallPaper extends MessageAction {
        public WallPaper wallpaper;
        public boolean for_both;
    }

    public static class WallPaper extends TLObject {
        public String slug;
    }

    public static class ReactionCount extends TLObject {
        public String reaction;
        public int count;
        public boolean chosen;
    }

    public static class DraftMessage extends TLObject {
        public String message;
        public int date;
    }

    public static class SendMessageAction extends TLObject {
    }

    public static class TL_sendMessageTypingAction extends SendMessageAction {
    }

    public static class TL_sendMessageCancelAction extends SendMessageAction {
    }

    /**
     * Request holder. offset_peer is null until set, and limit, flags and folder_id all start at
     * 0.
     */
    public static class TL_messages_getDialogs extends TLObject {
        public int flags;
        public int folder_id;
        public InputPeer offset_peer;
        public int limit;
    }

    /**
     * Response holder listing the dialogs, their messages and the chats and users they reference,
     * each in a list that starts empty.
     */
    public static class messages_Dialogs extends TLObject {
        public ArrayList<Dialog> dialogs = new ArrayList<>();
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
    }

    /**
     * peer starts null; id, top_message, unread_count and folder_id start at 0.
     */
    public static class Dialog extends TLObject {
        public long id;
        public Peer peer;
        public int top_message;
        public int unread_count;
        public int read_outbox_max_id;
        public int folder_id;
    }

    /**
     * A folder entry reuses Dialog's fields, and only its class tells it apart from a plain
     * dialog.
     */
    public static class TL_dialogFolder extends Dialog {
    }

    /**
     * title starts null and include_peers starts empty.
     */
    public static class TL_dialogFilter extends TLObject {
        public int id;
        public String title;
        public ArrayList<Peer> include_peers = new ArrayList<>();
    }

    public static class StickerSet extends TLObject {
        public long id;
        public String title;
        public String short_name;
    }

    public static class InputDocument extends TLObject {
        public long id;
    }

    public static class FileLocation extends TLObject {
        public long volume_id;
        public int local_id;
    }

    /**
     * location is null until set; w, h and size start at 0.
     */
    public static class PhotoSize extends TLObject {
        public String type;
        public FileLocation location;
        public int w;
        public int h;
        public int size;
    }

    public static class TL_updateNewMessage extends Update {
        public Message message;
    }

    /**
     * Because this extends TL_updateNewMessage, an instanceof TL_updateNewMessage check also
     * matches channel messages. A dispatcher must test this subclass first if it treats the two
     * apart.
     */
    public static class TL_updateNewChannelMessage extends TL_updateNewMessage {
    }

    public static class TL_updateEditMessage extends Update {
        public Message message;
    }

    /**
     * Likewise matches instanceof TL_updateEditMessage, so test it first when channel edits need
     * their own handling.
     */
    public static class TL_updateEditChannelMessage extends TL_updateEditMessage {
    }

    /**
     * Holds the new reaction counts for one message, found by peer and msg_id; the list starts
     * empty.
     */
    public static class TL_updateMessageReactions extends Update {
        public Peer peer;
        public int msg_id;
        public ArrayList<ReactionCount> reactions = new ArrayList<>();
    }

    public static class TL_updateDraftMessage extends Update {
        public Peer peer;
        public DraftMessage draft;
    }

    /**
     * messages holds the scheduled message ids as boxed Integers and starts empty.
     */
    public static class TL_updateDeleteScheduledMessages extends Update {
        public Peer peer;
        public ArrayList<Integer> messages = new ArrayList<>();
    }

    /**
     * The state (requested, waiting, active or discarded) is given by the subclass; the shared
     * fields are the same in all four.
     */
    public static class EncryptedChat extends TLObject {
        public int id;
        public long admin_id;
        public long participant_id;
        public int date;
    }

    public static class TL_encryptedChatRequested extends EncryptedChat {
    }

    public static class TL_encryptedChatWaiting extends EncryptedChat {
    }

    public static class TL_encryptedChat extends EncryptedChat {
    }

    public static class TL_encryptedChatDiscarded extends EncryptedChat {
    }

    /**
     * bytes stays null until set; random_id, chat_id and date start at 0.
     */
    public static class EncryptedMessage extends TLObject {
        public long random_id;
        public int chat_id;
        public int date;
        public byte[] bytes;
    }

    public static class TL_updateEncryption extends Update {
        public EncryptedChat chat;
        public int date;
    }

    public static class TL_updateEncryptedChatTyping extends Update {
        public int chat_id;
    }

    /**
     * The call state is told by subclass only, and each variant carries just id and date.
     */
    public static class PhoneCall extends TLObject {
        public long id;
        public int date;
    }

    public static class TL_phoneCallRequested extends PhoneCall {
    }

    public static class TL_phoneCallWaiting extends PhoneCall {
    }

    public static class TL_phoneCallAccepted extends PhoneCall {
    }

    public static class TL_phoneCall extends PhoneCall {
    }

    public static class TL_phoneCallDiscarded extends PhoneCall {
    }

    public static class TL_updatePhoneCall extends Update {
        public PhoneCall phone_call;
    }

    /**
     * Signalling payload for the call whose id is phone_call_id; data starts null.
     */
    public static class TL_updatePhoneCallSignalingData extends Update {
        public long phone_call_id;
        public byte[] data;
    }

    public static class GroupCall extends TLObject {
        public long id;
        public int participants_count;
    }

    public static class TL_updateGroupCall extends Update {
        public long chat_id;
        public GroupCall call;
    }

    public static class TL_groupCallParticipant extends TLObject {
        public long user_id;
        public boolean left;
    }

    /**
     * participants starts empty and version starts at 0.
     */
    public static class TL_updateGroupCallParticipants extends Update {
        public long call_id;
        public ArrayList<TL_groupCallParticipant> participants = new ArrayList<>();
        public int version;
    }

    /**
     * from_id starts null, and message is a plain string.
     */
    public static class TL_updateGroupCallChatMessage extends Update {
        public long call_id;
        public Peer from_id;
        public String message;
    }
}
