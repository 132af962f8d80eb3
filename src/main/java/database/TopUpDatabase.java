/*
 * Wraps one SQLite file with seven tables and gives the dialer's screens and service typed
 * inserts, updates, deletes and cursor queries. There is one instance per application context, and
 * getInstance replaces it when handed a different application. Each write ends with refresh, which
 * notifies CONTENT_URI so observing loaders reload. Reads return raw cursors that the caller
 * closes. Conversation lists group messages and rely on SQLite filling bare columns from the row
 * that holds MAX(date). Contact rows are created one at a time by ensureContact or in bulk by
 * sync, which first waits for DialerService to finish loading the phone book.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.DialerUtil;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's single local store: call log, IM messages and groups, phone contacts with their
 * presence, sent SMS, top-ups and mobile-money transactions. Every write notifies CONTENT_URI,
 * which all cursor loaders observe.
 */
public class TopUpDatabase extends SQLiteOpenHelper {

    /**
     * Used as the key that refresh passes to notifyChange; observers registered on it reload after
     * every write.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.elvalio.mobiledialer.pk_connects.pk_connects_36806.database/");

    private static final String DATABASE_NAME = "mobiledialer.db";
    /**
     * SQLiteOpenHelper calls onCreate only for a new file, and onUpgrade is empty, so an existing
     * file keeps the tables it was created with.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String CALL_LOG = "calllog";
    private static final String MESSAGES = "messages";
    private static final String GROUPS = "imgroups";
    private static final String CONTACTS = "contacts";
    private static final String SMS = "sms";
    private static final String TOP_UPS = "topups";
    private static final String TRANSACTIONS = "transactions";

    /** One row per conversation: a group by its id, a one-to-one chat by its number. */
    private static final String CONVERSATION_KEY = "IFNULL('g' || groupid, 'n' || number)";
    /**
     * In a GROUP BY, MAX(date) makes SQLite take the other bare columns from the row with the
     * newest date, so each conversation yields its latest message with that message's content and
     * status. Under CONVERSATION_KEY, 'g' || NULL is NULL, so a one-to-one row falls back to 'n'
     * plus its number, while group "abc" keys as "gabc". The prefixes keep a group id from
     * colliding with a number.
     */
    private static final String MESSAGE_COLUMNS = "_id, number, messagecontent, messagetype, MAX(date) AS date, groupid, deliverystatus, read, callid";
    /**
     * Here _id is the contacts table's own row id, unlike getPresenceCursor, which puts contactid
     * in _id.
     */
    private static final String PEOPLE_COLUMNS = "_id, number, name, presencestate, presencenote";

    private static TopUpDatabase instance;

    /**
     * The application context; getInstance compares it by identity to notice a new application.
     */
    private final Context context;

