/*
 * Integration tests that launch PlayApp in a child process under the agent, drive it over HTTP,
 * and check both the responses and the report messages printed on the manager side. The
 * constructor installs Lua handlers in which a shared __init__ module stores each hook's meta on
 * the request table under the hook's name, and refuses the hook when the query holds block.<hook>;
 * each listed hook delegates to that module. start picks a port and waits for the app to print
 * ready, send carries the session cookie from one call to the next, and reportOf polls the manager
 * output for the message whose query matches. stop kills the process after every test.
 */
package io.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 10 and 14 (Twirl): PlayApp run with the agent on Play 2.4 (and 2.3 for its router), its
 * handlers recording every hook and blocking the hook named by block.<hook> in the query.
 */
public class PlayIT {
    /**
     * Hooks that get the plain record-and-block handler; template_render_done is installed
     * separately because it also rewrites the rendered output.
     */
    private static final String HOOKS[] = {"http_request_start", "framework_route", "framework_input_params",
        "framework_session", "framework_redirect", "framework_csrf_check", "bad_cookie", "exception"};

    /**
     * JUnit builds one instance per test method, so each test gets its own run, with its own
     * handlers, properties file and captured output.
     */
    private final AgentRun run;
    private Process app;
    private int port;
    /**
     * The name=value part of the last Set-Cookie header seen, sent back on later requests; tests
     * overwrite it to forge a session or set it to null to drop it.
     */
    private String cookie;

    public PlayIT() throws Exception {
        run = new AgentRun();
        // The query is stored only at http_request_start, so later hooks in the same request test
        // their block marker against that stored query; string.find with plain set to true matches
        // the marker literally, so the dot in block. is not a pattern character.
        run.handler("__init__", "local utils = {}\n"
                + "function utils.handle(request, hook, meta)\n"
                + "  if hook == 'http_request_start' then request.query = meta.query_string or '' end\n"
                + "  request[hook] = meta\n"
                + "  if string.find(request.query or '', 'block.' .. hook, 1, true) then return { allow = false } end\n"
                + "  return {}\n"
                + "end\nreturn utils");
        for (String hook : HOOKS) {
            run.handler(hook, "return utils.handle(request, hook, meta)");
        }
        // Records the hook like the others, then swaps Hello for Greetings in the rendered text;
        // in a table field only gsub's first result, the new string, is kept.
        run.handler("template_render_done", "utils.handle(request, hook, meta)\n"
                + "return { rendered = string.gsub(meta.rendered, 'Hello', 'Greetings') }");
        // Every request is reported, so reportOf can find any of them by its query.
        run.handler("should_report", "return { report = true }");
        // The agent's properties file is the run's own properties with
        // codeProtectionPluginsEnabled=true appended.
        run.write("immunio.properties", Util.toString(run.properties)
                + "codeProtectionPluginsEnabled=true\n");
    }

