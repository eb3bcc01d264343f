package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.SkatCommand;

/**
 * Слушатель команд сервера (список SkatService.commandCallbacks): получает каждую команду,
 * которую сервис не поглотил сам.
 */
public interface CommandCallback extends IInterface {

    void onCommand(SkatCommand command) throws RemoteException;

    /**
     * Слушатель в том же процессе, что и сервис.
     */
    abstract class Stub extends Binder implements CommandCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
