/*
 * Checks the file and shell hooks end to end. start writes Lua handlers that count each hooked
 * open or process start on the request and block the secret file and any touch command, then
 * launches FileApp with code protection plugins on or off and polls until it prints ready. Each
 * test calls /io over HTTP, finds the request's MESSAGE line in the manager log by its query
 * string, and checks hook counts, meta, blocks and plugin status. The @After method kills the app
 * and closes the run after every test.
 */
package io.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * Job 12: the file_io plugin. FileApp opens files and starts processes outside any request and in
 * requests to embedded Tomcat; the handlers block opens under the folder secret and the command touch.
 */
public class FileIoIT {
    /**
     * Set by start and torn down by stop; port is the one FileApp serves on.
     */
    private AgentRun run;
    private Process app;
    private int port;
    private File secret;

    /**
     * plugins is the text given to codeProtectionPluginsEnabled, true or false.
     */
    private void start(String plugins) throws Exception {
        run = new AgentRun();
        secret = run.write("secret", "top secret");
        // utils.io counts calls under hook plus path or command, e.g. "file_io /dir/in.txt":1,
        // keeps the meta under its method name, and returns allow false when that text holds the
        // secret's path or shell_io touch.
        run.handler("__init__", "local utils = {}\n"
                + "function utils.io(request, hook, meta)\n"
                + "  local what = hook .. ' ' .. (meta.path or meta.command)\n"
                + "  request[what] = (request[what] or 0) + 1\n"
                + "  request[meta.method] = meta\n"
                + "  if string.find(what, '" + secret + "', 1, true) or string.find(what, 'shell_io touch', 1, true) then\n"
                + "    return { allow = false }\n"
                + "  end\n"
                + "end\nreturn utils");
        run.handler("file_io", "return utils.io(request, hook, meta)");
        run.handler("shell_io", "return utils.io(request, hook, meta)");
        // The query is kept on the request so reportOf can find the request's report.
        run.handler("http_request_start", "request.query = meta.query_string");
        run.handler("should_report", "return { report = true }");
        // Port 0 makes the system pick a free port; the socket is closed so FileApp can bind that
        // port.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // FileApp's arguments: the port, then the secret to read, outside.txt to write and touch
        // of outside to run, all before Tomcat starts.
        app = run.start(FileApp.class, Collections.singletonList("-Dio.selnolor.codeProtectionPluginsEnabled=" + plugins),
                Collections.<String, String>emptyMap(), String.valueOf(port), secret.getPath(),
                new File(run.dir, "outside.txt").getPath(), "touch " + new File(run.dir, "outside"));
        // Polls every 100 ms for up to 600 tries, about 60 s, without failing on timeout; a later
        // request would fail instead.
        for (int i = 0; i < 600 && !run.output().contains("ready"); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void stop() throws Exception {
        // Waits for the killed process before the manager stops.
        app.destroyForcibly().waitFor();
        run.close();
    }

    /** Status and body of a GET of /io with the parameters read, write and run given by pairs. */
    private String get(String... params) throws IOException {
        // Pairs are joined into a query with URL-encoded values, e.g. run, echo hello gives
        // run=echo+hello.
        String query = "";
        for (int i = 0; i < params.length; i += 2) {
            query += (query.isEmpty() ? "" : "&") + params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/io?" + query).openConnection();
        // Status 400 and above carry their body on the error stream, which may be null, giving an
        // empty body.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return connection.getResponseCode() + " " + (in == null ? "" : Util.toString(in));
    }

    /** The report of the request whose query has the given text. */
    private String reportOf(String text) throws Exception {
        // Reports reach the manager after the response, so this retries up to 100 times 100 ms
        // apart and returns empty if none appears.
        for (int i = 0; i < 100; i++) {
            for (String line : run.managerOutput().split("\n")) {
                // text goes into the regex unquoted, and [^"]* keeps the match inside the query
                // value.
                if (line.startsWith("MESSAGE ") && line.matches(".*\"query\":\"[^\"]*" + text + ".*")) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return "";
    }

    /**
     * Waits up to about 10 s for both the File I/O and Shell I/O entries with the given status,
     * then asserts, printing the manager log on failure.
     */
    private void awaitPluginStatus(String status) throws Exception {
        String files = "\"File I/O\":{\"hooks\":[\"file_io\"],\"status\":\"" + status + "\"}";
        String shell = "\"Shell I/O\":{\"hooks\":[\"shell_io\"],\"status\":\"" + status + "\"}";
        for (int i = 0; i < 100 && !(run.managerOutput().contains(files) && run.managerOutput().contains(shell)); i++) {
            Thread.sleep(100);
        }
        assertTrue(run.managerOutput(), run.managerOutput().contains(files) && run.managerOutput().contains(shell));
    }

    @Test
    public void opensAndStartsInRequestsReachTheirHooksOnceAndMayBeBlocked() throws Exception {
        start("true");
        File in = run.write("in.txt", "public");
        File out = new File(run.dir, "out.txt");
        // FileApp writes first, then reads, then runs the command, so the body lists them in that
        // order.
        assertEquals("200 wrote " + out + ";read public;ran hello 0;",
                get("read", in.getPath(), "write", out.getPath(), "run", "echo hello"));
        String report = reportOf("echo");
        // Each hooked call is counted exactly once: the key is hook plus path or command, with
        // value 1.
        for (String seen : new String[]{"file_io " + in, "file_io " + out, "shell_io echo hello"}) {
            assertTrue(seen + " in " + report, report.contains("\"" + seen + "\":1"));
        }
        // Meta is stored under its method name: the FileOutputStream constructor reports append
        // false, ProcessBuilder.start the command joined by spaces.
        assertTrue(report.matches(".*\"java.io.FileOutputStream.<init>\":\\{[^}]*\"append\":false.*"));
        assertTrue(report.matches(".*\"java.lang.ProcessBuilder.start\":\\{[^}]*\"command\":\"echo hello\".*"));
        // The reported stack includes a FileApp frame.
        assertTrue(report.contains("\"stack\":\"FileApp.java:"));
        awaitPluginStatus("loaded");

        // Reading the secret is refused with 403 and Request blocked, yet the open is still
        // counted once.
        assertEquals("403 Request blocked", get("read", secret.getPath()));
        assertTrue(reportOf("secret").contains("\"file_io " + secret + "\":1"));
        File touched = new File(run.dir, "touched");
        // The touch command is blocked before it runs, so its file never appears.
        assertEquals("403 Request blocked", get("run", "touch " + touched));
        assertFalse(touched.exists());

        // Outside a request the same read and command are neither hooked nor blocked.
        assertTrue(run.output().contains("outside: wrote " + new File(run.dir, "outside.txt") + ";read top secret;ran  0;"));
        // The touch run outside any request went through: empty output, exit code 0, and its file
        // exists.
        assertTrue(new File(run.dir, "outside").exists());
    }

    @Test
    public void withThePluginDisabledNothingIsHooked() throws Exception {
        start("false");
        File touched = new File(run.dir, "touched");
        // With the plugins off, both the secret read and touch succeed in a request.
        assertEquals("200 read top secret;ran  0;", get("read", secret.getPath(), "run", "touch " + touched));
        assertTrue(touched.exists());
        String report = reportOf("secret");
        // The report, found by the secret path in its query, holds neither a file_io nor a
        // shell_io key.
        assertTrue(report.startsWith("MESSAGE ") && !report.contains("file_io") && !report.contains("shell_io"));
        awaitPluginStatus("disabled");
    }
}
