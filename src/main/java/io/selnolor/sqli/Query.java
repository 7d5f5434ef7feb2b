package io.selnolor.sqli;

import io.selnolor.LRUCache;

/** The crucial part is Query cache, that keeps at most 100 entries, and so SQL queries don't
    linger in memory. Other than that it's a normal tuple.
 */
public class Query {
    /**
     * Static, so one cache is shared by every caller.
     */
    private static LRUCache<Object, Query> cache = new LRUCache<Object, Query>(100);

    private String sql;
    private String connectionId;


    public Query(String sql, String connectionId) {
        this.sql = sql;
        this.connectionId = connectionId;
    }


    public String getSql(){
        return sql;
    }

    public String getConnectionId(){
        return connectionId;
    }


    /** Called by instrumented code */
    public static void push(Object key, Query query) {
        // Instrumented prepare code uses the returned statement object as the key.
        cache.put(key, query);
    }


    /** Called by instrumented code */
    public static Query pop(Object key) {
        // Removes the entry as it reads it.
        return cache.remove(key);
    }

}
