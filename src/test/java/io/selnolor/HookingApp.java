package io.selnolor;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * A plain application that runs the hook "custom" with meta {who: args[0]} in one request through
 * the agent's public calls, then waits args[1] ms so the report gets out. Given a file and a text,
 * it then writes the text to the file, as a developer editing a handler, and runs the hook again.
 */
public class HookingApp {
    public static void main(String[] args) throws Exception {
        System.out.println("main runs");
        Agent agent = Agent.getInstance();
        agent.newRequest(null);
        System.out.println("result: " + agent.runHook("test", "custom", Collections.singletonMap("who", args[0])));
        if (args.length > 3) {
            Thread.sleep(50);
            Files.write(Paths.get(args[2]), args[3].getBytes("UTF-8"));
            System.out.println("result: " + agent.runHook("test", "custom", Collections.singletonMap("who", args[0])));
        }
        agent.finishCurrentRequest();
        Thread.sleep(Long.parseLong(args[1]));
    }
}
