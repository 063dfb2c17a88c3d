/*
 * Stores and reads user accounts in a "users" SQLite table, through the helper returned by
 * Database.getInstance. addUser inserts a row, and updateUser and the updateBind methods rewrite
 * columns of the row whose _id equals user.id. clearUsingUser resets the isUsing flag on every
 * row. getUsingUser and getUserByAccount map the first matching row back into a User, turning 0/1
 * integer columns into booleans. Every public method is synchronized on this manager, so calls
 * through one instance run one at a time, while separate instances do not lock each other out.
 */
package com.oblarel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblarel.bean.User;
import com.oblarel.utility.Logger;

public class UserDBManager {
    /**
     * Source of the readable and writable SQLiteDatabase handles for every method; it is set once
     * in the constructor.
     */
    private Database database;
    public UserDBManager(Context context) {
        database = Database.getInstance(context);
        Logger.e("oncreate db is " + database);
    }

    /**
     * Returns 1 when the insert produced a row and 0 otherwise; SQLiteDatabase.insert reports
     * failure as -1, which the ret <= 0 test folds into 0. Flags are written as 1 or 0, the form
     * the readers compare against 0.
     */
    public synchronized int addUser(User user) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // A null or empty account is left out of the row, so the column gets its default instead
        // of an empty string. The token below is handled the same way.
        if (user.account != null && !user.account.isEmpty()) {
            contentValues.put("account", user.account);
        }
        if (user.token != null && !user.token.isEmpty()) {
            contentValues.put("cookie", user.token);
        }
        if (user.isUsing) {
            contentValues.put("isUsing", 1);
        } else {
            contentValues.put("isUsing", 0);
        }
        // The netId column holds user.userId; both readers copy it back into userId with getLong.
        contentValues.put("netId", user.userId);
        contentValues.put("isBindSina", user.isBindSina ? 1 : 0);
        contentValues.put("isBindTencent", user.isBindTencent ? 1 : 0);
        contentValues.put("isBindQq", user.isBindQq ? 1 : 0);
        contentValues.put("isHunter", user.isHunter ? 1 : 0);
        contentValues.put("userName", user.name);
        contentValues.put("avatarNorm", user.avatarNorm);
        contentValues.put("avatarSmall", user.avatarSmall);
        long ret = db.insert("users", null, contentValues);
        if (ret <= 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Picks the first row flagged isUsing = 1; if several rows carry the flag the rest are
     * ignored, and with none the result is null. Any exception while reading is swallowed, so the
     * caller gets null, or the User as far as it was filled when the exception hit.
     */
    public synchronized User getUsingUser() {
        User user = null;
        Logger.e("getUsingUser db is " + database);
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor res = db.query("users", null, "isUsing = ?", new String[]{"1"}, null, null, null);
        try {
            if (res != null && res.getCount() > 0) {
                // getCount() > 0 was checked just above, so this move lands on the first row.
                res.moveToNext();
                int id = res.getInt(res.getColumnIndex("_id"));
                String account = res.getString(res.getColumnIndex("account"));
                String cookie = res.getString(res.getColumnIndex("cookie"));
                long netId = res.getLong(res.getColumnIndex("netId"));
                int isUsing = res.getInt(res.getColumnIndex("isUsing"));
                int isBindSina = res.getInt(res.getColumnIndex("isBindSina"));
                int isBindTencent = res.getInt(res.getColumnIndex("isBindTencent"));
                int isBindQq = res.getInt(res.getColumnIndex("isBindQq"));
                String userName = res.getString(res.getColumnIndex("userName"));
                String avatarSmall = res.getString(res.getColumnIndex("avatarSmall"));
                String avatarNorm = res.getString(res.getColumnIndex("avatarNorm"));
                int isHunter = res.getInt(res.getColumnIndex("isHunter"));
                user = new User(id, account, cookie, isUsing != 0, isBindSina != 0);
                user.userId = netId;
                user.name = userName;
                user.avatarNorm = avatarNorm;
                user.avatarSmall = avatarSmall;
                user.isBindTencent = isBindTencent != 0;
                user.isBindQq = isBindQq != 0;
                user.isHunter = isHunter != 0;
                // getColumnIndex gives -1 when the table has no isBindWechat column; the >= 0 test
                // makes that case read as false instead of reading index -1.
                user.isBindWechat = res.getColumnIndex("isBindWechat") >= 0 && res.getInt(res.getColumnIndex("isBindWechat")) != 0;
            }
        } catch (Exception ignored) {

        } finally {
            if (res != null) {
                res.close();
            }
        }
        return user;
    }

    /**
     * Returns the first row whose account equals the argument, or null when none matches. Unlike
     * getUsingUser, isHunter is not read here, so that field stays as the User constructor leaves
     * it.
     */
    public synchronized User getUserByAccount(String account) {
        User user = null;
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor res = db.query("users", null, "account = ?", new String[]{account}, null, null, null);
        if (res != null) {
            if (res.moveToNext()) {
                int id = res.getInt(res.getColumnIndex("_id"));
                String accountTmp = res.getString(res.getColumnIndex("account"));
                String cookie = res.getString(res.getColumnIndex("cookie"));
                long netId = res.getLong(res.getColumnIndex("netId"));
                int isUsing = res.getInt(res.getColumnIndex("isUsing"));
                int isBindSina = res.getInt(res.getColumnIndex("isBindSina"));
                int isBindTencent = res.getInt(res.getColumnIndex("isBindTencent"));
                int isBindQq = res.getInt(res.getColumnIndex("isBindQq"));
                String userName = res.getString(res.getColumnIndex("userName"));
                String avatarSmall = res.getString(res.getColumnIndex("avatarSmall"));
                String avatarNorm = res.getString(res.getColumnIndex("avatarNorm"));
                user = new User(id, accountTmp, cookie, isUsing != 0, isBindSina != 0);
                user.userId = netId;
                user.name = userName;
                user.avatarNorm = avatarNorm;
                user.avatarSmall = avatarSmall;
                user.isBindTencent = isBindTencent != 0;
                user.isBindQq = isBindQq != 0;
                user.isBindWechat = res.getColumnIndex("isBindWechat") >= 0 && res.getInt(res.getColumnIndex("isBindWechat")) != 0;
            }
            res.close();
        }
        return user;
    }

    /**
     * Rewrites every column except account for the row whose _id is user.id. Unlike addUser, a
     * null token is written through here and clears the stored one.
     */
    public synchronized int updateUser(User user) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("isUsing", user.isUsing);
        contentValues.put("cookie", user.token);
        contentValues.put("netId", user.userId);
        contentValues.put("isBindSina", user.isBindSina);
        contentValues.put("isBindTencent", user.isBindTencent);
        contentValues.put("isBindQq", user.isBindQq);
        contentValues.put("userName", user.name);
        contentValues.put("avatarNorm", user.avatarNorm);
        contentValues.put("avatarSmall", user.avatarSmall);
        contentValues.put("isHunter", user.isHunter ? 1 : 0);
        // Returns 1 when the update touched a row and 0 when no row has that _id.
        long ret = db.update("users", contentValues, "_id=?", new String[] {user.id + ""});
        if (ret <= 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Each updateBind method writes its one flag column only, leaving the rest of the row as
     * stored, and returns 1 if a row with user.id changed, else 0.
     */
    public synchronized int updateBindSina(User user) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("isBindSina", user.isBindSina);
        int ret = db.update("users", contentValues, "_id=?", new String[] {user.id + ""});
        if (ret <= 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public synchronized int updateBindTencent(User user) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("isBindTencent", user.isBindTencent);
        int ret = db.update("users", contentValues, "_id=?", new String[] {user.id + ""});
        if (ret <= 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public synchronized int updateBindQq(User user) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("isBindQq", user.isBindQq);
        int ret = db.update("users", contentValues, "_id=?", new String[] {user.id + ""});
        if (ret <= 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public synchronized int updateBindWechat(User user) {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("isBindWechat", user.isBindWechat);
        int ret = db.update("users", contentValues, "_id=?", new String[] {user.id + ""});
        if (ret <= 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The null where clause clears the flag on every row; afterwards getUsingUser returns null
     * until some row is written with isUsing set again.
     */
    public synchronized void clearUsingUser() {
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("isUsing", 0);
        db.update("users", contentValues, null, null);
    }
}
