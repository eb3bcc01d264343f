/*
 * A single SQLiteOpenHelper for skat.db that creates the five tables on first open and gives out
 * one DAO for each group of tables. Each DAO holds this helper and opens connections through it.
 * getInstance is synchronized and builds the helper from the application context, so every caller
 * shares one helper and one set of DAOs.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Локальное хранилище приложения: заказы (в виде их JSON-данных), глобальные доп. услуги,
 * объявления и сообщения чатов из пушей. Один экземпляр на процесс.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final String NAME = "skat.db";
    private static final int VERSION = 1;

    private static AppDatabase instance;

    public final OrderDao orders;
    public final GlobalExtraDao globalExtras;
    public final AdvertDao adverts;
    public final ChatDao chats;

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so that the process-wide instance does not hold on
            // to an activity or service.
            instance = new AppDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
        orders = new OrderDao(this);
        globalExtras = new GlobalExtraDao(this);
        adverts = new AdvertDao(this);
        chats = new ChatDao(this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // seq records the insertion sequence of orders separately from their unique id; data holds
        // the order's JSON.
        db.execSQL("CREATE TABLE orders (seq INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL UNIQUE, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE global_extras (id INTEGER PRIMARY KEY, name TEXT, formula TEXT, price REAL)");
        // In adverts and global_extras, id INTEGER PRIMARY KEY is the rowid itself, so ordering by
        // rowid in those tables orders by id.
        db.execSQL("CREATE TABLE adverts (id INTEGER PRIMARY KEY, title TEXT, text TEXT, timestamp TEXT, push_id TEXT)");
        // Messages refer to their channel only through the channel_key text; no foreign key links
        // the two tables.
        db.execSQL("CREATE TABLE chat_channels (channel_key TEXT PRIMARY KEY, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE chat_messages (message_key TEXT PRIMARY KEY, channel_key TEXT, data TEXT NOT NULL)");
    }

    /**
     * Raising VERSION calls this method, which as written leaves the existing tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
