package io.selnolor;

import io.selnolor.stubs.manager.AgentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * An application run as its users run it: a new JVM with -javaagent: on the built agent jar and a
 * properties file, beside the stand-in agent manager serving the handlers of a folder.
 */
public class AgentRun implements AutoCloseable {
    public final File dir = Files.createTempDirectory("agent-run").toFile();
    public final File handlers = new File(dir, "handlers");
    public final File properties = new File(dir, "immunio.properties");
    private final ByteArrayOutputStream managerOutput = new ByteArrayOutputStream();
    private final AgentManager manager;
    /** Jars put first on the application's class path, and a pattern of test class path entries left off it. */
    public final List<String> firstOnClassPath = new ArrayList<String>();
    public String leftOffClassPath = "$^";

    public AgentRun(String codeVersionPrefix) throws Exception {
        handlers.mkdir();
        write("data.json", "{\"limit\": 5}");
        manager = AgentManager.start(0, handlers, new File(dir, "data.json"), null, codeVersionPrefix,
                new PrintStream(managerOutput, true, "UTF-8"));
        write("immunio.properties", "helloUrl=https://localhost:" + manager.getPort() + "/\n"
                + "readyTimeout=10000\nlogFile=STDERR\nmaxReportInterval=1\n"
                + "defenceLogFile=" + new File(dir, "defence.log") + "\n");
    }

    public AgentRun() throws Exception {
        this(null);
    }

    public File write(String name, String content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public void handler(String hook, String lua) throws IOException {
        write("handlers/" + hook + ".lua", lua);
    }

    public String managerOutput() throws IOException {
        return managerOutput.toString("UTF-8");
    }

    /**
     * Runs main with the agent and returns what the JVM printed. Its class path is the test
     * classes and libraries, less the agent's own, which the agent jar brings.
     */
    public String run(Class<?> main, List<String> jvmArgs, Map<String, String> env, String... args) throws Exception {
        Process process = start(main, jvmArgs, env, args);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
        return output();
    }

    /** Starts main with the agent; its output goes to output(). */
    public Process start(Class<?> main, List<String> jvmArgs, Map<String, String> env, String... args) throws Exception {
        List<String> classPath = new ArrayList<String>(firstOnClassPath);
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.matches(".*(/classes|immunio-[^/]*\\.jar|agent-deps[^/]*|jnlua-stub[^/]*|luaj[^/]*|agent-manager[^/]*)$")
                    && !entry.matches(leftOffClassPath)) {
                classPath.add(entry);
            }
        }
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-javaagent:" + System.getProperty("agent.jar"), "-Dio.selnolor.config.file=" + properties));
        command.addAll(jvmArgs);
        command.addAll(Arrays.asList("-cp", String.join(File.pathSeparator, classPath), main.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "output.log"));
        builder.environment().putAll(env);
        return builder.start();
    }

    public String output() throws IOException {
        return Util.toString(new File(dir, "output.log"));
    }

    @Override
    public void close() {
        manager.stop();
    }
}
