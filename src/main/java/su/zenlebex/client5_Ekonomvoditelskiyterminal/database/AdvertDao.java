/*
 * Reads and writes single adverts in the adverts table by id, using connections opened through
 * AppDatabase. save replaces any row with the same id, so a repeated push for one advert
 * overwrites its stored fields.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity.AdvertData;

/**
 * Объявления, пришедшие пушем.
 */
public class AdvertDao {

    private final AppDatabase database;

    AdvertDao(AppDatabase database) {
        this.database = database;
    }

    public AdvertData get(Integer id) {
        // The id is bound as a string; a null id becomes "null" and matches no row.
        Cursor c = database.getReadableDatabase().rawQuery(
                "SELECT id, title, text, timestamp, push_id FROM adverts WHERE id = ?",
                new String[]{String.valueOf(id)});
        try {
            if (!c.moveToFirst()) {
                // Finding no row gives null rather than an empty advert, and the finally block
                // still closes the cursor.
                return null;
            }
            AdvertData advert = new AdvertData();
            advert.id = c.getInt(0);
            advert.title = c.getString(1);
            advert.text = c.getString(2);
            advert.timestamp = c.getString(3);
            advert.pushId = c.getString(4);
            return advert;
        } finally {
            c.close();
        }
    }

    public void save(AdvertData advert) {
        ContentValues values = new ContentValues();
        values.put("id", advert.id);
        values.put("title", advert.title);
        values.put("text", advert.text);
        values.put("timestamp", advert.timestamp);
        values.put("push_id", advert.pushId);
        // CONFLICT_REPLACE removes the row with the same primary key before inserting, so save
        // acts as both insert and update.
        database.getWritableDatabase().insertWithOnConflict("adverts", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
