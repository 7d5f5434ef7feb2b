/*
 * Runs FinagleApp under the agent in its own JVM and checks, through plain HTTP GETs, what the Lua
 * hook handlers record and deny. start() sets the handlers, picks a free port, launches the app
 * and waits for it to print "ready", and stop() kills it. Both tests share that one app. Each test
 * sends a request whose query string steers the handlers, then finds that request's report in the
 * manager output by its query and looks for the keys the handlers set.
 */
package io.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 11 and 13 (Finagle MySQL): FinagleApp run with the agent, its requests started by the Netty 3
 * hooks. The handlers record each hook in the request; block.<hook> in the query blocks, and
 * sql_execute blocks a tautology.
 */
public class FinagleIT {
    private static AgentRun run;
    private static Process app;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        run = new AgentRun();
        // The __init__ source defines utils.handle, which every hook handler below calls. It takes
        // the query only at http_request_start, then counts and stores each hook's meta under the
        // hook's name. It denies a hook whose name follows "block." in the query, so
        // "?block.exception" stops only the exception hook.
        run.handler("__init__", "local utils = {}\n"
                + "function utils.handle(request, hook, meta)\n"
                + "  if hook == 'http_request_start' then request.query = meta.query_string or '' end\n"
                + "  request.count = request.count or {}\n"
                + "  request.count[hook] = (request.count[hook] or 0) + 1\n"
                + "  request[hook] = meta\n"
                + "  if string.find(request.query or '', 'block.' .. hook, 1, true) then return { allow = false } end\n"
                + "  return {}\n"
                + "end\nreturn utils");
        for (String hook : Arrays.asList("http_request_start", "framework_route", "framework_redirect", "exception",
                "http_request_finish")) {
            run.handler(hook, "return utils.handle(request, hook, meta)");
        }
        // The statement is appended as "dialect:sql;" first, so request.sqls lists statements in
        // the order they ran. A statement holding '1'='1' is denied before utils.handle runs, so
        // it is never counted.
        run.handler("sql_execute", "request.sqls = (request.sqls or '') .. meta.db_dialect .. ':' .. meta.sql .. ';'\n"
                + "if string.find(meta.sql, \"'1'='1'\", 1, true) then return { allow = false } end\n"
                + "return utils.handle(request, hook, meta)");
        run.handler("should_report", "return { report = true }");
        // Port 0 lets the OS pick a free port, and the socket is closed at once so the app can
        // bind it.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        app = run.start(FinagleApp.class, Arrays.asList("-Dio.selnolor.codeProtectionPluginsEnabled=true",
                "-Dio.selnolor.pluginsActive=redirect"), Collections.<String, String>emptyMap(), String.valueOf(port));
        // Polls the app's output every 100 ms for up to 90 seconds. If "ready" never shows, the
        // tests fail on their first request instead.
        for (int i = 0; i < 900 && !run.output().contains("ready"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.destroyForcibly().waitFor();
        run.close();
    }

    /** Status, Location header and body of a GET. */
    private String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so the 302 and its Location header reach the caller.
        connection.setInstanceFollowRedirects(false);
        // Codes of 400 and above keep their body in the error stream, which may be null, giving
        // the body "". A missing Location header prints as "null", as in "200 null hello ann".
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : Util.toString(in);
        return connection.getResponseCode() + " " + connection.getHeaderField("Location") + " " + body;
    }

    /**
     * Polls the manager output up to 100 times, 100 ms apart, for a MESSAGE line whose "query"
     * value equals the given query. The closing quote keeps "finatra" from matching the
     * "finatra-redirect" report. On timeout it returns "", which fails the callers' contains
     * checks.
     */
    private String reportOf(String query) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (String line : run.managerOutput().split("\n")) {
                if (line.startsWith("MESSAGE ") && line.contains("\"query\":\"" + query + "\"")) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return "";
    }

    @Test
    public void serviceExceptionsRedirectsAndFinatraRoutesAreReportedAndMayBeBlocked() throws Exception {
        assertEquals("200 null hello ann", get("/hello/ann?finatra"));
        assertTrue(reportOf("finatra").contains("\"framework_route\":{\"route_name\":\"/hello/:name\"}"));
        assertEquals("302 /hello/back ", get("/away?finatra-redirect"));
        String report = reportOf("finatra-redirect");
        assertTrue(report, report.contains("\"route_name\":\"/away\"")
                && report.contains("\"framework_redirect\":{\"url\":\"/hello/back\"}"));
        assertEquals("302 /target ", get("/redirect?plain"));
        assertTrue(reportOf("plain").contains("\"framework_redirect\":{\"url\":\"/target\"}"));
        assertTrue(get("/fail?fail").startsWith("500 "));
        report = reportOf("fail");
        assertTrue(report, report.contains("\"exception\":\"java.lang.IllegalStateException\"")
                && report.contains("\"message\":\"failed on purpose\""));

        // Each path blocks a different hook. Every one must give 403, no Location header and the
        // body "Request blocked".
        for (String blocked : Arrays.asList("/hello/bob?block.framework_route", "/redirect?block.framework_redirect",
                "/away?block.framework_redirect", "/fail?block.exception", "/hello/ann?block.http_request_start")) {
            assertEquals(blocked, "403 null Request blocked", get(blocked));
        }
        // Blocked at its start, the request never reaches the service, and is reported as blocked.
        report = reportOf("block.http_request_start");
        assertTrue(report, report.contains("\"status\":403") && !report.contains("framework_route"));
    }

    @Test
    public void finagleMysqlQueriesAndPreparedStatementsReachSqlExecute() throws Exception {
        assertEquals("200 null SELECT * FROM users WHERE name = 'ann'\nSELECT * FROM users WHERE id = ? [ann]",
                get("/sql?name=ann"));
        // The query ran on the service's thread, the prepared statement in a future pool: both are
        // in the request that http_request_start started.
        String report = reportOf("name=ann");
        assertTrue(report, report.contains("\"sqls\":\"mysql:SELECT * FROM users WHERE name = 'ann';"
                + "mysql:SELECT * FROM users WHERE id = ?;\""));
        assertTrue(report, report.contains("\"params\":[\"ann\"]"));
        // The percent-encoded name puts '1'='1' into the SQL, which the sql_execute handler
        // denies.
        assertEquals("403 null Request blocked", get("/sql?name=x%27%20OR%20%271%27%3D%271"));
    }
}
