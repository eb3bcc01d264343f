package su.zenlebex.client5_Ekonomvoditelskiyterminal.photo;

import java.io.File;

/**
 * Одна фотография отчёта в сетке.
 */
public class PhotoItem {
    public File file;

    /** Текст поверх снимка, пока он сохраняется или отправляется; null - не показывать. */
    String progress;

    public PhotoItem(File file) {
        this.file = file;
    }
}
