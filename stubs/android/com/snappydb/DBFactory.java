/*
 * Stand-in for SnappyDB (com.snappydb), whose published AAR holds only Android native libraries that
 * a JVM cannot load. Only the members the app calls.
 */
package com.snappydb;

import android.content.Context;

import com.esotericsoftware.kryo.Kryo;

import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DBFactory {

    /**
     * Stores already open in this process, by folder: opening one again (a restarted app in the same
     * process) shares the store, whose folder lock allows one opener only.
     */
    private static final Map<String, org.iq80.leveldb.DB> OPEN = new HashMap<>();

    private DBFactory() {
    }

    /**
     * Opens, or creates, the store named dbName in the app's files folder; values are serialized
     * with the given Kryo (the first one).
     */
    public static DB open(Context ctx, String dbName, Kryo... kryo) throws SnappydbException {
        File folder = new File(ctx.getFilesDir(), dbName);
        synchronized (OPEN) {
            org.iq80.leveldb.DB store = OPEN.get(folder.getAbsolutePath());
            if (store == null) {
                try {
                    store = Iq80DBFactory.factory.open(folder, new Options().createIfMissing(true));
                } catch (IOException e) {
                    throw new SnappydbException("Cannot open " + folder, e);
                }
                OPEN.put(folder.getAbsolutePath(), store);
            }
            return new DB(store, kryo.length > 0 ? kryo[0] : new Kryo());
        }
    }
}
