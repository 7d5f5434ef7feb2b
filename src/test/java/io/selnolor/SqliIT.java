/*
 * Starts SqlApp in its own JVM through AgentRun with the sqli plugin, sends tagged /sql requests,
 * and finds each request's report by its tag. start sets up the handlers, the class path and the
 * port, so it must come before get and reportOf; stop ends the process after each test.
 * assertSqlIsReportedAndBlocked holds the checks shared by the drivers, in an order that later
 * steps depend on.
 */
package io.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * Job 13: SqlApp runs SQL through each JDBC driver with the sqli plugin on; the sql_execute handler
 * records each query in the request and blocks those holding "or 1=1". MariaDB and PostgreSQL run
 * on loopback (.ci/run starts them).
 */
public class SqliIT {
    private AgentRun run;
    private Process app;
    private int port;

    private void start(String oldDrivers, String... jvmArgs) throws Exception {
        run = new AgentRun();
        run.handler("http_request_start", "request.query = meta.query_string");
        // Lower-casing before the plain-text find means "OR 1=1" is refused too; each statement's
        // meta is appended to the list request.sql.
        run.handler("sql_execute", "request.sql = request.sql or {}\ntable.insert(request.sql, meta)\n"
                + "if string.find(string.lower(meta.sql), 'or 1=1', 1, true) then return { allow = false } end");
        run.handler("should_report", "return { report = true }");
        // oldDrivers lists space-separated jar names from the old-drivers directory beside the
        // agent jar. They go first on the class path, and the newer HSQLDB and Connector/J jars
        // are left off, so the old classes are the ones loaded.
        if (oldDrivers != null) {
            File dir = new File(new File(System.getProperty("agent.jar")).getParentFile(), "old-drivers");
            for (String jar : oldDrivers.split(" ")) {
                run.firstOnClassPath.add(new File(dir, jar).getPath());
            }
            run.leftOffClassPath = ".*/(hsqldb-2\\.5\\.2|mysql-connector-java-5\\.1\\.47)\\.jar";
        }
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        String[] plugins = {"-Dio.selnolor.codeProtectionPluginsEnabled=true", "-Dio.selnolor.pluginsActive=sqli"};
        app = run.start(SqlApp.class, Arrays.asList(concat(plugins, jvmArgs)), Collections.<String, String>emptyMap(),
                String.valueOf(port));
        // Waits up to 900 × 100 ms, or 90 s, for ready; SqlApp's main first connects to each
        // database.
        for (int i = 0; i < 900 && !run.output().contains("ready"); i++) {
            Thread.sleep(100);
        }
    }

