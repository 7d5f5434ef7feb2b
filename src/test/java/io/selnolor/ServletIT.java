/*
 * Integration tests that run ServletApp under the agent in Tomcat or Jetty, with Lua handlers that
 * count each hook per request, store its meta, and refuse or override the hook named by
 * block.<hook> or override.<hook> in the query. start builds a fresh AgentRun for each test and
 * waits for ready, get sends X-User: ann and returns the status, the X-Hook header and the body,
 * and reportOf polls the manager output for the request's message. One shared check runs in both
 * containers; the other tests cover the exception hook and the application API.
 */
package io.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 5 and 15: a servlet application in embedded Tomcat or Jetty, run with the agent, its
 * handlers steered by markers in the query: block.<hook> and override.<hook>.
 */
public class ServletIT {
    /**
     * Hooks passed to utils.handle, so each is counted, recorded and can be blocked or overridden.
     */
    private static final String HOOKS[] = {"http_request_start", "framework_input_params", "framework_session",
        "http_response_start", "framework_user", "framework_route", "exception", "http_request_finish",
        "authenticate", "framework_login", "framework_logout", "framework_password_reset", "custom_event",
        "custom_threat"};

    private AgentRun run;
    private Process app;
    private int port;

    private void start(String container) throws Exception {
        run = new AgentRun();
        // The override result sets X-Hook to the hook's name, so get's result shows which hook
        // acted, e.g. "418 http_request_start short and stout"; otherwise the handler returns {
        // seen = hook }, which custom events and threats give back as their report.
        run.handler("__init__", "local utils = {}\n"
                + "function utils.handle(request, hook, meta)\n"
                + "  if hook == 'http_request_start' then request.query = meta.query_string or '' end\n"
                + "  request.count = request.count or {}\n"
                + "  request.count[hook] = (request.count[hook] or 0) + 1\n"
                + "  request[hook] = meta\n"
                + "  local query = request.query or ''\n"
                + "  if string.find(query, 'block.' .. hook, 1, true) then return { allow = false } end\n"
                + "  if string.find(query, 'override.' .. hook, 1, true) then\n"
                + "    return { override_status = 418, override_headers = {{'X-Hook', hook}}, override_body = 'short and stout' }\n"
                + "  end\n"
                + "  return { seen = hook }\n"
                + "end\nreturn utils");
        for (String hook : HOOKS) {
            run.handler(hook, "return utils.handle(request, hook, meta)");
        }
        // Every request is reported unless its query, stored at http_request_start, contains
        // noreport.
        run.handler("should_report", "return { report = not string.find(request.query or '', 'noreport', 1, true) }");
        // Not routed through utils.handle, so this hook is neither counted nor blockable.
        run.handler("template_render_done", "return { rendered = string.gsub(meta.rendered, 'Hello', 'Greetings') }");
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        app = run.start(ServletApp.class, Collections.<String>emptyList(), Collections.<String, String>emptyMap(),
                container, String.valueOf(port));
        for (int i = 0; i < 300 && !run.output().contains("ready"); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void stop() throws Exception {
        // Kills the app and waits for it to exit, then closes run.
        app.destroyForcibly().waitFor();
        run.close();
    }

    /** Status, the X-Hook header and the body of a GET. */
    private String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // UserFilter turns this header into the remote user, so framework_user reports ann.
        connection.setRequestProperty("X-User", "ann");
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : Util.toString(in);
        // getHeaderField gives null when X-Hook is absent, which shows up as "null" in strings
        // such as "200 null hello ann user=ann".
        return connection.getResponseCode() + " " + connection.getHeaderField("X-Hook") + " " + body;
    }

    private String reportOf(String query) throws Exception {
        // Up to 50 polls at 100 ms, about 5 seconds; the noreport check relies on this running out
        // and returning "".
        for (int i = 0; i < 50; i++) {
            for (String line : run.managerOutput().split("\n")) {
                if (line.startsWith("MESSAGE ") && line.contains("\"query\":\"" + query + "\"")) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return "";
    }

    private void assertRequestsAreHookedBlockedAndOverridden() throws Exception {
        assertEquals("200 null hello ann user=ann", get("/hello?name=ann"));
        String report = reportOf("name=ann");
        for (String hook : Arrays.asList("http_request_start", "framework_input_params", "framework_session",
                "http_response_start", "framework_user", "framework_route", "http_request_finish")) {
            // Each hook fired exactly once for this request, so its count in the report's count
            // table is 1.
            assertTrue(hook + " in " + report, report.contains("\"" + hook + "\":1"));
        }
        assertTrue(report.contains("\"method\":\"GET\""));
        assertTrue(report.contains("\"framework_user\":{\"username\":\"ann\"}"));
        // The route name is the servlet class followed by service.
        assertTrue(report.contains("\"route_name\":\"io.selnolor.ServletApp$HelloServlet.service\""));

        assertTrue(get("/hello?block.http_request_start").startsWith("403 null "));
        // Refused at its first hook, so the servlet never ran and never printed its line.
        assertFalse(run.output().contains("servlet ran for block"));
        assertEquals("418 http_request_start short and stout", get("/hello?override.http_request_start"));
        // An override at framework_input_params also answers 418, named after that hook.
        assertEquals("418 framework_input_params short and stout", get("/hello?override.framework_input_params"));

        get("/hello?noreport");
        assertEquals("", reportOf("noreport"));
    }

    @Test
    public void tomcatRequestsAreHookedBlockedOverriddenAndReported() throws Exception {
        start("tomcat");
        assertRequestsAreHookedBlockedAndOverridden();
    }

    @Test
    public void jettyRequestsAreHookedBlockedOverriddenAndReported() throws Exception {
        start("jetty");
        assertRequestsAreHookedBlockedAndOverridden();
    }

    @Test
    public void exceptionsAreReportedAndTheirHookMayBlockOrOverride() throws Exception {
        start("tomcat");
        assertTrue(get("/hello?fail").startsWith("500 "));
        String report = reportOf("fail");
        assertTrue(report, report.contains("\"exception\":{") && report.contains("java.lang.IllegalStateException"));
        assertTrue(report.contains("\"message\":\"failed on purpose\""));

        // With the block marker, the exception hook refuses the request and 403 replaces the 500.
        assertTrue(get("/hello?fail&block.exception").startsWith("403 null "));
        assertEquals("418 exception short and stout", get("/hello?fail&override.exception"));
    }

    @Test
    public void applicationApiReachesItsHooks() throws Exception {
        start("tomcat");
        String page = get("/api?name=api");
        // Custom event and threat reports return their handler's { seen = hook } result.
        assertTrue(page, page.contains("event={seen=custom_event} threat={seen=custom_threat}"));
        assertTrue(page, page.contains("page=<p>Greetings World</p>"));
        // Matched as a substring, so only this run of names, in the order the API calls fired
        // them, is asserted.
        assertTrue(page, page.contains("heard=authenticate framework_login authenticate framework_user framework_password_reset"));
        String report = reportOf("name=api");
        // authenticate and framework_password_reset each ran twice for this one request, the
        // others once.
        for (String hook : Arrays.asList("\"authenticate\":2", "\"framework_login\":1", "\"framework_logout\":1",
                "\"framework_password_reset\":2", "\"custom_event\":1", "\"custom_threat\":1")) {
            assertTrue(hook + " in " + report, report.contains(hook));
        }
        assertTrue(report.contains("\"event_type\":\"order_placed\""));
        // The plugin status line shows the Template API plugin loaded with its
        // template_render_done hook; it is polled for because it need not come with the request's
        // report.
        String loaded = "\"Template API\":{\"hooks\":[\"template_render_done\"],\"status\":\"loaded\"";
        for (int i = 0; i < 50 && !run.managerOutput().contains(loaded); i++) {
            Thread.sleep(100);
        }
        assertTrue(run.managerOutput().contains(loaded));
    }
}
