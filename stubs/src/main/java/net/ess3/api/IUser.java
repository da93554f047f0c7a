/*
 * Stand-in for EssentialsX's IUser: an Essentials user, known by UUID.
 */
package net.ess3.api;

import com.earth2me.essentials.messaging.IMessageRecipient;

public interface IUser extends IMessageRecipient {
}
