package su.zenlebex.client5_Ekonomvoditelskiyterminal.cabinet;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Обработчик страницы кабинета: её диалоги (alert/confirm) показывает WebView, сообщения консоли
 * страницы идут в журнал.
 */
public class CabinetWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d("skat", "cabinet: " + message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
        return true;
    }
}
