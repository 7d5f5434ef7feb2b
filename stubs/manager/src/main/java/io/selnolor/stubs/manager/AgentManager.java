/*
 * A stand-in for the agent manager: the server agents say hello to and then poll. The real
 * manager commands agents, so it is not rebuilt here. This one serves the hook handlers
 * (*.lua files in a directory) and the data (a JSON file) to each agent, and prints what
 * agents report, one line per report and per message. Nothing it answers is canned: it all
 * comes from its files and the agent's input.
 */
package io.selnolor.stubs.manager;

import com.sun.net.httpserver.*;
import io.selnolor.deps.com.fasterxml.jackson.databind.ObjectMapper;
import io.selnolor.deps.org.apache.commons.codec.digest.DigestUtils;
import io.selnolor.deps.org.apache.commons.codec.digest.HmacUtils;
import io.selnolor.deps.org.msgpack.jackson.dataformat.MessagePackFactory;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPInputStream;

public class AgentManager {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final ObjectMapper msgpack = new ObjectMapper(new MessagePackFactory());
    private final ObjectMapper json = new ObjectMapper();
    /** Last version of each kind sent to each agent, keyed "kind uuid". */
    private final Map<String, String> sent = new ConcurrentHashMap<String, String>();
    private File handlers, data;
    private String secret, prefix;
    private PrintStream out;
    private HttpsServer server;
    private ExecutorService executor;

    /** Port 0 picks a free port. */
    public static AgentManager start(int port, File handlers, File data, String secret, String codeVersionPrefix,
                                     PrintStream out) throws Exception {
        AgentManager manager = new AgentManager();
        manager.handlers = handlers;
        manager.data = data;
        manager.secret = secret == null ? "-default-" : secret;
        manager.prefix = codeVersionPrefix == null ? "" : codeVersionPrefix;
        manager.out = out;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = AgentManager.class.getResourceAsStream("/manager.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        manager.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        manager.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        manager.executor = Executors.newFixedThreadPool(4);
        manager.server.setExecutor(manager.executor);
        manager.server.createContext("/", manager::handle);
        manager.server.start();
        manager.print("Agent manager listening on https://localhost:" + manager.getPort() + "/");
        return manager;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    private void handle(HttpExchange exchange) {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if ("/poll".equals(exchange.getRequestURI().getPath())) {
                poll(exchange, query);
            } else {
                print("HELLO name=" + query.get("name") + " version=" + query.get("version") + " key=" + query.get("key"));
                respond(exchange, msgpack.writeValueAsBytes(Collections.singletonMap("url", "/poll")));
            }
        } catch (Exception e) {
            print("ERROR " + e);
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (IOException ignored) {
                // Headers were already sent; nothing more to tell the agent.
            }
        } finally {
            exchange.close();
        }
    }

    private void poll(HttpExchange exchange, Map<String, String> query) throws Exception {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        byte[] body = readAll(in);
        String sig = query.get("sig");
        if (!HmacUtils.hmacSha1Hex(secret.getBytes(), body).equals(sig)) {
            print("REJECTED bad signature from key=" + query.get("key"));
            exchange.sendResponseHeaders(401, -1);
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> report = (Map<String, Object>) printable(msgpack.readValue(body, Map.class));
        List<?> msgs = report.containsKey("msgs") ? (List<?>) report.remove("msgs") : Collections.emptyList();
        report.put("msg_count", msgs.size());
        print("REPORT " + json.writeValueAsString(report));
        for (Object msg : msgs) {
            print("MESSAGE " + json.writeValueAsString(msg));
        }

        Object uuid = report.get("agent_uuid");
        String agentUUID = uuid == null ? UUID.randomUUID().toString() : uuid.toString();
        // Files are re-read on every poll, so an edit gives a new version.
        List<Object> updates = new ArrayList<Object>();
        Map<String, String> code = new TreeMap<String, String>();
        update(updates, agentUUID, "vmcode", readHandlers(code), "code", code);
        byte[] dataBytes = data.isFile() ? Files.readAllBytes(data.toPath()) : new byte[0];
        Object dataMap = dataBytes.length == 0 ? new LinkedHashMap<String, Object>() : json.readValue(dataBytes, Map.class);
        update(updates, agentUUID, "vmdata", version(dataBytes), "data", dataMap);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("agent_uuid", agentUUID);
        answer.put("msgs", updates);
        respond(exchange, msgpack.writeValueAsBytes(answer));
    }

    /** Adds an update message unless this agent was already sent this version of this kind. */
    private void update(List<Object> updates, String agentUUID, String type, String version, String field, Object payload) {
        if (!version.equals(sent.put(type + " " + agentUUID, version))) {
            Map<String, Object> msg = new LinkedHashMap<String, Object>();
            msg.put("type", type);
            msg.put("version", version);
            msg.put(field, payload);
            updates.add(msg);
            print("SENT " + type + " " + version);
        }
    }

    /** Fills code with hook name -> Lua source from *.lua files in the handlers dir; returns their version. */
    private String readHandlers(Map<String, String> code) throws IOException {
        File[] files = handlers.listFiles(file -> file.isFile() && file.getName().endsWith(".lua"));
        if (files == null) {
            throw new FileNotFoundException("handlers dir " + handlers);
        }
        Arrays.sort(files);
        ByteArrayOutputStream hashed = new ByteArrayOutputStream();
        for (File file : files) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            hashed.write(file.getName().getBytes(StandardCharsets.UTF_8));
            hashed.write(0);
            hashed.write(bytes);
            hashed.write(0);
            String name = file.getName();
            code.put(name.substring(0, name.length() - ".lua".length()), new String(bytes, StandardCharsets.UTF_8));
        }
        return version(hashed.toByteArray());
    }

    private String version(byte[] bytes) {
        return prefix + DigestUtils.sha1Hex(bytes).substring(0, 12);
    }

    /** Lua strings may arrive as MessagePack binary: turns byte[] that are valid UTF-8 into strings, in place. */
    @SuppressWarnings("unchecked")
    private static Object printable(Object value) {
        if (value instanceof byte[]) {
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap((byte[]) value)).toString();
            } catch (CharacterCodingException e) {
                return value; // printed as base64
            }
        }
        if (value instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                e.setValue(printable(e.getValue()));
            }
        } else if (value instanceof List) {
            for (ListIterator<Object> it = ((List<Object>) value).listIterator(); it.hasNext(); ) {
                it.set(printable(it.next()));
            }
        }
        return value;
    }

    private static void respond(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-msgpack");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            opts.put(args[i].substring(2), args[i + 1]);
        }
        if (args.length % 2 != 0 || opts.size() * 2 != args.length || !opts.containsKey("handlers") || !opts.containsKey("data")) {
            System.err.println("usage: --port <port> --handlers <dir> --data <file.json> [--secret <s>]"
                    + " [--code-version-prefix <p>]");
            System.exit(2);
        }
        int port = Integer.parseInt(opts.containsKey("port") ? opts.get("port") : "8443");
        start(port, new File(opts.get("handlers")), new File(opts.get("data")), opts.get("secret"),
                opts.get("code-version-prefix"), System.out);
    }
}
