/*
 * Per-account event bus: observers register for an integer event id, and postNotificationName
 * hands the arguments to every observer of that id on the UI thread. Ids come from a static
 * counter in declaration order, so updateInterfaces is 1 and starUserGiftsLoaded is 7, and
 * inserting a constant renumbers every one after it.
 */
package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationCenter {

    private static int totalEvents = 1;
    public static final int updateInterfaces = totalEvents++;
    public static final int userInfoDidLoad = totalEvents++;
    public static final int didUpdateConnectionState = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    public static final int updatesApplied = totalEvents++;
    public static final int dialogFiltersUpdated = totalEvents++;
    public static final int starUserGiftsLoaded = totalEvents++;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final NotificationCenter[] instances = new NotificationCenter[4];
    private final int currentAccount;
    /**
     * Event id to its observers; copy-on-write lists let dispatch iterate while others add
     * observers.
     */
    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<NotificationCenterDelegate>> observers = new ConcurrentHashMap<>();

    public static synchronized NotificationCenter getInstance(int num) {
        if (instances[num] == null) {
            instances[num] = new NotificationCenter(num);
        }
        return instances[num];
    }

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        // addIfAbsent ignores an observer already registered for this id, so it is called once per
        // post.
        observers.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).addIfAbsent(observer);
    }

    // Observers are always called on the UI thread, whatever thread posts.
    public void postNotificationName(int id, Object... args) {
        AndroidUtilities.runOnUIThread(() -> {
            // The list is read when the runnable runs, not when posting, so an observer added in
            // between still gets the event.
            CopyOnWriteArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list != null) {
                for (NotificationCenterDelegate observer : list) {
                    observer.didReceivedNotification(id, currentAccount, args);
                }
            }
        });
    }
}
