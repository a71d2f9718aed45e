/*
 * Writes one account's users and chats into an SQLite file named after the account, with one table
 * for each keyed by uid. open() creates the connection lazily and reuses it. putUsersAndChats is
 * synchronized, so only one thread at a time uses the shared connection and its transaction.
 */
package org.telegram.messenger;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import org.telegram.tgnet.TLRPC;

// Users and chats of an account in its SQLite database.
public class MessagesStorage {

    private static final MessagesStorage[] instances = new MessagesStorage[4];
    private final int currentAccount;
    private SQLiteDatabase db;

    public static synchronized MessagesStorage getInstance(int num) {
        if (instances[num] == null) {
            instances[num] = new MessagesStorage(num);
        }
        return instances[num];
    }

    private MessagesStorage(int num) {
        currentAccount = num;
    }

    // Opened once where the current context keeps databases, and again only if that place changes.
    private SQLiteDatabase open() {
        // One file per account, for example cache2.db for account 2; the path comes from the
        // current context on each call, and the reopen check compares against it.
        File file = ApplicationLoader.applicationContext.getDatabasePath("cache" + currentAccount + ".db");
        if (db != null && db.isOpen() && db.getPath().equals(file.getPath())) {
            return db;
        }
        if (db != null) {
            // A connection to a different path is closed before the new one replaces it.
            db.close();
        }
        file.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // IF NOT EXISTS keeps the existing tables and rows when the file is opened again.
        db.execSQL("CREATE TABLE IF NOT EXISTS users(uid INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, username TEXT, phone TEXT, status INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS chats(uid INTEGER PRIMARY KEY, title TEXT, type TEXT, admin INTEGER)");
        return db;
    }

    public synchronized void putUsersAndChats(ArrayList<TLRPC.User> users, ArrayList<TLRPC.Chat> chats, boolean withTransaction, boolean useQueue) {
        try {
            SQLiteDatabase db = open();
            db.beginTransaction();
            try {
                for (int i = 0; users != null && i < users.size(); i++) {
                    TLRPC.User user = users.get(i);
                    // INSERT OR REPLACE overwrites any row with the same uid; status holds the
                    // status's expires value, or 0 when the user has none.
                    db.execSQL("INSERT OR REPLACE INTO users VALUES (?, ?, ?, ?, ?, ?)", new Object[]{user.id, user.first_name,
                            user.last_name, user.username, user.phone, user.status != null ? user.status.expires : 0});
                }
                for (int i = 0; chats != null && i < chats.size(); i++) {
                    TLRPC.Chat chat = chats.get(i);
                    // type stores the chat's class name, and admin is 1 when the chat is marked
                    // creator or admin.
                    db.execSQL("INSERT OR REPLACE INTO chats VALUES (?, ?, ?, ?)", new Object[]{chat.id, chat.title,
                            chat.getClass().getSimpleName(), chat.creator || chat.admin ? 1 : 0});
                }
                db.setTransactionSuccessful();
            } finally {
                // The connection stays open, so a failed batch is rolled back here.
                db.endTransaction();
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal, and the open transaction has
            // already been ended without being marked successful.
            FileLog.e(e);
        }
    }
}
