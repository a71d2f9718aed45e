/*
 * Adds further update variants as static nested classes, each extending TLRPC.Update so they
 * travel in the same update lists as the types in TLRPC. They hold plain fields only: lists start
 * empty and object references start null.
 */
package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

public class TL_update {

    public static class TL_updateChannel extends TLRPC.Update {
        public long channel_id;
    }

    public static class TL_updateChat extends TLRPC.Update {
        public long chat_id;
    }

    /**
     * flags is a raw int kept beside the separate boolean wallpaper_overridden; nothing here keeps
     * the two in step.
     */
    public static class TL_updatePeerWallpaper extends TLRPC.Update {
        public int flags;
        public boolean wallpaper_overridden;
        public TLRPC.Peer peer;
        public TLRPC.WallPaper wallpaper;
    }

    /**
     * max_id, pts and pts_count all start at 0.
     */
    public static class TL_updateReadHistoryOutbox extends TLRPC.Update {
        public TLRPC.Peer peer;
        public int max_id;
        public int pts;
        public int pts_count;
    }

    public static class TL_updateUserStatus extends TLRPC.Update {
        public long user_id;
        public TLRPC.UserStatus status;
    }

    public static class TL_updateUserTyping extends TLRPC.Update {
        public long user_id;
        public TLRPC.SendMessageAction action;
    }

    public static class TL_updateChatUserTyping extends TLRPC.Update {
        public long chat_id;
        public TLRPC.Peer from_id;
        public TLRPC.SendMessageAction action;
    }

    public static class TL_updateDeleteMessages extends TLRPC.Update {
        public ArrayList<Integer> messages = new ArrayList<>();
    }

    /**
     * Extends TL_updateDeleteMessages, so instanceof TL_updateDeleteMessages also matches channel
     * deletions; test this subclass first to reach channel_id.
     */
    public static class TL_updateDeleteChannelMessages extends TL_updateDeleteMessages {
        public long channel_id;
    }

    public static class TL_updatePinnedMessages extends TLRPC.Update {
        public boolean pinned;
        public TLRPC.Peer peer;
        public ArrayList<Integer> messages = new ArrayList<>();
    }

    /**
     * Matches instanceof TL_updatePinnedMessages too, so check it first when channel_id matters.
     */
    public static class TL_updatePinnedChannelMessages extends TL_updatePinnedMessages {
        public long channel_id;
    }

    public static class TL_updateNewEncryptedMessage extends TLRPC.Update {
        public TLRPC.EncryptedMessage message;
        public int qts;
    }
}
