package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;

/**
 * Слушатель чата заказа (список SkatService.chatCallbacks, его рассылает ChatManager).
 */
public interface ChatCallback extends IInterface {

    void onChannelUpdated(String orderId, ChatChannel channel) throws RemoteException;

    void onMessageReceived(String orderId, ChatMessage chatMessage) throws RemoteException;

    /**
     * Слушатель в том же процессе, что и сервис.
     */
    abstract class ChatListener extends Binder implements ChatCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
