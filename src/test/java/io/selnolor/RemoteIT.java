/*
 * Runs RemoteApp under the agent with handlers that set each request's route to the called method,
 * refuse any call whose method contains secret, record framework_route and count
 * http_request_finish, and report every request. After the app prints done, the test checks its
 * printed outcomes, that secret's body never ran, and the report for each of the four methods.
 * reportOf finds a report by its route, polling because reports can come after the app's output.
 */
package io.selnolor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;

/**
 * Job 7: remote calls through RMI and Hessian, run with the agent: each call is a request with its
 * method as route, and a blocked call fails with the agent's exception without running.
 */
public class RemoteIT {
    /**
     * The OS picks a free port; the socket is closed before the app binds it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls up to 100 times at 100 ms for a MESSAGE line holding "route":"<route>"; returns "" on
     * timeout.
     */
    private static String reportOf(AgentRun run, String route) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (String line : run.managerOutput().split("\n")) {
                if (line.startsWith("MESSAGE ") && line.contains("\"route\":\"" + route + "\"")) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        return "";
    }

    @Test
    public void remoteCallsAreRequestsWithTheirRoutesAndMayBeBlocked() throws Exception {
        try (AgentRun run = new AgentRun()) {
            // The route is the method name from meta, so each remote call is found by method;
            // string.find with plain true makes secret a literal match.
            run.handler("http_request_start", "request.route = meta.method\n"
                    + "if string.find(meta.method, 'secret', 1, true) then return { allow = false } end\nreturn {}");
            for (String hook : new String[] {"framework_route", "http_request_finish"}) {
                // framework_route stores its route_name; for http_request_finish meta has no
                // route_name, so the value counts up from 0 and is 1 after one finish.
                run.handler(hook, "request[hook] = meta.route_name or (request[hook] or 0) + 1\nreturn {}");
            }
            run.handler("should_report", "return { report = true }");
            Process app = run.start(RemoteApp.class, Collections.<String>emptyList(), Collections.<String, String>emptyMap(),
                    String.valueOf(freePort()), String.valueOf(freePort()));
            try {
                // Up to 600 polls at 100 ms for the app's final done line.
                for (int i = 0; i < 600 && !run.output().contains("done"); i++) {
                    Thread.sleep(100);
                }
                String output = run.output();
                assertTrue(output, output.contains("rmi: greetings ann\n")
                        && output.contains("rmi failed: io.selnolor.RequestBlockedException: Response overridden with status 403\n")
                        && output.contains("hessian: hello bob\n")
                        && output.contains("hessian failed: io.selnolor.RequestBlockedException"));
                // Neither blocked secret() call reached the service body.
                assertFalse(output.contains("secret ran"));
                for (String route : new String[] {"io.selnolor.RemoteApp$Greeter.greet", "io.selnolor.RemoteApp$Hello.hello"}) {
                    String report = reportOf(run, route);
                    assertTrue(report, report.contains("\"framework_route\":\"" + route + "\"")
                            && report.contains("\"http_request_finish\":1"));
                }
                // Blocked calls still finish once but stop before routing, so their reports have
                // no framework_route.
                for (String route : new String[] {"io.selnolor.RemoteApp$Greeter.secret", "io.selnolor.RemoteApp$Hello.secret"}) {
                    String report = reportOf(run, route);
                    assertTrue(report, report.contains("\"http_request_finish\":1") && !report.contains("framework_route"));
                }
            } finally {
                // In finally, so the app is killed even when an assertion fails, before run is
                // closed by the try-with-resources.
                app.destroyForcibly().waitFor();
            }
        }
    }
}
