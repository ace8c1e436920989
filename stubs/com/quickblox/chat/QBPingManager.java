// Stand-in for the QuickBlox Android SDK (com.quickblox:quickblox-android-sdk-chat): there is no
// chat server, so a ping succeeds exactly while the chat service is logged in.
package com.quickblox.chat;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;

/** Pings the chat server. */
public class QBPingManager {
    private final QBChatService chatService;

    QBPingManager(QBChatService chatService) {
        this.chatService = chatService;
    }

    /** Answers on the main thread. */
    public void pingServer(QBEntityCallback<Void> callback) {
        QBChatService.answer(callback, null,
                chatService.isLoggedIn() ? null : new QBResponseException("You have not logged in"));
    }
}
