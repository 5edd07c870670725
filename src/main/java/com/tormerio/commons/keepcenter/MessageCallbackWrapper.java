/*
 * Holds what KeepCenter needs to finish a pending send later: the original message for matching
 * and timeout checks, the caller's callback, and the Handler it is posted on.
 */
package com.tormerio.commons.keepcenter;

import android.os.Handler;

public class MessageCallbackWrapper {

    private Handler handler;
    private HSKeepCenterMessage message;
    private HSKeepCenter.IMessageSendingCallback callback;

    public Handler getHandler() {
        return handler;
    }

    public HSKeepCenterMessage getMessage() {
        return message;
    }

    public HSKeepCenter.IMessageSendingCallback getCallback() {
        return callback;
    }

    public MessageCallbackWrapper(Handler handler, HSKeepCenterMessage message,
                                  HSKeepCenter.IMessageSendingCallback callback) {
        this.handler = handler;
        this.message = message;
        this.callback = callback;
    }
}
