/*
 * Callback for a request; it receives either the response or a TL_error.
 */
package org.telegram.tgnet;

public interface RequestDelegate {
    void run(TLObject response, TLRPC.TL_error error);
}