    private static String[] concat(String[] a, String[] b) {
        // copyOf pads a to the full length and b fills the rest; for example, 2 plugin flags plus
        // 1 extra flag give 3, with the plugin flags first.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @After
    public void stop() throws Exception {
        app.destroyForcibly().waitFor();
        run.close();
    }

    /** Status and body of /sql?t=tag&db=db&q=sql&p=value... */
    private String get(String tag, String db, String sql, String... values) throws IOException {
        // The tag comes first, so the query string begins with t=<tag>&; the p values are appended
        // without encoding.
        String path = "/sql?t=" + tag + "&db=" + db + "&q=" + URLEncoder.encode(sql, "UTF-8");
        for (String value : values) {
            path += "&p=" + value;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return connection.getResponseCode() + " " + (in == null ? "" : Util.toString(in));
    }

    /** The manager's MESSAGE line of the request tagged tag. */
    private String reportOf(String tag) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (String line : run.managerOutput().split("\n")) {
                // The & ends the tag, so tag h21 never matches a request tagged h210. The method
                // polls up to 100 × 100 ms.
                if (line.startsWith("MESSAGE ") && line.contains("\"query\":\"t=" + tag + "&")) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return "";
    }

    /**
     * A statement's SQL, a prepared statement's SQL and bound params reach sql_execute with the
     * dialect, connection id and stack context; a blocked statement never runs and the client gets
     * 403. The Oracle driver, with no server, fails each statement after the hook ran.
     */
    private void assertSqlIsReportedAndBlocked(String db, String dialect) throws Exception {
        boolean oracle = db.equals("oracle");
        // With no server, each Oracle statement fails with this message after the hook has run, so
        // its reports are checked like the others.
        String failed = "200 failed: Must be logged on to server";
        assertEquals(oracle ? failed : "200 ann", get(db + "1", db, "SELECT name FROM people WHERE name = 'ann'"));
        String report = reportOf(db + "1");
        assertTrue(report, report.contains("\"sql\":\"SELECT name FROM people WHERE name = 'ann'\""));
        // A plain statement reports an empty params object; a prepared statement reports its bound
        // values in order.
        assertTrue(report, report.contains("\"params\":{}"));
        assertTrue(report, report.contains("\"db_dialect\":\"" + dialect + "\""));
        assertTrue(report, report.matches(".*\"connection_id\":\"-?[0-9]+\".*"));
        assertTrue(report, report.contains("\"stack\":\"") && report.contains("SqlApp$SqlServlet.doGet")
                && report.contains("\"context_key\":") && report.contains("\"loose_context_key\":"));

        // Only bob exists, so the second bound value, zed, matches nothing.
        assertEquals(oracle ? failed : "200 bob", get(db + "2", db, "SELECT name FROM people WHERE name = ? OR name = ?",
                "bob", "zed"));
        report = reportOf(db + "2");
        assertTrue(report, report.contains("\"sql\":\"SELECT name FROM people WHERE name = ? OR name = ?\""));
        assertTrue(report, report.contains("\"params\":[\"bob\",\"zed\"]"));

        // The hook refuses the DELETE before the driver runs it, so Oracle also answers 403 and
        // both rows are kept for the next query.
        assertEquals("403 Request blocked", get(db + "3", db, "DELETE FROM people WHERE name = 'x' OR 1=1"));
        assertTrue(reportOf(db + "3").contains("\"sql\":\"DELETE FROM people WHERE name = 'x' OR 1=1\""));
        // This runs after the refused DELETE, so it still lists both rows. Splitting the report on
        // the "sql":" marker gives one more piece than there are entries, so the assertion below
        // requires exactly one statement.
        assertEquals(oracle ? failed : "200 ann bob", get(db + "4", db, "SELECT name FROM people ORDER BY name"));
        // The driver's own SHOW ... and select @@session. queries on connecting were left out.
        assertEquals(1, reportOf(db + "4").split("\"sql\":\"").length - 1);
    }

    @Test
    public void sqlOfEachDriverReachesSqlExecuteAndCanBeBlocked() throws Exception {
        start(null);
        assertSqlIsReportedAndBlocked("h2", "h2");
        assertSqlIsReportedAndBlocked("hsql", "hsql");
        assertSqlIsReportedAndBlocked("mysql", "mysql");
        assertSqlIsReportedAndBlocked("postgres", "postgres");
        // Oracle is reached without DriverManager, through the reflective connection in SqlApp.
        assertSqlIsReportedAndBlocked("oracle", "oracle");
    }

    @Test
    public void hsqldb18AndConnectorJ50() throws Exception {
        // Only HSQLDB and MySQL are checked with the old jars in place.
        start("hsqldb-1.8.0.10.jar mysql-connector-java-5.0.8.jar");
        assertSqlIsReportedAndBlocked("hsql", "hsql");
        assertSqlIsReportedAndBlocked("mysql", "mysql");
    }

    @Test
    public void nothingIsReportedOrBlockedWithTheSqliPluginDisabled() throws Exception {
        start(null, "-Dio.selnolor.pluginsDisabled=sqli");
        // With the plugin disabled, the DELETE runs and removes every row; a delete has no result
        // set, so the body is empty.
        assertEquals("200 ", get("off", "h2", "DELETE FROM people WHERE name = 'x' OR 1=1"));
        String report = reportOf("off");
        // The request is still reported by its query, but with no sql entry.
        assertTrue(report, report.contains("\"query\":") && !report.contains("\"sql\""));
    }
}
