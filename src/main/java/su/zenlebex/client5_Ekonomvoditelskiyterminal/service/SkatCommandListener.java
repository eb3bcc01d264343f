/*
 * Receives SkatCommand objects; implementers handle each command in onCommand.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.service;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;

public interface SkatCommandListener {
    void onCommand(SkatCommand command);
}
