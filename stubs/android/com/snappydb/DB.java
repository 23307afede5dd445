/*
 * Stand-in for SnappyDB (com.snappydb), whose published AAR holds only Android native libraries that
 * a JVM cannot load. Only the members the app calls: a key-value store on leveldb whose values are
 * serialized with Kryo. As SnappyDB does, it registers the top-level class of each value that it
 * writes or reads; classes nested in it must be registered with the Kryo.
 */
package com.snappydb;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import org.iq80.leveldb.DBIterator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DB {

    private final org.iq80.leveldb.DB store;

    private final Kryo kryo;

    DB(org.iq80.leveldb.DB store, Kryo kryo) {
        this.store = store;
        this.kryo = kryo;
    }

    /**
     * Stores a serialized copy of value under key.
     */
    public synchronized void put(String key, Object value) throws SnappydbException {
        if (key == null || key.isEmpty() || value == null) {
            throw new SnappydbException("Key and value must not be empty");
        }
        try {
            Output output = new Output(256, -1);
            kryo.writeObject(output, value, serializer(value.getClass()));
            store.put(bytes(key), output.toBytes());
        } catch (RuntimeException e) {
            throw new SnappydbException("Cannot store " + key, e);
        }
    }

    /**
     * Returns a new copy of the value stored under key, read as the given class.
     */
    public synchronized <T> T getObject(String key, Class<T> type) throws SnappydbException {
        byte[] data;
        try {
            data = store.get(bytes(key));
        } catch (RuntimeException e) {
            throw new SnappydbException("Cannot read " + key, e);
        }
        if (data == null) {
            throw new SnappydbException("No value for " + key);
        }
        try {
            return kryo.readObject(new Input(data), type, serializer(type));
        } catch (RuntimeException e) {
            throw new SnappydbException("Cannot read " + key + " as " + type.getName(), e);
        }
    }

    public synchronized void del(String key) throws SnappydbException {
        try {
            store.delete(bytes(key));
        } catch (RuntimeException e) {
            throw new SnappydbException("Cannot delete " + key, e);
        }
    }

    /**
     * Every key that starts with prefix, in ascending order.
     */
    public synchronized String[] findKeys(String prefix) throws SnappydbException {
        if (prefix == null || prefix.isEmpty()) {
            throw new SnappydbException("Prefix must not be empty");
        }
        List<String> keys = new ArrayList<>();
        try (DBIterator iterator = store.iterator()) {
            for (iterator.seek(bytes(prefix)); iterator.hasNext(); ) {
                String key = new String(iterator.next().getKey(), StandardCharsets.UTF_8);
                if (!key.startsWith(prefix)) {
                    break;
                }
                keys.add(key);
            }
        } catch (Exception e) {
            throw new SnappydbException("Cannot list " + prefix, e);
        }
        return keys.toArray(new String[0]);
    }

    /**
     * The serializer of type, which SnappyDB registers with the Kryo (if it is not yet) before it
     * writes or reads a value of that top-level class.
     */
    private Serializer serializer(Class<?> type) {
        return kryo.register(type).getSerializer();
    }

    private static byte[] bytes(String key) {
        return key.getBytes(StandardCharsets.UTF_8);
    }
}