    /** One store per application (a new application, as in each Robolectric test, gets a new one). */
    public static synchronized TopUpDatabase getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new TopUpDatabase(application);
        }
        return instance;
    }

    private TopUpDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates in every table are epoch milliseconds stored as INTEGER. The type and status codes
        // of each table are those documented on its insert and query methods.
        db.execSQL("CREATE TABLE " + CALL_LOG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, duration INTEGER,"
                + " mininsec INTEGER, type INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE " + MESSAGES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, messagecontent TEXT,"
                + " messagetype INTEGER, date INTEGER, groupid TEXT, deliverystatus INTEGER, read INTEGER, callid TEXT)");
        // groupid is the primary key, so addGroup's CONFLICT_REPLACE overwrites a group's whole
        // row.
        db.execSQL("CREATE TABLE " + GROUPS + " (groupid TEXT PRIMARY KEY, name TEXT, members TEXT, status INTEGER,"
                + " admin INTEGER, expires INTEGER)");
        // number is UNIQUE, so ensureContact's ignoring insert and sync's update-or-insert keep
        // one row per number. Presence, online state and subscription start at 0.
        db.execSQL("CREATE TABLE " + CONTACTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, contactid INTEGER, number TEXT UNIQUE,"
                + " name TEXT, presencestate INTEGER DEFAULT 0, presencenote TEXT, onlinestate INTEGER DEFAULT 0,"
                + " subscribed INTEGER DEFAULT 0, picturehash TEXT)");
        db.execSQL("CREATE TABLE " + SMS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, content TEXT, type INTEGER,"
                + " date INTEGER)");
        db.execSQL("CREATE TABLE " + TOP_UPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, amount TEXT,"
                + " status INTEGER, date INTEGER, referenceid INTEGER)");
        db.execSQL("CREATE TABLE " + TRANSACTIONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, transactionid INTEGER,"
                + " number TEXT, name TEXT, amount TEXT, status INTEGER, date INTEGER)");
    }

    /**
     * Empty; it only runs when DATABASE_VERSION is raised above the version stored in the file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens the database; every other member opens it on first use too. */
    public void open() {
        // Creating or opening the file here runs onCreate on first use before anything reads.
        getWritableDatabase();
    }

    /** Tells every loader watching CONTENT_URI to reload. */
    public void refresh() {
        // A null observer means every registered observer is told, including the one of the screen
        // that wrote.
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    /** Unread state lives in the message rows, so this only makes the screens reload. */
    public void resetUnread() {
        refresh();
    }

    // ------------------------------------------------------------------ call log

    public void insertCallLog(CallInfo call) {
        ContentValues values = new ContentValues();
        values.put("number", call.number);
        values.put("duration", call.duration);
        values.put("mininsec", call.minInSec);
        values.put("type", call.type);
        values.put("date", call.timestamp);
        getWritableDatabase().insert(CALL_LOG, null, values);
        refresh();
    }

    /** The newest limit calls, newest first. */
    public Cursor getCallLogs(int limit) {
        // LIMIT gets its value as a bound string. "_id DESC" orders calls with the same date by
        // insertion, newest first.
        return getReadableDatabase().rawQuery("SELECT * FROM " + CALL_LOG + " ORDER BY date DESC, _id DESC LIMIT ?",
                new String[]{String.valueOf(limit)});
    }

    /** Like getCallLogs, for VoIP calls only (types 0, 1, 2). */
    public Cursor getVoipCallLogs(int limit) {
        // Per CallInfo, types 0, 1 and 2 are outgoing, incoming and missed; 3 (call-through) is
        // left out.
        return getReadableDatabase().rawQuery("SELECT * FROM " + CALL_LOG + " WHERE type IN (0, 1, 2) ORDER BY date DESC, _id DESC LIMIT ?",
                new String[]{String.valueOf(limit)});
    }

    /** Like getCallLogs, for call-through (access number) calls only (type 3). */
    public Cursor getCallThroughLogs(int limit) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + CALL_LOG + " WHERE type = 3 ORDER BY date DESC, _id DESC LIMIT ?",
                new String[]{String.valueOf(limit)});
    }

    /** ids: _id values joined by ",". */
    public void deleteCallLogs(String ids) {
        deleteIn(CALL_LOG, "_id", null, ids);
    }

    public void deleteAllCallLogs() {
        getWritableDatabase().delete(CALL_LOG, null, null);
        refresh();
    }

    /** The number of the newest outgoing or call-through call; "" when there is none. */
    public String getLastDialedNumber() {
        // Takes types 0 (outgoing) and 3 (call-through). When there is no such call, stringQuery
        // returns null, which becomes "".
        String number = stringQuery("SELECT number FROM " + CALL_LOG + " WHERE type IN (0, 3) ORDER BY date DESC, _id DESC LIMIT 1",
                new String[0]);
        return number == null ? "" : number;
    }

    // ------------------------------------------------------------------ IM messages

    public void insertSingle(ChatMessage message) {
        insertMessage(message, null);
    }

    public void insertGroup(ChatMessage message) {
        // A group message with an empty groupId is stored as a one-to-one row, the same as
        // insertSingle would store it.
        insertMessage(message, message.groupId);
    }

    private void insertMessage(ChatMessage message, String groupId) {
        ContentValues values = new ContentValues();
        values.put("number", message.sender);
        values.put("messagecontent", message.content);
        values.put("messagetype", message.direction);
        values.put("date", message.timestamp);
        // A one-to-one chat is stored with a NULL group id; readers test groupid != null.
        if (groupId == null || groupId.length() == 0) {
            values.putNull("groupid");
        } else {
            values.put("groupid", groupId);
        }
        values.put("deliverystatus", message.status);
        values.put("read", message.read);
        values.put("callid", message.callId);
        // An incoming message in parts comes once per part under the first part's call id: one row.
        if (message.direction != 1 || message.callId == null
                || getWritableDatabase().update(MESSAGES, values, "messagetype = 1 AND callid = ?", new String[]{message.callId}) == 0) {
            // The first part of a message inserts a row, and each later part with the same call id
            // overwrites it. Own messages (direction 0) and messages without a call id always
            // insert a new row.
            getWritableDatabase().insert(MESSAGES, null, values);
        }
        refresh();
    }

    /** Sets the delivery status (100 trying, 200 delivered, 404 failed) of the own message with callId. */
    public void updateDeliveryStatus(String callId, int status) {
        ContentValues values = new ContentValues();
        values.put("deliverystatus", status);
        // Only own messages (messagetype 0) match, so a received message with the same call id
        // keeps its status.
        getWritableDatabase().update(MESSAGES, values, "messagetype = 0 AND callid = ?", new String[]{callId});
        refresh();
    }

    /** A system notice (messagetype 2) in a group conversation. */
    public void addNotification(String callId, String groupId, String text) {
        ContentValues values = new ContentValues();
        values.put("number", "");
        values.put("messagecontent", text);
        // messagetype 2 marks a system notice. It is stored as delivered and read, so it adds
        // nothing to the unread counts.
        values.put("messagetype", 2);
        values.put("date", System.currentTimeMillis());
        values.put("groupid", groupId);
        values.put("deliverystatus", 200);
        values.put("read", 1);
        values.put("callid", callId);
        getWritableDatabase().insert(MESSAGES, null, values);
        refresh();
    }

    /** The latest message of every conversation, one-to-one and group, newest first. */
    public Cursor getAllMessages() {
        // Groups and one-to-one chats come from the same query, kept apart by CONVERSATION_KEY.
        return getReadableDatabase().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + MESSAGES
                + " GROUP BY " + CONVERSATION_KEY + " ORDER BY date DESC", null);
    }

    /** Like getAllMessages, for the conversations whose text, number, contact name or group name matches. */
    public Cursor searchMessages(String query) {
        // The text is passed as a bound argument, so quotes need no escaping, while % and _ typed
        // by the user still act as LIKE wildcards. All four placeholders of searchClause get the
        // same pattern.
        String like = "%" + query + "%";
        // WHERE filters single messages before grouping. A conversation is listed when any of its
        // messages matches, and its row is the newest matching message.
        return getReadableDatabase().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + MESSAGES + " WHERE " + searchClause()
                + " GROUP BY " + CONVERSATION_KEY + " ORDER BY date DESC", new String[]{like, like, like, like});
    }

    /** The latest message of every group conversation, newest first. */
    public Cursor getHistory() {
        // Rows with a NULL groupid, the one-to-one messages, are removed before grouping by
        // groupid.
        return getReadableDatabase().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + MESSAGES
                + " WHERE groupid IS NOT NULL GROUP BY groupid ORDER BY date DESC", null);
    }

    public Cursor searchHistory(String query) {
        String like = "%" + query + "%";
        return getReadableDatabase().rawQuery("SELECT " + MESSAGE_COLUMNS + " FROM " + MESSAGES
                + " WHERE groupid IS NOT NULL AND " + searchClause() + " GROUP BY groupid ORDER BY date DESC",
                new String[]{like, like, like, like});
    }

    private static String searchClause() {
        // Matches the message text, the sender number, a sender whose contact name matches, or a
        // group whose name matches; for example "ann" finds the chats with a contact named Joanne.
        return "(messagecontent LIKE ? OR number LIKE ? OR number IN (SELECT number FROM " + CONTACTS
                + " WHERE name LIKE ?) OR groupid IN (SELECT groupid FROM " + GROUPS + " WHERE name LIKE ?))";
    }

    /** The last limit messages with number, oldest first. */
    public Cursor queryContactMessages(int limit, String number) {
        // The inner query takes the newest limit rows, and the outer query puts them oldest first.
        // With 100 messages and limit 20, messages 81–100 come back in ascending order. A null
        // number becomes "", since rawQuery does not accept null bind arguments.
        return getReadableDatabase().rawQuery("SELECT * FROM (SELECT * FROM " + MESSAGES
                + " WHERE groupid IS NULL AND number = ? ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date, _id",
                new String[]{number == null ? "" : number, String.valueOf(limit)});
    }

    /** The last limit messages of the group, oldest first. */
    public Cursor queryGroupMessages(int limit, String groupId) {
        return getReadableDatabase().rawQuery("SELECT * FROM (SELECT * FROM " + MESSAGES
                + " WHERE groupid = ? ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date, _id",
                new String[]{groupId, String.valueOf(limit)});
    }

    /**
     * A message is found by number and exact millisecond, so two one-to-one messages from the same
     * number at the same time are both deleted.
     */
    public void deleteMessage(String number, Long date) {
        getWritableDatabase().delete(MESSAGES, "groupid IS NULL AND number = ? AND date = ?",
                new String[]{number, String.valueOf(date)});
        refresh();
    }

    public void deleteGroupMessage(String groupId, Long date) {
        getWritableDatabase().delete(MESSAGES, "groupid = ? AND date = ?", new String[]{groupId, String.valueOf(date)});
        refresh();
    }

    /** Deletes the one-to-one conversations with the numbers, joined by ",". */
    public void deleteNumbers(String numbers) {
        // Only one-to-one rows are deleted; group messages from the same numbers stay.
        deleteIn(MESSAGES, "number", "groupid IS NULL", numbers);
    }

    /** Deletes the conversations of the groups, ids joined by ",". */
    public void deleteGroups(String groupIds) {
        // Deletes only the messages; the group rows in imgroups stay.
        deleteIn(MESSAGES, "groupid", null, groupIds);
    }

    public void deleteAllNumbers() {
        getWritableDatabase().delete(MESSAGES, "groupid IS NULL", null);
        refresh();
    }

    public void deleteAllGroups() {
        getWritableDatabase().delete(MESSAGES, "groupid IS NOT NULL", null);
        refresh();
    }

    public int getUnreadCount(String number) {
        // Counts only one-to-one messages; unread group messages from the same sender are not
        // included.
        return intQuery("SELECT COUNT(*) FROM " + MESSAGES + " WHERE groupid IS NULL AND number = ? AND read = 0",
                new String[]{number == null ? "" : number}, 0);
    }

    public int getGroupUnreadCount(String groupId) {
        return intQuery("SELECT COUNT(*) FROM " + MESSAGES + " WHERE groupid = ? AND read = 0",
                new String[]{groupId == null ? "" : groupId}, 0);
    }

    /** All unread messages, for the tab badge. */
    public int getNotificationCount() {
        // Counts over all conversations, group and one-to-one, including any unread row whatever
        // its type.
        return intQuery("SELECT COUNT(*) FROM " + MESSAGES + " WHERE read = 0", new String[0], 0);
    }

    public void markNumberAsRead(String number) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // The read = 0 condition only limits which rows are rewritten; the outcome would be the
        // same without it.
        getWritableDatabase().update(MESSAGES, values, "groupid IS NULL AND number = ? AND read = 0",
                new String[]{number == null ? "" : number});
        refresh();
    }

    public void markGroupAsRead(String groupId) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        getWritableDatabase().update(MESSAGES, values, "groupid = ? AND read = 0",
                new String[]{groupId == null ? "" : groupId});
        refresh();
    }

    // ------------------------------------------------------------------ groups

    public boolean hasGroup(String groupId) {
        return intQuery("SELECT COUNT(*) FROM " + GROUPS + " WHERE groupid = ?", new String[]{groupId}, 0) > 0;
    }

    /**
     * status 1: a group this user created (and so administers); 0: a group first seen in an
     * incoming message, not yet joined.
     */
    public void addGroup(int status, String groupId, String groupName, String members) {
        ContentValues values = new ContentValues();
        values.put("groupid", groupId);
        values.put("name", groupName);
        values.put("members", members);
        values.put("status", status);
        // admin is the same as status: a group the user created (1) is administered, a group first
        // seen in a message (0) is not.
        values.put("admin", status);
        values.put("expires", 0);
        // REPLACE deletes the old row and inserts a new one, so an existing group gets expires
        // reset to 0 and admin set from status.
        getWritableDatabase().insertWithOnConflict(GROUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        refresh();
    }

    /** An empty name or member list leaves the stored one. status 1 means joined. */
    public void updateGroup(String groupId, String groupName, String members, int expires, int status) {
        ContentValues values = new ContentValues();
        if (groupName != null && groupName.length() > 0) {
            values.put("name", groupName);
        }
        if (members != null && members.length() > 0) {
            values.put("members", members);
        }
        values.put("expires", expires);
        values.put("status", status);
        // When no row matched, the group is inserted with the same values plus its id and admin 0.
        // A name or member list left out above then stays NULL.
        if (getWritableDatabase().update(GROUPS, values, "groupid = ?", new String[]{groupId}) == 0) {
            values.put("groupid", groupId);
            values.put("admin", 0);
            getWritableDatabase().insert(GROUPS, null, values);
        }
        refresh();
    }

    /** "" when the group is unknown. */
    public String getGroupName(String groupId) {
        if (groupId == null) {
            return "";
        }
        String name = stringQuery("SELECT name FROM " + GROUPS + " WHERE groupid = ?", new String[]{groupId});
        return name == null ? "" : name;
    }

    /** The member numbers, stored joined by ";". Never null. */
    public String[] getGroupMembers(String groupId) {
        String members = groupId == null ? null
                : stringQuery("SELECT members FROM " + GROUPS + " WHERE groupid = ?", new String[]{groupId});
        ArrayList<String> list = new ArrayList<String>();
        if (members != null) {
            // For example "111; 222;;" gives ["111", "222"]: the pieces are trimmed and empty ones
            // dropped.
            for (String member : members.split(";")) {
                if (member.trim().length() > 0) {
                    list.add(member.trim());
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }

    public int getGroupStatus(String groupId) {
        return groupColumn("status", groupId);
    }

    public int getAdminStatus(String groupId) {
        return groupColumn("admin", groupId);
    }

    /** Removing members is for the group's administrator. */
    public int getEditPermission(String groupId) {
        return groupColumn("admin", groupId);
    }

    /** Adding members and sending is for joined members. */
    public int getAddMembersPermission(String groupId) {
        // Any status other than 1, including an unknown group, gives 0.
        return groupColumn("status", groupId) == 1 ? 1 : 0;
    }

    /**
     * column is pasted into the SQL text, so only the fixed names passed by the getters above may
     * reach it.
     */
    private int groupColumn(String column, String groupId) {
        if (groupId == null) {
            return 0;
        }
        // An unknown group or a NULL value gives 0 through intQuery's default.
        return intQuery("SELECT " + column + " FROM " + GROUPS + " WHERE groupid = ?", new String[]{groupId}, 0);
    }

    // ------------------------------------------------------------------ contacts and presence

    /**
     * The contacts known to use the service. _id is the phone contact id, as the phone book keys
     * its rows.
     */
    public Cursor getPresenceCursor() {
        // Only numbers with presencestate above 0, which have reported presence. _id is renamed
        // from contactid so it lines up with the phone book's contact ids.
        return getReadableDatabase().rawQuery("SELECT contactid AS _id, number, presencestate, presencenote FROM "
                + CONTACTS + " WHERE presencestate > 0", null);
    }

    /** One row per number asked for, known or not, with _id, number, name, presencestate, presencenote. */
    public Cursor getContactsForNumbers(String[] numbers) {
        // _id is the position i and not a database id; adapters over a cursor require an _id
        // column.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "number", "name", "presencestate", "presencenote"});
        for (int i = 0; i < numbers.length; i++) {
            String name = null;
            int state = 0;
            String note = "";
            // One query per number, so the cost grows with the number of numbers asked for.
            Cursor row = getReadableDatabase().rawQuery("SELECT name, presencestate, presencenote FROM " + CONTACTS
                    + " WHERE number = ?", new String[]{numbers[i]});
            if (row.moveToFirst()) {
                name = row.getString(0);
                state = row.getInt(1);
                note = row.getString(2);
            }
            row.close();
            // A number with no stored name, or not stored at all, takes its name from the phone
            // book.
            if (name == null || name.length() == 0) {
                name = ContactUtils.getContactName(context, numbers[i]);
            }
            // A null name or note becomes "", and an unknown number gets presence state 0.
            cursor.addRow(new Object[]{i, numbers[i], name == null ? "" : name, state, note == null ? "" : note});
        }
        return cursor;
    }

    public Cursor getAllPeople() {
        // NOCASE sorts "bob" and "Bob" together.
        return getReadableDatabase().rawQuery("SELECT " + PEOPLE_COLUMNS + " FROM " + CONTACTS
                + " ORDER BY name COLLATE NOCASE", null);
    }

    public Cursor searchPeople(String filter) {
        String like = "%" + filter + "%";
        return getReadableDatabase().rawQuery("SELECT " + PEOPLE_COLUMNS + " FROM " + CONTACTS
                + " WHERE name LIKE ? OR number LIKE ? ORDER BY name COLLATE NOCASE", new String[]{like, like});
    }

    /** Only the contacts that use the service, filtered by name or number when filter is set. */
    public Cursor getRestrictedPeople(String filter) {
        // null means no filter. An empty string would also match every row, through LIKE '%%'.
        if (filter == null) {
            return getReadableDatabase().rawQuery("SELECT " + PEOPLE_COLUMNS + " FROM " + CONTACTS
                    + " WHERE presencestate > 0 ORDER BY name COLLATE NOCASE", null);
        }
        String like = "%" + filter + "%";
        return getReadableDatabase().rawQuery("SELECT " + PEOPLE_COLUMNS + " FROM " + CONTACTS
                + " WHERE presencestate > 0 AND (name LIKE ? OR number LIKE ?) ORDER BY name COLLATE NOCASE",
                new String[]{like, like});
    }

    /** True when number is a known user of the service. */
    public boolean containsNumber(String number) {
        // Presence must be above 0, so a row created only for a name or a picture hash does not
        // count.
        return intQuery("SELECT COUNT(*) FROM " + CONTACTS + " WHERE number = ? AND presencestate > 0",
                new String[]{number == null ? "" : number}, 0) > 0;
    }

    /** The number in the form the switch uses (see DialerUtil.normalizeNumber); null stays null. */
    public String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }
        // The own account's username from the "MobileDialer" preferences goes to
        // DialerUtil.normalizeNumber; it is "" when none is stored.
        String username = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", "");
        // Everything except + and digits is removed first, so "+1 (555) 123" becomes "+1555123".
        return DialerUtil.normalizeNumber(number.replaceAll("[^+0-9]", ""), username);
    }

    /** 1 when number is online; 0 otherwise or unknown. */
    public int getOnlineState(String number) {
        if (number == null) {
            return 0;
        }
        return intQuery("SELECT onlinestate FROM " + CONTACTS + " WHERE number = ?", new String[]{number}, 0);
    }

    /** 1 online, 2 busy, 3 away, 4 offline; 0 when unknown. */
    public int getPresenceState(String number) {
        if (number == null) {
            return 0;
        }
        return intQuery("SELECT presencestate FROM " + CONTACTS + " WHERE number = ?", new String[]{number}, 0);
    }

    /**
     * Stores a presence notice for number: status 1 online, 2 busy, 3 away, 4 offline, with its
     * note. A number with presence is a user of the service.
     */
    public void updateStatus(String number, int status, String note) {
        // The row is created first, because the update below changes nothing when no row holds the
        // number.
        ensureContact(number);
        ContentValues values = new ContentValues();
        values.put("presencestate", status);
        values.put("presencenote", note);
        // Any state except 4 (offline) counts as online, so busy (2) and away (3) both give
        // onlinestate 1.
        values.put("onlinestate", status != 4 ? 1 : 0);
        // Receiving presence marks the number as followed; unsubscribe clears the flag again.
        values.put("subscribed", 1);
        getWritableDatabase().update(CONTACTS, values, "number = ?", new String[]{number});
        refresh();
    }

    public boolean isSubscribed(String number) {
        // A missing row reads as 0, which means not subscribed.
        return intQuery("SELECT subscribed FROM " + CONTACTS + " WHERE number = ?", new String[]{number}, 0) == 1;
    }

    /** The number left the phone book: its presence is no longer followed. */
    public void unsubscribe(String number) {
        ContentValues values = new ContentValues();
        values.put("subscribed", 0);
        values.put("presencestate", 0);
        values.put("onlinestate", 0);
        getWritableDatabase().update(CONTACTS, values, "number = ?", new String[]{number});
        refresh();
    }

    /** Writes DialerService.lastContacts to LAST_CONTACT.txt, which the service reads at start. */
    public void save() {
        try {
            // The list is copied into an ArrayList, so the stream holds a plain ArrayList of
            // strings whatever type lastContacts has.
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("LAST_CONTACT.txt", Context.MODE_PRIVATE));
            out.writeObject(new ArrayList<String>(DialerService.lastContacts));
            out.close();
        } catch (Exception e) {
            // Failures are only printed; the caller is not told.
            e.printStackTrace();
        }
    }

    /** Adds the contact row for number if it is missing, with its phone book name and id. */
    public void refreshContact(String number) {
        ensureContact(number);
        ContentValues values = new ContentValues();
        String name = ContactUtils.getContactName(context, number);
        // A number that is not in the phone book keeps its stored name.
        if (name != null) {
            values.put("name", name);
            getWritableDatabase().update(CONTACTS, values, "number = ?", new String[]{number});
        }
        refresh();
    }

    public String getPictureHash(String number) {
        return stringQuery("SELECT picturehash FROM " + CONTACTS + " WHERE number = ?", new String[]{number});
    }

    public void savePictureHash(String number, String hash) {
        // The row is created first, so the hash is not lost to an update that matches nothing.
        ensureContact(number);
        ContentValues values = new ContentValues();
        values.put("picturehash", hash);
        getWritableDatabase().update(CONTACTS, values, "number = ?", new String[]{number});
        refresh();
    }

    /**
     * Waits until DialerService has read the phone book (contactMap, ContactLoadTask notifies
     * contactLock), then stores every phone number with its contact id and name.
     */
    public void sync() {
        synchronized (DialerService.contactLock) {
            // Waits at most 30 times for 1 s, about 30 s in all, and stops early once contactMap
            // is set. wait releases contactLock while it waits, so the loader can take the lock
            // and notify.
            for (int i = 0; i < 30 && DialerService.contactMap == null; i++) {
                try {
                    DialerService.contactLock.wait(1000);
                } catch (InterruptedException e) {
                    // An interrupt ends sync without writing anything.
                    return;
                }
            }
        }
        // When the phone book is still not loaded after waiting, nothing is synced.
        if (DialerService.contactMap == null) {
            return;
        }
        HashMap<String, Long> contactIds = new HashMap<String, Long>();
        Cursor phones = null;
        try {
            phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, null);
        } catch (Exception e) {
            // A failed query, for example without READ_CONTACTS, leaves the id map empty, and
            // every contact id below becomes 0.
            e.printStackTrace();
        }
        if (phones != null) {
            while (phones.moveToNext()) {
                String number = phones.getString(1);
                if (number != null) {
                    // Phone book numbers are reduced to digits for the lookup, so "+1 555-0100" is
                    // stored as "15550100". A contactMap key only finds its id when it has the
                    // same digits-only form.
                    contactIds.put(number.replaceAll("\\D", ""), phones.getLong(0));
                }
            }
            phones.close();
        }
        SQLiteDatabase db = getWritableDatabase();
        // A single transaction commits all updates and inserts together, and loaders are notified
        // once, by refresh afterwards.
        db.beginTransaction();
        try {
            // The keys are copied first, so the loop works on a fixed list of numbers.
            for (String number : new ArrayList<String>(DialerService.contactMap.keySet())) {
                List<String> names = DialerService.contactMap.getValues(number);
                Long contactId = contactIds.get(number);
                ContentValues values = new ContentValues();
                // The first name listed for the number is kept, and a number without names gets
                // "".
                values.put("name", names == null || names.isEmpty() ? "" : names.get(0));
                values.put("contactid", contactId == null ? 0 : contactId);
                // Update first and insert only when no row holds the number, so existing rows keep
                // their presence, subscription and picture hash.
                if (db.update(CONTACTS, values, "number = ?", new String[]{number}) == 0) {
                    values.put("number", number);
                    db.insert(CONTACTS, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // Without setTransactionSuccessful, for example when the loop throws, endTransaction
            // rolls back every change.
            db.endTransaction();
        }
        refresh();
    }

    private void ensureContact(String number) {
        if (intQuery("SELECT COUNT(*) FROM " + CONTACTS + " WHERE number = ?", new String[]{number}, 0) > 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("number", number);
        String name = ContactUtils.getContactName(context, number);
        values.put("name", name == null ? "" : name);
        values.put("contactid", findContactId(number));
        // CONFLICT_IGNORE turns an insert of a number that was added in the meantime into a no-op
        // instead of a UNIQUE error.
        getWritableDatabase().insertWithOnConflict(CONTACTS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** The phone contact id for number, 0 if none. */
    private long findContactId(String number) {
        long id = 0;
        try {
            // PhoneLookup's filter URI matches by phone number, as the phone book compares
            // numbers, and not by exact text.
            Cursor c = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                    new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
                c.close();
            }
        } catch (Exception e) {
            // A failed lookup, such as one without permission, leaves the id at 0.
            e.printStackTrace();
        }
        return id;
    }

    // ------------------------------------------------------------------ SMS

    /** A new SMS row; type 0 sent, 1 failed, 2 pending. Returns its _id. */
    public long insertSms(String number, String content, int type) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("content", content);
        values.put("type", type);
        values.put("date", System.currentTimeMillis());
        // The returned row id lets the sender change this SMS's type later through
        // updateSmsStatus.
        long id = getWritableDatabase().insert(SMS, null, values);
        refresh();
        return id;
    }

    public void updateSmsStatus(long id, int type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        getWritableDatabase().update(SMS, values, "_id = ?", new String[]{String.valueOf(id)});
        refresh();
    }

    /** The latest SMS of each number, newest first, at most limit rows. */
    public Cursor getHistoryPage(int limit) {
        // The bare columns again come from the newest SMS of each number, and LIMIT counts
        // threads, not messages.
        return getReadableDatabase().rawQuery("SELECT _id, number, content, type, MAX(date) AS date FROM " + SMS
                + " GROUP BY number ORDER BY date DESC LIMIT ?", new String[]{String.valueOf(limit)});
    }

    /** Every SMS with number, oldest first. */
    public Cursor getMessages(String number) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + SMS + " WHERE number = ? ORDER BY date, _id",
                new String[]{number == null ? "" : number});
    }

    /** numbers joined by ",". */
    public void deleteSms(String numbers) {
        deleteIn(SMS, "number", null, numbers);
    }

    public void deleteAllSms() {
        getWritableDatabase().delete(SMS, null, null);
        refresh();
    }

    public void deleteThread(String number) {
        getWritableDatabase().delete(SMS, "number = ?", new String[]{number});
        refresh();
    }

    /** Deletes one SMS by its _id. */
    public void deleteMessage(String id) {
        // This overload removes SMS rows; deleteMessage(String, Long) removes IM messages.
        getWritableDatabase().delete(SMS, "_id = ?", new String[]{id});
        refresh();
    }

    // ------------------------------------------------------------------ top-ups

    public void insertTopUpRequest(TopUpRequest request) {
        ContentValues values = new ContentValues();
        values.put("number", request.mobileNumber);
        values.put("amount", request.amount);
        values.put("status", request.status);
        values.put("date", request.time);
        values.put("referenceid", request.referenceId);
        getWritableDatabase().insert(TOP_UPS, null, values);
        refresh();
    }

    /** Status first: 1 success, 0 failure, anything else pending. */
    public void updateStatus(int status, int referenceId) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Matches by referenceid, so every top-up stored with that id gets the status.
        getWritableDatabase().update(TOP_UPS, values, "referenceid = ?", new String[]{String.valueOf(referenceId)});
        refresh();
    }

    /** The reference ids of the top-ups still pending. Never null. */
    public String[] getPendingTopUps() {
        // Any status other than 0 or 1 counts as pending. A NULL status satisfies neither side of
        // NOT IN and is left out.
        return stringColumn("SELECT referenceid FROM " + TOP_UPS + " WHERE status NOT IN (0, 1)");
    }

    public Cursor getTopUpLogs() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TOP_UPS + " ORDER BY date DESC, _id DESC", null);
    }

    // ------------------------------------------------------------------ mobile-money transactions

    public void insertTransaction(int transactionId, String number, String name, String amount, int status, long date) {
        ContentValues values = new ContentValues();
        values.put("transactionid", transactionId);
        values.put("number", number);
        values.put("name", name);
        values.put("amount", amount);
        values.put("status", status);
        values.put("date", date);
        getWritableDatabase().insert(TRANSACTIONS, null, values);
        refresh();
    }

    /** Id first, then status. */
    public void updateTransactionStatus(int transactionId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Matches by transactionid, so every row stored with that id is updated.
        getWritableDatabase().update(TRANSACTIONS, values, "transactionid = ?", new String[]{String.valueOf(transactionId)});
        refresh();
    }

    /** The ids of the transactions still pending. Never null. */
    public String[] getPendingTransactionIds() {
        return stringColumn("SELECT transactionid FROM " + TRANSACTIONS + " WHERE status NOT IN (0, 1)");
    }

    public Cursor getTransactions() {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TRANSACTIONS + " ORDER BY date DESC, _id DESC", null);
    }

    // ------------------------------------------------------------------ helpers

    /** Deletes the rows whose column is one of the values joined by ",", within where when set. */
    private void deleteIn(String table, String column, String where, String csv) {
        // A null or empty list deletes nothing and sends no notification.
        if (csv == null || csv.length() == 0) {
            return;
        }
        // For example "3,7,9" builds "_id IN (?,?,?)" bound to 3, 7 and 9, one placeholder per
        // value.
        String[] values = csv.split(",");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        String clause = column + " IN (" + marks + ")";
        // The caller's condition comes before the IN list, joined by AND, as in "groupid IS NULL
        // AND number IN (?,?)".
        getWritableDatabase().delete(table, where == null ? clause : where + " AND " + clause, values);
        refresh();
    }

    private int intQuery(String sql, String[] args, int none) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // A NULL in the first column counts like no row, so an unknown key and a NULL value
            // both return none.
            return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : none;
        } finally {
            c.close();
        }
    }

    private String stringQuery(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // No row gives null; a NULL value also gives null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private String[] stringColumn(String sql) {
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        try {
            // getCount sizes the array before reading, so an empty result gives an empty array,
            // never null.
            String[] values = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                values[i] = c.getString(0);
            }
            return values;
        } finally {
            c.close();
        }
    }
}
