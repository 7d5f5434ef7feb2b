package io.selnolor.channel;

import io.selnolor.Agent;
import io.selnolor.Config;
import io.selnolor.HTTPException;
import io.selnolor.HTTPRequest;
import io.selnolor.TrustStoreLoader;
import io.selnolor.Util;
import io.selnolor.deps.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.selnolor.deps.com.fasterxml.jackson.annotation.JsonProperty;
import io.selnolor.deps.org.apache.commons.codec.digest.HmacUtils;
import io.selnolor.deps.org.msgpack.core.MessagePacker;
import io.selnolor.deps.org.msgpack.core.buffer.OutputStreamBufferOutput;
import io.selnolor.deps.org.msgpack.value.Value;
import io.selnolor.deps.org.msgpack.value.ValueFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Background channel to the agent manager. Queued MessagePack messages are batched into reports,
 * and a single thread POSTs them. Each body is signed with an HMAC-SHA1 of its exact bytes.
 */
public class BackendChannel extends Channel implements Runnable {
    private static final Logger logger = Logger.getLogger(BackendChannel.class.getName());

    private Config config;
    private URL pollingURL;
    private SSLSocketFactory sslSocketFactory;

    private Thread thread;
    private boolean running = false;
    private long lastReportTime = 0;
    private int sendSeq = 0;
    private String agentUUID;

    private BlockingDeque<byte[]> sendQueue;
    private List<byte[]> sendBuffer;
    private int sendBufferBytes = 0;

    private int droppedMessageCount = 0;
    private int rejectedMessageCount = 0;

    private int successCount = 0;
    private int errorCount = 0;

    public BackendChannel(Config config) throws KeyStoreException {
        this.config = config;
        // The queue is bounded, so callers never block. Once it is full, new messages are dropped
        // and counted rather than queued.
        this.sendQueue = new LinkedBlockingDeque<byte[]>(config.getMaxSendQueueSize());
        this.sendBuffer = new ArrayList<byte[]>();
        this.thread = new Thread(this, "Immunio Agent Channel");
        // The channel must not keep the application running once its own threads end.
        this.thread.setDaemon(true);
        try {
            this.sslSocketFactory = new TrustStoreLoader(config.getTrustStore()).getSSLSocketFactory();
        } catch (Exception e) {
            throw new KeyStoreException("Problem loading custom trust store", e);
        }
        // Fail construction rather than create a channel that has no socket factory to make HTTPS
        // requests with.
        if (this.sslSocketFactory == null) {
            throw new KeyStoreException("No trust store");
        }
    }

    public URL getPollingURL() {
        return this.pollingURL;
    }

    public String getAgentUUID() {
        return this.agentUUID;
    }

    /**
     * Calling this twice is harmless. After stop(), calling it again throws, because a Java Thread
     * can only be started once.
     */
    public void start() {
        if (running) {
            return;
        }
        this.running = true;
        this.thread.start();
    }

    public void stop() throws InterruptedException {
        if (running) {
            this.running = false;
            // Add any dummy empty message to force a run through the loop
            sendQueue.offer(new byte[0]);
            // Waits for the current poll to finish. The empty message wakes a poll blocked in
            // fillSendBuffer, and addToSendBuffer skips it.
            thread.join();
        }
    }

