/*
 * Stand-in for Finagle MySQL's StdClient (finagle-mysql is served by no registry here), with only
 * the members the agent hooks: query(String), prepare(String), and the prepared statement's class
 * StdClient$$anon$3 with apply(Seq). No database is reached: each call answers, in a Future, the
 * SQL it would have sent and the values bound to it.
 */
package com.twitter.finagle.exp.mysql;

import com.twitter.util.Future;

public class StdClient {
    public Future<String> query(String sql) {
        return Future.value(sql);
    }

    public $anon$3 prepare(String sql) {
        return new $anon$3(sql);
    }

    /** The prepared statement; its binary name is StdClient$$anon$3, as Scala names it. */
    public static class $anon$3 {
        private final String sql;

        $anon$3(String sql) {
            this.sql = sql;
        }

        public Future<String> apply(scala.collection.Seq<Object> params) {
            return Future.value(sql + " " + params.mkString("[", ", ", "]"));
        }
    }
}
