/*
 * Stand-in for EssentialsX's IMessageRecipient: a side of a private message (a player, or the
 * console with no UUID), and the answer to a delivery.
 */
package com.earth2me.essentials.messaging;

import java.util.UUID;

public interface IMessageRecipient {
    UUID getUUID();

    enum MessageResponse {
        ACCEPTED, MESSAGES_IGNORED, UNREACHABLE;

        public boolean isSuccess() { return this == ACCEPTED; }
    }
}