    /**
     * Send a MessagePack encoded message to the backend.
     */
    public void sendEncodedMessage(byte[] bytes) throws IOException {
        // Decoding the message costs a full unpack, so it is done only when FINEST logging is on.
        if (logger.isLoggable(Level.FINEST)) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            Map message = Util.unpack(in, Map.class);
            logger.log(Level.FINEST, "Sending message: {0}", message);
        }
        // A dropped message is reported to the backend as dropped_message_count on the next poll.
        if (!sendQueue.offer(bytes)) {
            logger.log(Level.WARNING, "Send queue full. Dropping message.");
            droppedMessageCount++;
        }
    }

    /**
     * Send a Map that can be encoded to a MessagePack byte stream.
     */
    public void sendMessage(Map message) throws IOException {
        sendEncodedMessage(Util.packToBytes(message));
    }

    /**
     * Get current send queue size.
     */
    public int getSendQueueSize() {
        return this.sendQueue.size();
    }

    /**
     * Get current size of send buffer.
     */
    public int getSendBufferSize() {
        return this.sendBuffer.size();
    }

    /**
     * A success resets errorCount, so the next failure backs off from the initial delay again.
     * InterruptedException is rethrown so it ends the loop instead of being counted as a
     * connection error.
     */
    public void run() {
        try {
            while (running) {
                try {
                    poll();
                    successCount++;
                    errorCount = 0;
                }
                catch (InterruptedException ie) {
                    throw ie;
                }
                catch (Exception e) {
                    errorCount++;
                    logError(e);
                    exponentialBackoff();
                    successCount = 0;
                }
            }
        }
        catch (InterruptedException ie) {
            // If we get an interrupted exception then we abort gracefully
            running = false;
            // Restores the interrupt status that catching the exception cleared.
            Thread.currentThread().interrupt();  // re-interrupt
        }
    }

    private void logError(Exception e) {
        String message;
        // The first failure in a run logs how many successes came before it. Later failures log
        // the consecutive count.
        if (errorCount == 1) {
            message = String.format("Connection to %s failed after %s successes: %s (%s)",
                    config.getHelloURL(), successCount, e.getMessage(), e.getClass().getSimpleName());
        } else {
            message = String.format("Connection to %s failed again [%d]: %s (%s)",
                    config.getHelloURL(), errorCount, e.getMessage(), e.getClass().getSimpleName());
        }
        logger.warning(message);
        // Output information about the exception with Fine level logging.
        // This will include a stack trace.
        logger.log(Level.FINE, "Error in channel", e);
    }

    private void exponentialBackoff() throws InterruptedException {
        // errorCount is at least 1 here. With a 1000 ms initial delay and errorCount 3, this gives
        // 1000 * 2^2 = 4000 ms before the cap.
        double delayMs = config.getInitialDelayMs() * Math.pow(2, errorCount - 1);
        delayMs = Math.min(delayMs, config.getMaxDelayMs());
        // Add some fuzz
        delayMs = delayMs * Math.random();
        int roundedDelayMs = (int) Math.round(delayMs);
        logger.log(Level.FINE, "Delaying {0} ms before next request", roundedDelayMs);
        Thread.sleep(roundedDelayMs);
    }

    private HTTPRequest buildRequest(URL url) {
        HTTPRequest request = new HTTPRequest(url);
        request.setTimeout(config.getHTTPTimeout());
        request.setSSLSocketFactory(sslSocketFactory);
        // A proxy is used only when a host is configured.
        if (config.getHTTPProxyHost() != null) {
            request.setProxy(new Proxy(
                    Proxy.Type.HTTP,
                    new InetSocketAddress(config.getHTTPProxyHost(), config.getHTTPProxyPort())
            ));
        }
        return request;
    }

    /**
     * Get collector URL to poll and report to from hello URL.
     */
    private void hello() throws IOException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Sending hello request to " + config.getHelloURL());
        }

        HTTPRequest request = buildRequest(config.getHelloURL());

        request.addQueryParam("name", Agent.getAgentType());
        request.addQueryParam("version", Agent.getVersion());
        request.addQueryParam("key", config.getKey());

        Map<String, String> response = request.send("GET");

        String url = response.get("url");
        if (url == null) {
            throw new IOException("No URL in HELLO response");
        }

        // Resolved against the hello URL, so a relative path from the backend works and an
        // absolute URL replaces it.
        this.pollingURL = new URL(config.getHelloURL(), url);
    }

    /**
     * Fields missing from the response stay null. Unknown fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    private static class PollingResponse {
        private String agentUUID;
        private List<Message> messages;

        public PollingResponse() {
        }

        public String getAgentUUID() {
            return agentUUID;
        }

        @JsonProperty("agent_uuid")
        public void setAgentUUID(String agentUUID) {
            this.agentUUID = agentUUID;
        }

        public List<Message> getMessages() {
            return messages;
        }

        @JsonProperty("msgs")
        public void setMessages(List<Message> messages) {
            this.messages = messages;
        }

    }

    /**
     * Send data to the backend and receive messages in response.
     * @param shouldFillSendBuffer Whether the send buffer should be filled from the send queue.
     */
    synchronized public void poll(boolean shouldFillSendBuffer) throws IOException, InterruptedException {
        if (this.pollingURL == null) {
            hello();
        }

        Map<String, Object> reportData = new HashMap<String, Object>();
        notifyListenersOfReport(reportData);

        HTTPRequest request = buildRequest(this.pollingURL);

        // Encode body and calculate signature

        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();

        Map<String, Value> valueParams = new HashMap<String, Value>();
        valueParams.put("send_seq", ValueFactory.newInt(sendSeq));
        valueParams.put("dropped_message_count", ValueFactory.newInt(droppedMessageCount));
        valueParams.put("rejected_message_count", ValueFactory.newInt(rejectedMessageCount));
        valueParams.put("name", ValueFactory.newString(Agent.getAgentType()));
        valueParams.put("version", ValueFactory.newString(Agent.getVersion()));
        valueParams.put("vm_version", ValueFactory.newString(Agent.getVMVersion()));
        if (agentUUID != null) {
            valueParams.put("agent_uuid", ValueFactory.newString(agentUUID));
        }

        MessagePacker packer = null;

        try {
            packer = new MessagePacker(new OutputStreamBufferOutput(bodyStream));

            // This count must equal the entries written: the fixed params, the report data, and 1
            // for "msgs". Any key added below must be counted here too.
            packer.packMapHeader(valueParams.size() + reportData.size() + 1);

            for (Map.Entry<String, Value> entry : valueParams.entrySet()) {
                packer.packString(entry.getKey());
                packer.packValue(entry.getValue());
            }

            for (Map.Entry<String, Object> entry : reportData.entrySet()) {
                packer.packString(entry.getKey());
                // Each value is packed separately and written as raw MessagePack bytes.
                packer.writePayload(Util.packToBytes(entry.getValue()));
            }
            reportData.clear();

            // Fill the send buffer from the queue if requested, based on the bytes used so far
            packer.packString("msgs");
            // Flushed, so bodyStream.size() counts all the bytes packed so far.
            packer.flush();
            if (shouldFillSendBuffer) {
                logger.log(Level.FINEST, "Filling channel send buffer. {0} messages in send queue. {1} bytes used.", new Object[]{sendQueue.size(), bodyStream.size()});
                // 5 bytes is the largest MessagePack array header (marker plus 32-bit length).
                fillSendBuffer(bodyStream.size() + 5);  // include 5 extra bytes as padding for overhead of adding messages array header
                logger.log(Level.FINEST, "{0} messages and {1} bytes in send buffer", new Object[]{sendBuffer.size(), sendBufferBytes});
            }

            // Add messages from send buffer
            packer.packArrayHeader(sendBuffer.size());
            for (byte[] msg : sendBuffer) {
                packer.writePayload(msg);
            }
        }
        finally {
            if (packer != null) {
                packer.close();
            }
        }

        byte[] body = bodyStream.toByteArray();

        request.setBody(body);

        request.addQueryParam("name", Agent.getAgentType());
        request.addQueryParam("version", Agent.getVersion());
        request.addQueryParam("key", config.getKey());
        // The body must not change after this point, or the signature will not match. getBytes()
        // uses the platform default charset.
        request.addQueryParam("sig", HmacUtils.hmacSha1Hex(config.getSecret().getBytes(), body));

        PollingResponse response = null;

        try {
            logger.log(Level.FINE, "Sending {0} bytes to agent manager", bodyStream.size());
            logger.log(Level.FINEST, "Report data: {0}", reportData);
            response = request.send("POST", PollingResponse.class);
        }
        catch (HTTPException e) {
            logger.log(Level.FINE, "Received error response from agent manager. Status: {0}", e.getStatusCode());
            if (e.getStatusCode() >= 400 && e.getStatusCode() < 500) {
                // If we get a 4xx response then we drop the messages.
                // The 5xx category is not intended for errors in the message data, so
                // in instances of those we continue to retry the same messages.
                rejectedMessageCount += sendBuffer.size();
                logger.log(Level.FINE, "Rejecting {0} messages", sendBuffer.size());
                clearSendBuffer();
            }
            // Rethrown so run() counts the error and backs off. sendSeq is not advanced for a
            // failed report.
            throw e;
        }

        logger.finest("OK response");

        String agentUUID = response.getAgentUUID();
        if (agentUUID != null && !agentUUID.equals(this.agentUUID)) {
            logger.log(Level.INFO, "Agent UUID: {0}", agentUUID);
            this.agentUUID = agentUUID;
        }

        // Update send counters & reset buffers
        sendSeq += sendBuffer.size();
        clearSendBuffer();
        // NB It's important to update the time after filling the send buffer so that
        // the timing of the next buffer fill is relative to the end of this report.
        lastReportTime = System.currentTimeMillis();

        // Process incoming messages
        logger.log(Level.FINEST, "Polling msgs: {0}", response.getMessages());
        for (Message message : response.getMessages()) {
            notifyListenersOfMessage(message);
        }
    }

    /**
     * The normal polling path, which fills the buffer from the queue.
     */
    public void poll() throws IOException, InterruptedException {
        poll(true);
    }

    /**
     * Fill the send buffer with messages up to the maximum report size or size limit.
     * @param usedBytes Number of bytes already used in the payload.
     */
    private void fillSendBuffer(int usedBytes) throws InterruptedException {
        // Grab as many messages as we can
        while (!sendQueue.isEmpty() && sendBuffer.size() < config.getMaxReportSize()) {
            if (!addToSendBuffer(sendQueue.remove(), usedBytes)) {
                logger.log(Level.FINEST, "Send buffer full");
                return;
            }
        }

        // If we don't have enough messages, then wait for more
        while (sendBuffer.size() < config.getMinReportSize()) {
            // Calculate elapsed time since last report
            long timeSinceLastReport = System.currentTimeMillis() - lastReportTime;

            // If we've waited longer than our max report interval, then we proceed anyway
            if (timeSinceLastReport >= config.getMaxReportInterval() * 1000) {
                logger.log(Level.FINEST, "Send timeout expired already");
                return;
            }

            // Otherwise we wait until our max report interval is reached
            long timeout = config.getMaxReportInterval() * 1000 - timeSinceLastReport;

            // Wait up to the timeout for more messages
            byte[] message = sendQueue.poll(timeout, TimeUnit.MILLISECONDS);
            if (message == null) {
                logger.log(Level.FINEST, "Timed out waiting for more messages");
                // The timeout expired
                return;
            }

            // Got a new message
            if (!addToSendBuffer(message, usedBytes)) {
                logger.log(Level.FINEST, "Send buffer full");
                return;
            }
        }
    }

    /**
     * Add a message to the send buffer if it isn't full.
     */
    private boolean addToSendBuffer(byte[] message, int usedBytes) {
        // Never add empty messages
        if (message.length == 0) {
            return true;
        }
        // Don't exceed max message size
        if (message.length + sendBufferBytes + usedBytes > config.getMaxReportBytes()) {
            // A message that does not fit into an empty buffer can never be sent.
            if (sendBuffer.size() == 0) {
                // Drop the message because it is too large to ever be sent
                this.droppedMessageCount++;
                logger.log(Level.WARNING, "Dropping message too large to be sent to backend ({0} bytes + {1} bytes used by report header). Max report size is {2} bytes. Set maxReportBytes in immunio.properties to increase this limit.", new Object[]{message.length, usedBytes, config.getMaxReportBytes()});
            }
            else {
                // Re-add it to the top of the queue
                sendQueue.offerFirst(message);
            }
            return false;
        }
        // Add the message
        sendBuffer.add(message);
        sendBufferBytes += message.length;
        return true;
    }

    /**
     * Keeps the byte count in step with the buffer contents.
     */
    private void clearSendBuffer() {
        sendBuffer.clear();
        sendBufferBytes = 0;
    }

}
