/*
 * Starts an application in a separate JVM through AgentRun with Lua handlers for six framework
 * hooks, drives it over HTTP, and then reads what the manager logged for each request. start must
 * run before send or reportOf because it sets run and port, and stop ends the process after each
 * test. Most requests carry their own query string, which the http_request_start handler copies
 * into the request so that reportOf can find the matching MESSAGE line.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 8 and 9: the Spring Security and MVC application and the Struts 2 application, run with the
 * agent. The handlers keep each hook's meta in request and block on block.<hook> in the query.
 */
public class SpringStrutsIT {
    private AgentRun run;
    private Process app;
    private int port;
    /**
     * The session cookie as name=value, sent with each request; it is empty until the server sets
     * one.
     */
    private String cookie = "";

    private void start(Class<?> main, String... jvmArgs) throws Exception {
        run = new AgentRun();
        // Spring MVC would take the older Jackson that Finatra and Play bring for one it can use
        run.leftOffClassPath = ".*/jackson-[^/]*\\.jar$";
        for (String hook : new String[] {"http_request_start", "framework_csrf_check", "authenticate", "framework_login",
                "framework_route", "framework_redirect"}) {
            // Each handler stores its hook's meta under request[hook]. A plain-text find of
            // block.<hook> in the query returns allow=false; for example,
            // /away?block.framework_redirect stops the redirect hook, and the test then expects
            // 403.
            run.handler(hook, "if hook == 'http_request_start' then request.query = meta.query_string or '' end\n"
                    + "request[hook] = meta\n"
                    + "if string.find(request.query or '', 'block.' .. hook, 1, true) then return { allow = false } end\n"
                    + "return {}");
        }
        run.handler("should_report", "return { report = true }");
        // Binding port 0 gives a free port number, which is released for the application to take.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        app = run.start(main, Arrays.asList(jvmArgs), Collections.<String, String>emptyMap(), String.valueOf(port));
        // Waits up to 300 × 100 ms, or 30 s, for the ready line; a timeout does not fail here, but
        // the later requests would.
        for (int i = 0; i < 300 && !run.output().contains("ready"); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void stop() throws Exception {
        app.destroyForcibly().waitFor();
        run.close();
    }

    /** Status, Location and body; a form is POSTed. The session cookie is kept. */
    private String send(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        // Redirects are returned as they are, so the tests can check the 302 and its Location.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", cookie);
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getHeaderField sends the request; only the name=value part before the first ';' is kept
        // as the cookie.
        if (connection.getHeaderField("Set-Cookie") != null) {
            cookie = connection.getHeaderField("Set-Cookie").split(";")[0];
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // A missing Location prints as null, so a plain page reads "200 null a view" and a
        // redirect with no body reads "302 /view ".
        return connection.getResponseCode() + " " + connection.getHeaderField("Location") + " " + (in == null ? "" : Util.toString(in));
    }

    private String reportOf(String query) throws Exception {
        // Polls up to 50 × 100 ms, because the report may be logged after the response. The
        // closing quote in the match means "bad" must be the whole query string. The method
        // returns "" when nothing matches, so the assertions fail and show it.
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

    private static void assertContains(String report, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in " + report, report.contains(part));
        }
    }

    @Test
    public void springLoginsCsrfChecksRoutesAndRedirectsAreHooked() throws Exception {
        // the redirect plugin hooks the controllers
        start(SpringApp.class, "-Dio.selnolor.codeProtectionPluginsEnabled=true", "-Dio.selnolor.pluginsActive=redirect");
        // Reads the CSRF token from the login page's hidden field; the form ends with password= so
        // that each attempt appends its own password.
        Matcher token = Pattern.compile("name=\"_csrf\" type=\"hidden\" value=\"([^\"]+)\"").matcher(send("/login", null));
        assertTrue(token.find());
        String form = "username=ann&_csrf=" + URLEncoder.encode(token.group(1), "UTF-8") + "&password=";
        assertEquals("302 /login?error ", send("/login?bad", form + "wrong"));
        // Without a token, Spring Security refuses the POST. With a valid token, the
        // block.framework_csrf_check query makes the hook refuse it instead.
        assertTrue(send("/login?notoken", "username=ann&password=secret").startsWith("403 "));
        assertTrue(send("/login?block.framework_csrf_check", form + "secret").startsWith("403 "));
        assertEquals("200 null a view", send("/view?view", null));
        assertEquals("302 /view ", send("/away?away", null));
        assertTrue(send("/away?block.framework_redirect", null).startsWith("403 "));
        // The good login goes last: Spring Security replaces the CSRF token on authentication, so
        // the token read above would no longer match.
        assertEquals("302 / ", send("/login?good", form + "secret"));

        // The wrong password passed the CSRF check but failed authentication, so is_valid is false
        // and the user name is reported.
        assertContains(reportOf("bad"), "\"framework_csrf_check\":{\"valid\":true}", "\"is_valid\":false", "\"username\":\"ann\"");
        assertContains(reportOf("notoken"), "\"framework_csrf_check\":{\"valid\":false}");
        assertContains(reportOf("good"), "\"is_valid\":true", "\"framework_login\":{\"username\":\"ann\"}");
        String view = reportOf("view");
        assertContains(view, "\"route_name\":\"io.selnolor.SpringApp$HelloController.view\"");
        // A GET of /view neither logs in nor redirects, so neither hook's meta may appear in its
        // report.
        assertFalse(view, view.contains("authenticate") || view.contains("framework_redirect"));
        assertContains(reportOf("away"), "\"route_name\":\"io.selnolor.SpringApp$HelloController.away\"",
                "\"framework_redirect\":{\"url\":\"/view\"}");
    }

    @Test
    public void strutsActionRoutesAndRedirectsAreHooked() throws Exception {
        start(StrutsApp.class);
        // The reported route name joins the namespace /shop with the action name cart.
        assertEquals("302 /view ", send("/shop/cart?cart", null));
        assertContains(reportOf("cart"), "\"route_name\":\"/shopcart\"", "\"framework_redirect\":{\"url\":\"/view\"}");
        assertTrue(send("/shop/cart?block.framework_redirect", null).startsWith("403 "));
    }
}
