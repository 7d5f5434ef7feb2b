/*
 * Each test starts a manager in a new temporary directory, points a BackendChannel at it, queues
 * messages with sendMessage and then calls poll to send reports. What the manager received is read
 * back from the lines it writes to managerOutput. Config is set before the channel is built,
 * except that the last test changes the secret on the same config later and the channel then uses
 * the new one.
 */
package io.selnolor.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.selnolor.Config;
import io.selnolor.HTTPException;
import io.selnolor.stubs.manager.AgentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Batching, size limits and rejection of reports, against the stand-in agent manager. Run with the
 * packaged jar, whose manifest gives the agent version that every report carries.
 */
public class BackendChannelIT {
    private ByteArrayOutputStream managerOutput = new ByteArrayOutputStream();
    private AgentManager manager;
    private Config config = new Config();

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("channel").toFile();
        // Port 0 and the secret "right"; with autoflush on, the manager's lines can be read from
        // managerOutput as soon as they are written.
        manager = AgentManager.start(0, dir, new File(dir, "data.json"), "right", null, new PrintStream(managerOutput, true));
        config.setHelloURL(new URL("https://localhost:" + manager.getPort() + "/"));
        config.setSecret("right");
        config.setMinReportSize(1);
        config.setMaxReportInterval(0);
    }

    @After
    public void tearDown() {
        manager.stop();
    }

    private String lastReport() throws Exception {
        String[] lines = managerOutput.toString("UTF-8").split("\n");
        // Scans from the end, so the latest REPORT line wins; it returns "" when no report was
        // logged.
        for (int i = lines.length - 1; i >= 0; i--) {
            if (lines[i].startsWith("REPORT ")) {
                return lines[i];
            }
        }
        return "";
    }

    private static void send(BackendChannel channel, String text) throws Exception {
        channel.sendMessage(Collections.singletonMap("text", text));
    }

    @Test
    public void reportsCarryAtMostMaxReportSizeMessages() throws Exception {
        config.setMaxReportSize(2);
        BackendChannel channel = new BackendChannel(config);
        // Five messages with a cap of 2 per report: one poll sends m0 and m1 and leaves 3 queued.
        for (int i = 0; i < 5; i++) {
            send(channel, "m" + i);
        }

        channel.poll();
        assertTrue(lastReport().contains("\"msg_count\":2"));
        assertEquals(3, channel.getSendQueueSize());
        assertTrue(managerOutput.toString("UTF-8").contains("MESSAGE {\"text\":\"m1\"}"));
    }

    @Test
    public void messagesPastTheByteLimitWaitOrAreDropped() throws Exception {
        config.setMaxReportBytes(700);
        BackendChannel channel = new BackendChannel(config);
        // Under a 700-byte limit, the 300-character a and b do not fit in one report, so the first
        // report carries a alone. The 800-character c is over the limit by itself and is dropped
        // rather than kept, so the queue is empty after two more polls.
        send(channel, new String(new char[300]).replace('\0', 'a'));
        send(channel, new String(new char[300]).replace('\0', 'b'));
        send(channel, new String(new char[800]).replace('\0', 'c'));

        channel.poll();
        assertTrue(lastReport().contains("\"msg_count\":1"));
        assertEquals(2, channel.getSendQueueSize());
        channel.poll();
        channel.poll();
        assertEquals(0, channel.getSendQueueSize());
        // the count goes out with the report after the one whose filling dropped the message
        channel.poll();
        assertTrue(lastReport().contains("\"dropped_message_count\":1"));
    }

    @Test
    public void aRejectedReportDropsItsMessages() throws Exception {
        config.setSecret("wrong");
        BackendChannel channel = new BackendChannel(config);
        send(channel, "m0");
        send(channel, "m1");
        try {
            // The manager refuses the wrong secret with 401, and the two messages of the refused
            // report are not kept for a retry.
            channel.poll();
            fail("not rejected");
        } catch (HTTPException e) {
            assertEquals(401, e.getStatusCode());
        }
        assertEquals(0, channel.getSendBufferSize());

        config.setSecret("right");
        // The next report counts the two rejected messages and carries none of its own.
        channel.poll();
        assertTrue(lastReport().contains("\"rejected_message_count\":2"));
        assertTrue(lastReport().contains("\"msg_count\":0"));
    }
}
