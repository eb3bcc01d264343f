/*
 * Null-tolerant string helpers plus a loader that reads a text template from the app's assets and
 * fills its {key} placeholders. readAsset first asks the class loader for the path and, for paths
 * under "assets/", falls back to the application's AssetManager, reached through Utils.getContext.
 * Both sources feed the same read, decode and replace steps.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Строковые утилиты.
 */
public class StringUtils {
    /**
     * Removed before asking AssetManager, whose paths are relative to the assets root:
     * "assets/templates/a.html" becomes "templates/a.html".
     */
    private static final String ASSETS_PREFIX = "assets/";

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * Сравнивает два значения, null равен только null.
     */
    public static boolean areEqual(Object a, Object b) {
        // Relies on a's equals; areEqual(null, null) is true and areEqual(null, "") is false.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The separator goes only between items: ["a","b","c"] with ", " gives "a, b, c", and an empty
     * list gives "".
     */
    public static String join(List<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) builder.append(separator);
            builder.append(items.get(i));
        }
        return builder.toString();
    }

    /**
     * Читает файл из assets приложения (путь вида "assets/templates/...") как текст UTF-8
     * и подставляет значения вместо {ключ}.
     *
     * @return текст или null, если файла нет.
     */
    public static String readAsset(String path, Map<String, String> placeholders) {
        InputStream in = StringUtils.class.getClassLoader().getResourceAsStream(path);
        try {
            if (in == null && path.startsWith(ASSETS_PREFIX)) {
                // ресурсы загрузчика классов есть не везде (например, в тестах): читаем через AssetManager
                Context context = Utils.getContext();
                if (context != null) {
                    in = context.getAssets().open(path.substring(ASSETS_PREFIX.length()));
                }
            }
            // Null when neither source has the file.
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Ends at end of stream, where read returns -1.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Decoding waits until every byte is collected, so a UTF-8 character split across two
            // 4096-byte buffers still decodes correctly.
            String text = out.toString("UTF-8");
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Each entry replaces every occurrence in the text produced so far, so a value
                // that itself contains {other} can be replaced by a later entry; a null value is
                // written as "null". With name=Ivan, "Hi {name}" becomes "Hi Ivan".
                text = text.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
            }
            return text;
        } catch (IOException e) {
            // A read error also returns null, so callers cannot tell it from a missing file.
            return null;
        } finally {
            // in stays null when no source found the file, so there is nothing to close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
