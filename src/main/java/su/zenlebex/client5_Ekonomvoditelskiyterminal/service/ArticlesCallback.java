/*
 * Delivers a list of articles or a single article through a Binder callback, which may cross
 * processes. A caller turns an IBinder into an ArticlesCallback with
 * ArticlesCallbackStub.asInterface. In the same process it gets the local stub back; otherwise it
 * gets a proxy that packs the arguments into a Parcel, sends them with a transaction code and
 * waits for the reply. On the receiving side, onTransact checks the interface token, unpacks the
 * same layout and calls the abstract methods. ArticlesParcelUtils holds the shared encoding, so
 * what the proxy writes and what the stub reads must stay in step.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.Article;

public interface ArticlesCallback extends IInterface {

    public abstract class ArticlesCallbackStub extends Binder implements ArticlesCallback {
        /**
         * The proxy writes this as the interface token and onTransact checks it; both sides must
         * use the same string or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR =
                "su.zenlebex.client5_Ekonomvoditelskiyterminal.service.ISkatArticlesCallback";

        /**
         * Codes 1 and 2 lie in the FIRST_CALL_TRANSACTION..LAST_CALL_TRANSACTION range, so
         * onTransact checks the token for both; the proxy and stub must agree on them.
         */
        static final int TRANSACTION_onArticlesReceived = 1;
        static final int TRANSACTION_onArticleReceived = 2;

        /**
         * Registering the stub under DESCRIPTOR lets queryLocalInterface in asInterface return
         * this object directly to callers in the same process.
         */
        public ArticlesCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a local object of this type is returned without any
         * marshalling. Any other binder is wrapped in a new proxy on each call.
         */
        public static ArticlesCallback asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ArticlesCallback)
                return (ArticlesCallback) iin;
            return new ArticlesCallbackProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes carry a token; INTERFACE_TRANSACTION lies outside that range and is
            // answered with the descriptor alone.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
                data.enforceInterface(DESCRIPTOR);
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }

            switch (code) {
                case TRANSACTION_onArticlesReceived: {
                    // The parcel holds a count, or -1 for a null list, then a 0/1 presence flag
                    // and the data for each element, which is the layout writeTypedList produces;
                    // a -1 count yields a null list.
                    final java.util.List<Article> v =
                            data.createTypedArrayList(Article.CREATOR);
                    this.onArticlesReceived(v);
                    // This is written after the callback returns, so the proxy's readException
                    // sees success.
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_onArticleReceived: {
                    // A leading 0 means the sender passed null, so onArticleReceived can receive
                    // null.
                    final Article v = (Article) ArticlesParcelUtils.readParcelable(data, Article.CREATOR);
                    this.onArticleReceived(v);
                    reply.writeNoException();
                    break;
                }
                default:
                    // Codes other than the two defined here get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class ArticlesCallbackProxy implements ArticlesCallback {
            private IBinder remote;

            ArticlesCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onArticlesReceived(java.util.List<Article> articleList) throws android.os.RemoteException {
                // Flags 0 make the transaction synchronous, so this call blocks until the stub
                // replies, and readException rethrows any exception the receiver reported. The
                // finally block returns both parcels to the pool even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ArticlesCallbackStub.DESCRIPTOR);
                    // Example: a list of two articles writes 2, then 1 and the first article, then
                    // 1 and the second.
                    ArticlesParcelUtils.writeTypedList(_data, articleList, 0);
                    remote.transact(ArticlesCallbackStub.TRANSACTION_onArticlesReceived,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onArticleReceived(Article article) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ArticlesCallbackStub.DESCRIPTOR);
                    ArticlesParcelUtils.writeParcelable(_data, article, 0);
                    remote.transact(ArticlesCallbackStub.TRANSACTION_onArticleReceived,
                            _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    static abstract class ArticlesParcelUtils {
        static Object readParcelable(Parcel data, Parcelable.Creator creator) {
            // Reads the presence int written by writeParcelable: 0 gives null, and any other value
            // makes the creator read the object from the data that follows.
            return (0 != data.readInt()) ? creator.createFromParcel(data) : null;
        }

        static void writeTypedList(Parcel dest, java.util.List list, int flags) {
            if (list == null) {
                dest.writeInt(-1);
                return;
            }
            int N = list.size();
            dest.writeInt(N);
            for (int i = 0; i < N; i++) {
                // Each element is cast to Parcelable, so every entry must implement it; a null
                // entry is written as a single 0.
                writeParcelable(dest, (Parcelable) list.get(i), flags);
            }
        }

        static void writeParcelable(Parcel dest, Parcelable type, int flags) {
            if (type != null) {
                dest.writeInt(1);
                type.writeToParcel(dest, flags);
            } else {
                dest.writeInt(0);
            }
        }
    }

    void onArticlesReceived(java.util.List<Article> articleList) throws android.os.RemoteException;

    void onArticleReceived(Article article) throws android.os.RemoteException;
}
