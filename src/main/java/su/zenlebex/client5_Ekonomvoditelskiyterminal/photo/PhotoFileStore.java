package su.zenlebex.client5_Ekonomvoditelskiyterminal.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Файлы снимков отчёта, по одному на шаг, в папке приложения на внешнем хранилище (её отдаёт камере
 * FileProvider).
 */
public class PhotoFileStore {
    public List<File> files = new ArrayList<File>();

    private final Context context;

    /**
     * @param freshStart новый отчёт: снимки прошлого отчёта удаляются
     */
    public PhotoFileStore(boolean freshStart, Context context) {
        this.context = context;
        File dir = context.getExternalFilesDir("photoreport");
        if (freshStart && dir != null && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
    }

    /**
     * Файл снимка шага; для следующего шага заводится новый и добавляется в список.
     */
    public File getFile(int step) throws IOException {
        if (step < files.size()) return files.get(step);
        File dir = context.getExternalFilesDir("photoreport");
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            throw new IOException("внешнее хранилище недоступно");
        }
        // файл создаст камера; до снимка его нет на диске
        File file = new File(dir, "step" + step + "-" + System.currentTimeMillis() + ".jpg");
        files.add(file);
        return file;
    }

    /**
     * Сохраняет снимок шага в галерею телефона.
     */
    public void savePhoto(ContentResolver resolver, int step) {
        try {
            File file = files.get(step);
            MediaStore.Images.Media.insertImage(resolver, file.getAbsolutePath(), file.getName(), null);
        } catch (Exception e) {
            Log.d("PhotoActivity", "Снимок не сохранён в галерею: " + e);
        }
    }
}
