/*
 * Unit tests of Processor with handlers run in a booted Lua VM: setUp loads five small handlers as
 * code v1 and empty data d1, then each test calls runHook and checks how a handler's result is
 * turned into a thrown exception, a defence-log record, a message sent to the manager or data kept
 * on the request. A CollectorChannel keeps the messages sent, and a handler on the test.defence
 * logger collects the log records. The last test checks TimingManager's aggregation of request
 * timings rather than handler results.
 */
package io.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.selnolor.channel.CollectorChannel;
import io.selnolor.executors.VMExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;

/**
 * Processor's handling of handler results, with handlers run in the real Lua VM.
 */
public class ProcessorTest {
    private CollectorChannel channel = new CollectorChannel();
    /**
     * Records published on the defence logger, in the order they were logged.
     */
    private List<LogRecord> defenceLog = new ArrayList<LogRecord>();
    private Processor processor;

    @Before
    public void setUp() throws Exception {
        VM vm = new VM();
        // The VM is booted before the executor is given it and any handler runs.
        vm.boot();
        Logger defenceLogger = Logger.getLogger("test.defence");
        // Collects every record published on the defence logger into defenceLog.
        defenceLogger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                defenceLog.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        });
        processor = new Processor(new VMExecutor(vm), channel, defenceLogger);
        Map<String, String> code = new HashMap<String, String>();
        code.put("block", "return { allow = false }");
        code.put("override", "return { override_status = 418, override_headers = {{'X-A', 'b'}}, override_body = 'short' }");
        code.put("log", "request.seen = meta.who\nreturn { log = { msg = 'seen ' .. meta.who, level = 'warning' } }");
        code.put("diagnose", "return { diagnostics = {{ report_type = 'probe', message = 'odd' }} }");
        code.put("broken", "error('boom')");
        // Code and data are both set before any hook runs; hooks are named by the map's keys.
        processor.updateCode("v1", code);
        processor.updateData("d1", Collections.<String, Object>emptyMap());
    }

    /**
     * A new request r1 for each call, with hook type test and meta who=alice.
     */
    private Map run(String hook) {
        return processor.runHook(new Request("r1"), "test", hook, Collections.singletonMap("who", "alice"));
    }

    @Test
    public void blockAndOverrideResultsAreThrown() {
        try {
            run("block");
            fail("not blocked");
        } catch (RequestBlockedException e) {
            // allow=false becomes a 403 carrying only a text/plain Content-Type header.
            assertEquals(403, e.getStatus());
            assertEquals(Arrays.asList(Arrays.asList("Content-Type", "text/plain")), e.getHeaders());
        }
        try {
            run("override");
            fail("not overridden");
        } catch (OverrideResponseException e) {
            assertEquals(418, e.getStatus());
            assertEquals(Arrays.asList(Arrays.asList("X-A", "b")), e.getHeaders());
            assertEquals("short", e.getBody());
        }
    }

    @Test
    public void logGoesToTheDefenceLogAndRequestDataPersists() throws Exception {
        Request request = new Request("r2");
        processor.runHook(request, "test", "log", Collections.singletonMap("who", "bob"));

        // The handler's log table becomes one record: msg as the message, and level warning as
        // WARNING.
        assertEquals("seen bob", defenceLog.get(0).getMessage());
        assertEquals("WARNING", defenceLog.get(0).getLevel().getName());
        // request.seen, set in Lua, is still in the request's data after the hook returns.
        assertEquals("bob", request.decodeData().get("seen"));
    }

    @Test
    public void diagnosticsAndHandlerErrorsGoToTheManager() {
        run("diagnose");
        Map diagnostic = channel.getLastSentMessage();
        assertEquals("engine.diagnostic", diagnostic.get("type"));
        assertEquals("probe", diagnostic.get("diagnostic_type"));
        assertEquals("odd", diagnostic.get("diagnostic_message"));

        // A handler that raises an error gives an empty result and an engine.exception message
        // holding the error text; a hook with no handler, such as missing, also gives an empty
        // result.
        assertTrue(run("broken").isEmpty());
        Map error = channel.getLastSentMessage();
        assertEquals("engine.exception", error.get("type"));
        assertTrue(String.valueOf(error.get("exception")).contains("boom"));
        assertTrue(run("missing").isEmpty());
    }

    @Test
    public void aRequestRunningAtAReportIsTimedInALaterOne() {
        TimingManager timings = TimingManager.getDefault();
        // The first aggregate takes whatever earlier tests left, so the next ones start empty.
        timings.aggregate();
        Request request = new Request("r3");
        // r3 is still running at this aggregate, so nothing is counted; once it finishes, the next
        // aggregate counts it once under request and total.
        assertTrue(timings.aggregate().getAggregatesByType().isEmpty());
        request.finish();
        assertEquals(1, timings.aggregate().getAggregate("request", "total").getCount());
    }
}
