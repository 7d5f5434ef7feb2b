/*
 * Starts NettyApp under the agent and drives it over two raw keep-alive sockets. It checks each
 * response's status, X-Hook header and body, then each request's report in the manager output. The
 * handlers for four hooks share utils.handle, which the query steers: block.<hook> denies that
 * hook, and override.<hook> replaces the response with a 418 whose X-Hook names the hook.
 * Responses come back on a socket in the order requests were sent on it, so each send is paired
 * with one read.
 */
package io.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

/**
 * Job 6: a Netty 3 HTTP server run with the agent; keep-alive requests on two connections, one
 * answered from another thread while the other connection is served. Handlers are steered by
 * markers in the query (block.<hook>, override.<hook>).
 */
public class NettyIT {
    /** Sends a request on a kept-alive connection. */
    private static void send(Socket socket, String method, String path, String body) throws Exception {
        // No Connection header is sent, so HTTP/1.1 keeps the socket open for the next request.
        // Content-Length is the body's char count, which equals its byte count for the ASCII
        // bodies used here.
        socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: "
                + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    /** Status code, the X-Hook header and the body of the next response. */
    private static String read(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time until the blank line, so no body byte is consumed with the
        // head.
        while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
            head.write(in.read());
        }
        String headers = head.toString("UTF-8");
        // The case-insensitive, dot-all regex pulls the Content-Length digits out of the whole
        // head.
        int length = Integer.parseInt(headers.replaceFirst("(?is).*content-length: *(\\d+).*", "$1"));
        byte[] body = new byte[length];
        // read may return fewer bytes than asked, so this loops until exactly length bytes are in.
        for (int read = 0; read < length; read += in.read(body, read, length - read)) {
        }
        String hook = headers.matches("(?is).*X-Hook: *(\\S+).*") ? headers.replaceFirst("(?is).*X-Hook: *(\\S+).*", "$1") : null;
        // In a status line such as "HTTP/1.1 200 OK", characters 9 to 11 are the code "200". A
        // missing X-Hook prints as "null".
        return headers.substring(9, 12) + " " + hook + " " + new String(body, StandardCharsets.UTF_8);
    }

    /**
     * Polls up to 100 times, 100 ms apart, for the MESSAGE line whose "query" equals the given
     * query, and returns "" on timeout.
     */
    private static String reportOf(AgentRun run, String query) throws Exception {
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
    public void requestsAreKeyedByChannelHookedBlockedAndReported() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.handler("__init__", "local utils = {}\n"
                    + "function utils.handle(request, hook, meta)\n"
                    + "  if hook == 'http_request_start' then request.query = meta.query_string end\n"
                    + "  request.count = request.count or {}\n"
                    + "  request.count[hook] = (request.count[hook] or 0) + 1\n"
                    + "  request[hook] = meta\n"
                    + "  if string.find(request.query, 'block.' .. hook, 1, true) then return { allow = false } end\n"
                    + "  if string.find(request.query, 'override.' .. hook, 1, true) then\n"
                    + "    return { override_status = 418, override_headers = {{'X-Hook', hook}}, override_body = 'short and stout' }\n"
                    + "  end\n"
                    + "  return {}\n"
                    + "end\nreturn utils");
            for (String hook : new String[] {"http_request_start", "http_response_start", "exception", "http_request_finish"}) {
                run.handler(hook, "return utils.handle(request, hook, meta)");
            }
            run.handler("should_report", "return { report = true }");
            ServerSocket free = new ServerSocket(0);
            int port = free.getLocalPort();
            free.close();
            Process app = run.start(NettyApp.class, Collections.<String>emptyList(), Collections.<String, String>emptyMap(),
                    String.valueOf(port));
            for (int i = 0; i < 300 && !run.output().contains("ready"); i++) {
                Thread.sleep(100);
            }
            try (Socket a = new Socket("localhost", port); Socket b = new Socket("localhost", port)) {
                // a1 is answered 500 ms later from another thread. b1 is sent after it on the
                // other connection but read first, which shows b is served while a waits.
                send(a, "GET", "/hello?a1&later", "");
                send(b, "POST", "/hello?b1", "x=1");
                assertEquals("200 null POST /hello?b1 x=1", read(b));
                assertEquals("200 null GET /hello?a1&later ", read(a));
                send(a, "GET", "/hello?a2&block.http_request_start", "");
                assertEquals("403 null Request blocked", read(a));
                send(a, "GET", "/hello?a3&override.http_response_start", "");
                assertEquals("418 http_response_start short and stout", read(a));
                send(a, "GET", "/hello?a4&fail", "");
                assertEquals("500 null failed", read(a));
                send(b, "GET", "/hello?b2&fail&override.exception", "");
                assertEquals("418 exception short and stout", read(b));
                send(b, "GET", "/hello?b3", "");
                assertEquals("200 null GET /hello?b3 ", read(b));

                // Each of these reports shows a count of 1 for each of the three hooks. So a
                // channel's hooks land in the right request even when the answer came from another
                // thread.
                for (String query : new String[] {"a1&later", "b1", "b3"}) {
                    String report = reportOf(run, query);
                    for (String hook : new String[] {"http_request_start", "http_response_start", "http_request_finish"}) {
                        assertTrue(hook + " in " + report, report.contains("\"" + hook + "\":1"));
                    }
                }
                assertTrue(reportOf(run, "b1").contains("\"method\":\"POST\""));
                assertTrue(reportOf(run, "a2&block.http_request_start").contains("\"status\":403"));
                // The app prints "netty ran for" for each request it handles, so this missing line
                // shows a2 was stopped before the handler.
                assertFalse(run.output().contains("netty ran for /hello?a2"));
                String failed = reportOf(run, "a4&fail");
                assertTrue(failed, failed.contains("\"exception\":\"java.lang.IllegalStateException\"")
                        && failed.contains("\"message\":\"failed on purpose\"") && failed.contains("\"exception\":1"));
            } finally {
                app.destroyForcibly().waitFor();
            }
        }
    }
}
