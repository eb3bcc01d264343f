/*
 * Plays short alert sounds from raw resources through one MediaPlayer kept in the player field, so
 * a new sound stops and releases the previous one first. Each event method maps to a resource id
 * and calls the synchronized play. play shares the field with stop and with the completion
 * callback, which releases its own player and clears the field only if the field still points to
 * it.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Звуковые оповещения из res/raw. Одновременно звучит один звук: новый останавливает прежний.
 */
public class SoundPlayer {

    private final Context context;
    private MediaPlayer player;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    public synchronized void play(int rawId) {
        // Stopping first releases any player that is still sounding, so at most one MediaPlayer is
        // live at a time.
        stop();
        try {
            player = MediaPlayer.create(context, rawId);
            // create returns null when the resource cannot be prepared; the sound is then skipped
            // and player stays null.
            if (player == null) return;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    synchronized (SoundPlayer.this) {
                        // The comparison matters because play may already have put a newer player
                        // in the field, and that one must not be dropped.
                        if (player == mp) player = null;
                    }
                }
            });
            player.start();
        } catch (Exception e) {
            Log.w("skat", "Не удалось проиграть звук " + rawId, e);
            // Clearing the reference after a failed start means a later stop does not touch a
            // player that failed to start.
            player = null;
        }
    }

    // Новый свободный заказ в районе
    public void playFreeOrder() {
        play(R.raw.sms);
    }

    // Выросло число предварительных заказов
    public void playReservedOrders() {
        play(R.raw.sms);
    }

    // Пришёл предварительный заказ
    public void playReservedOrder() {
        play(R.raw.change);
    }

    // Сервер просит подтвердить предварительный заказ
    public void playConfirmRequest() {
        play(R.raw.confirm);
    }

    public synchronized void stop() {
        if (player == null) return;
        try {
            player.stop();
            player.release();
        } catch (Exception e) {
            Log.w("skat", "Не удалось остановить звук", e);
        }
        player = null;
    }
}
