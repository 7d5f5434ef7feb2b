/*
 * Runs the agent end to end: each test builds an AgentRun with Lua handlers in its folder, runs
 * HookingApp in a child JVM with chosen system properties, environment and arguments, then matches
 * regexes against the JVM's printed output, the agent manager's log and sometimes the defence log.
 * Each run sits in try-with-resources, so the manager stops even when an assertion fails. The
 * tests cover where settings come from, the disabled switch, a refused secret, dev mode loading
 * handlers from disk, and a custom VM file with extra server data.
 */
package io.selnolor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * Jobs 1-4 through the real start: an application run with -javaagent: on the built jar, the
 * stand-in agent manager serving its handlers.
 */
public class AgentStartIT {
    /**
     * Shared empty environment for runs that add no variables.
     */
    private static final Map<String, String> NO_ENV = Collections.<String, String>emptyMap();

    /**
     * String.matches needs a whole match, so the leading and trailing .* turn it into a search,
     * and (?s) lets . cross newlines; the message prints the whole output so a failure shows what
     * was actually seen.
     */
    private static void assertHas(String output, String regex) {
        assertTrue("expected /" + regex + "/ in:\n" + output, output.matches("(?s).*" + regex + ".*"));
    }

    @Test
    public void startLoadsHandlersBeforeMainAndReportsRequests() throws Exception {
        try (AgentRun run = new AgentRun()) {
            // __init__ returns a table whose greet function the custom handler reaches as
            // utils.greet.
            run.handler("__init__", "return { greet = function(name) return 'hello ' .. name end }");
            // The custom handler puts a greeting and the manager's data limit on request, logs a
            // warning and returns seen, which shows up in HookingApp's printed result.
            run.handler("custom", "request.note = utils.greet(meta.who)\nrequest.limit = serverdata.limit\n"
                    + "return { log = { msg = 'custom ran', level = 'warning' }, seen = meta.who }");
            // Only requests that got a note are reported, so the engine.http_request message
            // checked below comes from a request the custom handler ran in.
            run.handler("should_report", "return { report = request.note ~= nil }");
            // Appends logLevel=FINE to the properties AgentRun wrote; the environment below gives
            // INFO, and the check that no FINE: line appears shows that INFO is the level used.
            run.write("immunio.properties", Util.toString(run.properties) + "logLevel=FINE\n");
            // the file sets the key, a system property the log level, the environment the secret
            String output = run.run(HookingApp.class, Arrays.asList("-Dio.selnolor.key=file-key-overridden"),
                    Collections.singletonMap("IMMUNIO_LOG_LEVEL", "INFO"), "alice", "2500");

            // The hello and the code update must be logged before main prints, which shows
            // handlers load before main; seen=alice returns the first argument.
            assertHas(output, "Agent UUID.*Updating code to \\w+.*main runs\nresult: \\{.*seen=alice.*\\}");
            assertFalse(output.contains("FINE:"));
            // The key given as a system property is the one the agent says hello with.
            assertHas(run.managerOutput(), "HELLO name=agent-java version=1.0.0 key=file-key-overridden");
            // Each of runtime, platform, host and a plugins object naming Tomcat must appear as an
            // object inside the report's environment.
            for (String part : Arrays.asList("runtime", "platform", "host", "plugins\":\\{.*\"Tomcat")) {
                assertHas(run.managerOutput(), "REPORT .*\"environment\":\\{.*\"" + part + "\":\\{");
            }
            // [^]]* keeps the match inside Tomcat's one hooks array, which must end with
            // http_request_start while the plugin is still pending.
            assertHas(run.managerOutput(), "\"Tomcat\":\\{\"hooks\":\\[[^]]*\"http_request_start\"\\],\"status\":\"pending\"");
            // Request timings and a word-character code version must travel in the same report.
            assertHas(run.managerOutput(), "REPORT .*\"timings\":\\{\"request\".*\"vmcode_version\":\"\\w+\"");
            // The lookahead pins the match to one engine.http_request message line, and the note
            // built by greet must be on that same line.
            assertHas(run.managerOutput(), "MESSAGE (?=[^\n]*\"type\":\"engine.http_request\")[^\n]*\"note\":\"hello alice\"");
            // The handler's log table at level warning lands in the defence log named in the
            // properties.
            assertHas(Util.toString(new java.io.File(run.dir, "defence.log")), "WARNING: custom ran");
        }
    }

