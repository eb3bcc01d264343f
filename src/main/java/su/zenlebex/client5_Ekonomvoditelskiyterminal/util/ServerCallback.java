package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

import java.util.List;

/**
 * Ответ сервера на запрос: error == null при успехе, иначе имя ошибки; lines - строки ответа.
 */
public interface ServerCallback {
    void onResult(String tag, String error, List<String> lines);
}
