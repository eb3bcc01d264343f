/*
 * Keeps the global extras of the service in the global_extras table: clear and insert rebuild the
 * list, and findById and getAll read it back. Both readers share one query helper that maps rows
 * to GlobalExtraEntity by column position. Because id is an INTEGER PRIMARY KEY, it is the rowid,
 * so getAll returns extras sorted by id, not in insertion order; extras inserted as 5, 2 come back
 * as 2, 5.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.model.entity.GlobalExtraEntity;

/**
 * Доп. услуги службы (список EXTRAS): заменяются целиком при каждой загрузке.
 */
public class GlobalExtraDao {

    private static final String COLUMNS = "id, name, formula, price";

    private final AppDatabase database;

    GlobalExtraDao(AppDatabase database) {
        this.database = database;
    }

    public GlobalExtraEntity findById(int id) {
        // id is the primary key, so at most one row matches; no match gives null.
        List<GlobalExtraEntity> found = query("SELECT " + COLUMNS + " FROM global_extras WHERE id = ?",
                new String[]{String.valueOf(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    public List<GlobalExtraEntity> getAll() {
        return query("SELECT " + COLUMNS + " FROM global_extras ORDER BY rowid", null);
    }

    public void clear() {
        // The null where clause deletes every row, so until new inserts arrive, readers see an
        // empty list.
        database.getWritableDatabase().delete("global_extras", null, null);
    }

    public void insert(GlobalExtraEntity extra) {
        ContentValues values = new ContentValues();
        values.put("id", extra.id);
        values.put("name", extra.name);
        values.put("formula", extra.formula);
        values.put("price", extra.price);
        // Inserting an id that already exists replaces that row, so each id keeps only its latest
        // values.
        database.getWritableDatabase().insertWithOnConflict("global_extras", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    private List<GlobalExtraEntity> query(String sql, String[] args) {
        List<GlobalExtraEntity> result = new ArrayList<>();
        Cursor c = database.getReadableDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                GlobalExtraEntity extra = new GlobalExtraEntity();
                // The column indexes follow the order of COLUMNS; reordering that string would
                // shift every field read here.
                extra.id = c.getInt(0);
                extra.name = c.getString(1);
                extra.formula = c.getString(2);
                // price is boxed, so a NULL column stays null instead of being read as 0.0.
                extra.price = c.isNull(3) ? null : c.getDouble(3);
                result.add(extra);
            }
        } finally {
            c.close();
        }
        return result;
    }
}