    @Test
    public void disabledAgentStartsNothing() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.handler("custom", "return { seen = meta.who }");
            // With agentEnabled=false the custom handler never runs, so the result is empty, and
            // the manager never gets a HELLO.
            String output = run.run(HookingApp.class, Arrays.asList("-Dio.selnolor.agentEnabled=false"), NO_ENV, "bob", "0");

            assertHas(output, "Agent disabled.*main runs\nresult: \\{\\}");
            assertFalse(run.managerOutput().contains("HELLO"));
        }
    }

    @Test
    public void wrongSecretIsRefusedAndTheAgentBacksOff() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.handler("custom", "return { seen = meta.who }");
            // A 1500 ms readyTimeout bounds the wait before main runs; the wrong secret from the
            // environment makes the manager answer 401.
            String output = run.run(HookingApp.class, Arrays.asList("-Dio.selnolor.readyTimeout=1500"),
                    Collections.singletonMap("IMMUNIO_SECRET", "wrong"), "carol", "0");

            // Both a first failure after 0 successes and a second one counted [2] must be logged,
            // in that order.
            assertHas(output, "failed after 0 successes: HTTP status 401.*failed again \\[2\\]: HTTP status 401");
            // Main still runs, with an empty result, since no handlers were loaded.
            assertHas(output, "main runs\nresult: \\{\\}");
            assertHas(run.managerOutput(), "REJECTED bad signature");
        }
    }

    @Test
    public void devModeLoadsHandlersFromTheirFolderAndReloadsEdits() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.handler("custom", "return { from = 'manager' }");
            // Only the path is kept here; the next line overwrites the file so the first result
            // reads disk, and HookingApp gets the path and the edited text as arguments, the
            // result turning to edited after a reload line.
            String edit = run.write("custom.lua", "return { from = 'edited' }").getPath();
            run.write("custom.lua", "return { from = 'disk' }");
            String output = run.run(HookingApp.class, Arrays.asList("-Dio.selnolor.devMode=true",
                    "-Dio.selnolor.hookHandlersDirectory=" + run.dir), NO_ENV, "dave", "0", edit, "return { from = 'edited' }");

            // In dev mode the manager's handlers are not applied, as from=manager never shows.
            assertHas(output, "Ignoring code update in dev mode");
            assertHas(output, "result: \\{from=disk\\}.*Loading 1 hook handlers.*result: \\{from=edited\\}");
        }
    }

    @Test
    public void devModeTakesTestCodeUpdates() throws Exception {
        // The manager's code versions begin with test-, and with such a version dev mode takes the
        // manager's handlers over the file on disk.
        try (AgentRun run = new AgentRun("test-")) {
            run.handler("custom", "return { from = 'manager' }");
            run.write("custom.lua", "return { from = 'disk' }");
            String output = run.run(HookingApp.class, Arrays.asList("-Dio.selnolor.devMode=true",
                    "-Dio.selnolor.hookHandlersDirectory=" + run.dir), NO_ENV, "erin", "0");

            assertHas(output, "result: \\{from=manager\\}");
        }
    }

    @Test
    public void customFileAndDataOverridesReachHandlers() throws Exception {
        try (AgentRun run = new AgentRun()) {
            run.handler("custom", "return { limit = serverdata.limit, extra = serverdata.extra.deep, marker = custom_marker }");
            run.write("custom-vm.lua", "custom_marker = 'customized'");
            // vmData.* system properties become serverdata entries: extra.deep nests as
            // serverdata.extra.deep, and limit=9 replaces the 5 from data.json.
            String output = run.run(HookingApp.class, Arrays.asList("-Dio.selnolor.vmCustomFile=custom-vm.lua",
                    "-Dio.selnolor.vmData.extra.deep=7", "-Dio.selnolor.vmData.limit=9"), NO_ENV, "frank", "0");

            assertHas(output, "Loading vm customizations from: custom-vm.lua");
            // Lua numbers come back as doubles, hence 9.0 and 7.0.
            assertHas(output, "result: \\{.*limit=9.0.*\\}");
            assertHas(output, "result: \\{.*extra=7.0.*\\}");
            assertHas(output, "result: \\{.*marker=customized.*\\}");
        }
    }
}
