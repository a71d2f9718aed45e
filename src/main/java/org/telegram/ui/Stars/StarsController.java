/*
 * Keeps one controller per account. Each controller caches per-user gift lists and gift
 * collections; invalidate clears their loaded flag and can also announce the change through the
 * account's NotificationCenter.
 */
package org.telegram.ui.Stars;

import java.util.concurrent.ConcurrentHashMap;

import org.telegram.messenger.NotificationCenter;

// Whether the star gifts of a user are loaded; an invalidated list is fetched again on its next use.
public class StarsController {

    /**
     * There are four slots, indexed by account number; any index outside 0 to 3 throws.
     */
    private static final StarsController[] instances = new StarsController[4];
    private final int currentAccount;
    private final ConcurrentHashMap<Long, GiftsList> giftLists = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, GiftsCollections> giftCollections = new ConcurrentHashMap<>();

    /**
     * It is synchronized so that two threads never create separate controllers for the same
     * account.
     */
    public static synchronized StarsController getInstance(int num) {
        if (instances[num] == null) {
            instances[num] = new StarsController(num);
        }
        return instances[num];
    }

    private StarsController(int num) {
        currentAccount = num;
    }

    /**
     * With create, computeIfAbsent builds the list once per user, atomically; without it, an
     * unknown user gives null.
     */
    public GiftsList getProfileGiftsList(long userId, boolean create) {
        return create ? giftLists.computeIfAbsent(userId, GiftsList::new) : giftLists.get(userId);
    }

    public class GiftsList {
        public final long userId;
        public boolean loaded;

        GiftsList(long userId) {
            this.userId = userId;
        }

        public void invalidate(boolean notify) {
            loaded = false;
            if (notify) {
                // Listeners receive the user id and this list along with the notification.
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starUserGiftsLoaded, userId, this);
            }
        }
    }

    public class GiftsCollections {
        public boolean loaded;

        public void invalidate(boolean notify) {
            loaded = false;
            if (notify) {
                // This uses the same notification name as gift lists, but its only argument is the
                // collections object.
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.starUserGiftsLoaded, this);
            }
        }
    }
}
