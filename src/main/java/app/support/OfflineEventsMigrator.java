/*
 * Moves events from an older SQLite database, if one is present in the app's database directory,
 * into the tracker's queue, and then deletes that database. The constructor finds and opens the
 * database, using a name suffix stored in shared preferences. migrate reads device identifiers
 * from the config table and rebuilds each events row as a key/value map. It serializes that map to
 * JSON, parses it into an Event and enqueues it. Each row that is enqueued is deleted from the
 * events table, and after the loop the whole database file is removed.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Migrates events from an older SQLite database into the event queue.
 */
public class OfflineEventsMigrator {

    private static final Logger log = Logger.get("OfflineEventsMigrator");

    private Context context;
    private SQLiteDatabase database;
    private String databasePath = "";
    /**
     * Identifiers read from the config table in migrate and copied into every rebuilt event.
     */
    private String androidId, aifa, aifaUserId;

    public OfflineEventsMigrator(Context context) {
        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences("ApsalarAppPrefs", Context.MODE_PRIVATE);
        try {
            String databaseName = "Apsalar.sqlite_" + prefs.getString("HASH", "");
            File db = context.getDatabasePath(databaseName);
            // When no file exists, database stays null, which makes migrate and
            // deleteMigratedDatabase return without doing anything.
            if (db.exists()) {
                databasePath = db.getPath();
                database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            }
        } catch (Exception e) {
            log.error("Error in OfflineEventsMigrator", e);
        }
    }

    /**
     * Deletes the sqlite migrated database.
     */
    public void deleteMigratedDatabase() {
        // The connection is closed before the file is deleted. Rows that failed to migrate are
        // removed along with the file.
        if (database != null) {
            database.close();
            context.deleteDatabase(databasePath);
        }
    }

    /**
     * Migrates events from sqlite to new queue format.
     */
    public void migrate() {
        if (database == null) {
            log.info("No database found; skipping.");
            return;
        }

        // Collect configuration data.
        Cursor cursor = database.rawQuery("SELECT * FROM config", null);
        // With no config rows the database is closed but its file is kept, and the database field
        // still refers to the closed handle.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            database.close();
            return;
        }

        // Each pass overwrites the identifiers, so when several config rows exist, the last row's
        // values are used.
        while (cursor.moveToNext()) {
            // Get configuration params; the other columns are read but unused.
            cursor.getString(0);
            androidId = cursor.getString(5);
            aifa = cursor.getString(6);
            cursor.getString(7);
            cursor.getString(10);
            aifaUserId = cursor.getString(12);
            cursor.getString(11);
            cursor.getString(8);
            cursor.getString(9);
        }
        cursor.close();

        // Gather Events
        cursor = database.rawQuery("SELECT * FROM events", null);
        // An empty events table ends the same way as an empty config table.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) cursor.close();
            database.close();
            return;
        }

        int migratedEventCount = 0;
        while (cursor.moveToNext()) {
            // Collect data and form new style Event.
            try {
                Map<String, Object> eventData = new HashMap<>();

                // Add timestamp
                eventData.put("__TIMESTAMP__", cursor.getString(1));

                // Add name if present.
                String networkName = cursor.getString(4);
                if (!Strings.isEmpty(networkName)) {
                    eventData.put("n", networkName);
                }

                // Add event name if present.
                String eventName = cursor.getString(5);
                if (!Strings.isEmpty(eventName)) {
                    eventData.put("e", eventName);
                }

                // Process event JSON.
                JSONObject eventsJson = new JSONObject(cursor.getString(2));

                // Determine Event Type
                switch (cursor.getInt(3)) {
                    // Type codes other than 1, 3 and 5 leave __TYPE__ unset. A session start also
                    // replaces any network name with the JSON's appName.
                    case 1:
                        eventData.put("__TYPE__", "SESSION_START");
                        eventData.put("n", eventsJson.getString("appName"));
                        break;
                    case 3:
                        eventData.put("__TYPE__", "EVENT");
                        break;
                    case 5:
                        eventData.put("__TYPE__", "RESOLVE");
                        break;
                }

                // Copy fields from the event JSON.
                eventData.put("s", eventsJson.getString("sessionId"));
                // Each getString throws JSONException when its key is absent. The outer catch logs
                // it and skips the row without deleting it.
                eventData.put("a", eventsJson.getString("apiKey"));
                eventData.put("ab", eventsJson.getString("abi"));
                eventData.put("p", eventsJson.getString("platform"));
                eventData.put("i", eventsJson.getString("clsPackage"));
                eventData.put("av", eventsJson.getString("appVersion"));
                eventData.put("sdk", eventsJson.getString("sdkVersion"));
                eventData.put("ma", eventsJson.getString("manufacturer"));
                eventData.put("br", eventsJson.getString("brand"));
                eventData.put("mo", eventsJson.getString("model"));
                eventData.put("v", eventsJson.getString("osVersion"));
                eventData.put("c", eventsJson.getString("connType"));
                eventData.put("pr", eventsJson.getString("product"));
                eventData.put("de", eventsJson.getString("device"));

                // A non-empty aifa selects kind AIFA with aifaUserId as the user. Otherwise the
                // kind is ANDI and the user is androidId.
                if (!Strings.isEmpty(aifa)) {
                    eventData.put("aifa", aifa);
                    eventData.put("k", "AIFA");
                    eventData.put("u", aifaUserId);
                } else {
                    eventData.put("k", "ANDI");
                    eventData.put("u", androidId);
                }


                try {
                    // The row is deleted only after the event is enqueued, so a failed add leaves
                    // it in the table until the whole file is removed after the loop.
                    Event event = Event.fromJson(new JSONObject(eventData).toString());
                    Tracker.getInstance().getQueue().add(event);

                    // Finally delete the event from migrated database
                    database.delete("events", "id=?", new String[]{cursor.getString(0)});
                    migratedEventCount++;
                } catch (IOException e) {
                    log.error("Error in JSON serialization", e);
                }

            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }

        cursor.close();
        deleteMigratedDatabase();

        // The count covers only rows that were both enqueued and deleted.
        log.info("Migrated " + migratedEventCount + " events!");
    }
}
