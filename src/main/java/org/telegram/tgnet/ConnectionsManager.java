/*
 * Tracks one account's connection state and answers dialog-list requests by calling RestBridge on
 * globalQueue. A state change posts didUpdateConnectionState only when the value really changes.
 * sendRequest always calls the delegate exactly once, on the worker thread, with either a response
 * or an error.
 */
package org.telegram.tgnet;

import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.Utilities;

public class ConnectionsManager {

    private static final ConnectionsManager[] instances = new ConnectionsManager[4];
    private final int currentAccount;
    // 1 connecting, 3 connected
    private volatile int connectionState = 1;

    public static synchronized ConnectionsManager getInstance(int num) {
        if (instances[num] == null) {
            instances[num] = new ConnectionsManager(num);
        }
        return instances[num];
    }

    private ConnectionsManager(int num) {
        currentAccount = num;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setRestConnectionState(int state) {
        if (connectionState != state) {
            // Repeated reports of the same state post nothing.
            connectionState = state;
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.didUpdateConnectionState);
        }
    }

    // The dialog list request becomes REST calls on a worker thread; the delegate is answered there.
    public void sendRequest(TLObject request, RequestDelegate delegate) {
        Utilities.globalQueue.postRunnable(() -> {
            TLObject response;
            try {
                // The cast sits inside the try, so a request of any other type also ends up as the
                // 400 error below.
                response = RestBridge.getInstance(currentAccount).getDialogs(((TLRPC.TL_messages_getDialogs) request).folder_id);
            } catch (Exception e) {
                TLRPC.TL_error error = new TLRPC.TL_error();
                error.code = 400;
                // A null exception message becomes the text null.
                error.text = String.valueOf(e.getMessage());
                delegate.run(null, error);
                return;
            }
            delegate.run(response, null);
        });
    }
}
