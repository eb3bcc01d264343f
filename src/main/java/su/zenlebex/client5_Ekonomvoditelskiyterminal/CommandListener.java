package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.RemoteException;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;

/**
 * Получатель команд, пришедших от сервера. Вызывается в потоке чтения соединения.
 */
public interface CommandListener {
    void onCommand(SkatCommand command) throws RemoteException;
}
