/*
 * Sends chat callbacks through Binder: channel updates, messages, and events carrying a type and
 * error text. ChatCallbackStub.asInterface returns the local object when the binder lives in this
 * process and otherwise wraps it in ChatCallbackProxy. Each proxy method writes the interface
 * token and its arguments into a Parcel, makes a blocking transaction with its own code, and
 * rethrows any exception reported in the reply. ChatParcelUtils supplies the null-aware encoding
 * used for the model objects.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatChannel;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.ChatMessage;

public interface ChatCallback extends IInterface {

    public abstract class ChatCallbackStub extends Binder implements ChatCallback {
        /**
         * Every proxy call sends this as the interface token; the receiving side must expect
         * exactly this string.
         */
        private static final String DESCRIPTOR =
                "su.zenlebex.client5_Ekonomvoditelskiyterminal.service.ISkatChatCallback";

        /**
         * Each proxy method uses one of these codes; the receiver must map the same numbers to the
         * same methods.
         */
        static final int TRANSACTION_onChatChannel = 1;
        static final int TRANSACTION_onChatMessage = 2;
        static final int TRANSACTION_onChatEvent = 3;

        /**
         * A null binder gives null, and a ChatCallback in the same process is returned as is.
         * Anything else is wrapped in a fresh proxy.
         */
        public static ChatCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ChatCallback)
                return (ChatCallback) iin;
            return new ChatCallbackProxy(obj);
        }

        private static class ChatCallbackProxy implements ChatCallback {
            private IBinder remote;

            ChatCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onChatEvent(String type, String errorMessage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ChatCallbackStub.DESCRIPTOR);
                    // The strings are written in argument order, type then errorMessage, and
                    // either may be null.
                    _data.writeString(type);
                    _data.writeString(errorMessage);
                    // Flags 0 make the call wait for the reply, so readException can rethrow an
                    // exception raised on the receiving side. The finally block recycles both
                    // parcels even if transact fails.
                    remote.transact(ChatCallbackStub.TRANSACTION_onChatEvent,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onChatMessage(ChatMessage message) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ChatCallbackStub.DESCRIPTOR);
                    // A null message is sent as a lone 0; otherwise a 1 precedes the message's own
                    // encoding.
                    ChatParcelUtils.writeParcelable(_data, message, 0);
                    remote.transact(ChatCallbackStub.TRANSACTION_onChatMessage,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onChatChannel(ChatChannel channel) throws android.os.RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ChatCallbackStub.DESCRIPTOR);
                    ChatParcelUtils.writeParcelable(_data, channel, 0);
                    // The channel uses the same presence-flag encoding as messages, under code 1.
                    remote.transact(ChatCallbackStub.TRANSACTION_onChatChannel,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder rather than the proxy itself.
                return remote;
            }
        }

    }

    static abstract class ChatParcelUtils {

        /**
         * Writes a presence flag before the object: 1 followed by its writeToParcel data, or a
         * lone 0 for null.
         */
        static void writeParcelable(Parcel dest, Parcelable type, int flags) {
            if (type != null) {
                dest.writeInt(1);
                type.writeToParcel(dest, flags);
            } else {
                dest.writeInt(0);
            }
        }
    }

    void onChatEvent(String type, String errorMessage) throws RemoteException;

    void onChatMessage(ChatMessage message) throws RemoteException;

    void onChatChannel(ChatChannel channel) throws RemoteException;
}