    private void start(String... version) throws Exception {
        // Binding port 0 makes the OS choose a free port; the socket is closed so the app can bind
        // that port itself.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // With no version the port is passed twice, otherwise the version comes first, e.g.
        // start("2.3") passes "2.3" and the port.
        app = run.start(PlayApp.class, Collections.<String>emptyList(), Collections.<String, String>emptyMap(),
                version.length == 0 ? String.valueOf(port) : version[0], String.valueOf(port));
        // Polls up to 600 times at 100 ms, about a minute, for ready; if it never appears, the
        // test carries on and its requests fail.
        for (int i = 0; i < 600 && !run.output().contains("ready"); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void stop() throws Exception {
        // app is still null when a test fails before start.
        if (app != null) {
            // Waits for the process to exit before run is closed.
            app.destroyForcibly().waitFor();
        }
        run.close();
    }

    /** Status and body; a POST when a body is given; keeps the session cookie the server sets. */
    private String send(String path, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are not followed, so the 303 from /go can be asserted as it comes.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the header sends the request and any body written above.
        String set = connection.getHeaderField("Set-Cookie");
        if (set != null) {
            // Keeps only the text before the first ';', dropping cookie attributes.
            cookie = set.substring(0, set.indexOf(';'));
        }
        // Status 400 and above have their body in the error stream; when there is no body the
        // result is the status and a space, e.g. "303 ".
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return connection.getResponseCode() + " " + (in == null ? "" : Util.toString(in));
    }

    /**
     * Polls the manager output up to 100 times at 100 ms for a MESSAGE line holding
     * "query":"<query>", since a report may arrive after the response; returns "" on timeout, so
     * the caller's contains assertion fails.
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

    /**
     * One app walked through routing, form and multipart parameters, the session, a forged cookie,
     * a redirect, the CSRF check and an exception, asserting each hook's recorded meta in the
     * report and a 403 for each block marker.
     */
    @Test
    public void playRequestsReachTheirHooksAcrossThreadsAndBlocksAnswer() throws Exception {
        start();
        assertEquals("200 hello ann", send("/hello?name=ann", null, null));
        assertTrue(reportOf("name=ann").contains("\"route_name\":\"controllers.App.hello\""));
        // http_request_start stores the query before checking it, so this request is refused at
        // its very first hook.
        assertTrue(send("/hello?block.http_request_start", null, null).startsWith("403 "));

        assertEquals("200 form bob", send("/form?t=form", "application/x-www-form-urlencoded", "name=bob&x=1"));
        assertTrue(reportOf("t=form").contains("\"framework_input_params\":{\"params\":{"));
        assertTrue(reportOf("t=form").contains("\"name\":[\"bob\"]"));
        // Boundary b separates a text field name=carl from a file part; the expected params hold
        // only name.
        String multipart = "--b\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\ncarl\r\n"
                + "--b\r\nContent-Disposition: form-data; name=\"f\"; filename=\"f.txt\"\r\n\r\nfile\r\n--b--\r\n";
        assertEquals("200 form carl", send("/form?t=multipart", "multipart/form-data; boundary=b", multipart));
        assertTrue(reportOf("t=multipart").contains("\"params\":{\"name\":[\"carl\"]}"));

        assertEquals("200 welcome", send("/login?user=ann", null, null));
        assertTrue(reportOf("user=ann").contains("\"framework_session\":{\"attribute_names\":[\"user\"]}"));
        assertEquals("200 me Some(ann)", send("/me?t=me", null, null));
        // A session cookie the server did not set: the app sees no user, and the report carries
        // bad_cookie for PLAY_SESSION.
        cookie = "PLAY_SESSION=forged-user=eve";
        assertEquals("200 me None", send("/me?t=forged", null, null));
        assertTrue(reportOf("t=forged").contains("\"bad_cookie\":{\"key\":\"PLAY_SESSION\"}"));

        assertEquals("303 ", send("/go?t=go", null, null));
        assertTrue(reportOf("t=go").contains("\"framework_redirect\":{\"url\":\"/hello\"}"));
        assertTrue(send("/go?block.framework_redirect", null, null).startsWith("403 "));

        // Drops the forged cookie before a token is fetched.
        cookie = null;
        // substring(4) strips the three-digit status and its space, leaving the body, which is the
        // token.
        String token = send("/token", null, null).substring(4);
        assertEquals("200 csrf x", send("/csrf?t=csrf", "application/x-www-form-urlencoded", "name=x&csrfToken=" + token));
        assertTrue(reportOf("t=csrf").contains("\"framework_csrf_check\":{\"valid\":true}"));
        // Prefixing 1 makes the sent token differ from the issued one, so the check records valid
        // false and the app answers 403.
        assertTrue(send("/csrf?t=badtoken", "application/x-www-form-urlencoded", "csrfToken=1" + token).startsWith("403 "));
        assertTrue(reportOf("t=badtoken").contains("\"framework_csrf_check\":{\"valid\":false}"));

        assertTrue(send("/fail?t=fail", null, null).startsWith("500 "));
        assertTrue(reportOf("t=fail").contains("\"message\":\"no route on purpose\""));
        assertTrue(send("/fail?block.exception", null, null).startsWith("403 "));
    }

    /**
     * Play 2.3 run: the jars in the play23 directory beside the agent jar go first on the class
     * path, and start passes "2.3" to the app.
     */
    @Test
    public void play23RoutesReachTheRouteHook() throws Exception {
        for (File jar : new File(new File(System.getProperty("agent.jar")).getParentFile(), "play23").listFiles()) {
            run.firstOnClassPath.add(jar.toString());
        }
        // Regex over class path entries: jars ending in -2.4.11.jar or twirl-api_2.11-1.1.1.jar
        // are left out, so the 2.3 jars are the ones loaded.
        run.leftOffClassPath = ".*(-2\\.4\\.11|twirl-api_2\\.11-1\\.1\\.1)\\.jar";
        start("2.3");
        assertEquals("200 hello ann", send("/hello?name=ann", null, null));
        assertTrue(reportOf("name=ann").contains("\"route_name\":\"controllers.App.hello\""));
    }

    /**
     * A template is compiled by PlayApp in twirl mode with the agent, then the app is started with
     * the compiled classes first on the class path.
     */
    @Test
    public void twirlTemplatesCompiledWithTheAgentMarkTheirVars() throws Exception {
        run.write("page.scala.html", "@(name: String)\n<p>Hello @name</p>\n");
        // Gets the run directory, where page.scala.html was written, and the agent jar's path.
        Process compiler = run.start(PlayApp.class, Collections.<String>emptyList(), Collections.<String, String>emptyMap(),
                "twirl", run.dir.toString(), System.getProperty("agent.jar"));
        // The assertion message shows the whole output if compiled true was not printed within the
        // 300 second wait.
        compiler.waitFor(300, TimeUnit.SECONDS);
        assertTrue(run.output(), run.output().contains("compiled true"));
        run.firstOnClassPath.add(new File(run.dir, "classes").toString());
        start();
        // The name <b> arrives escaped, and Hello became Greetings through the
        // template_render_done handler.
        assertEquals("200 \n<p>Greetings &lt;b&gt;</p>\n", send("/page?name=%3Cb%3E", null, null));
        String report = reportOf("name=%3Cb%3E");
        assertTrue(report, report.contains("\"code\":\"name\""));
        assertTrue(report.contains("\"name\":\"html.page\""));
        // The reported template shows the variable replaced by a marker with index 0.
        assertTrue(report.contains("<p>Hello {immunio-var:0:"));
    }
}
