/*
 * Development executor that reads hook handler sources from the .lua files in one directory and
 * loads them into the VM. The constructor forces a first load. Each call first runs a non-forced
 * reload, which reloads only when some .lua file is newer than the last load, and then hands off
 * to the VM-backed call. Outside code updates are ignored unless their version starts with "test".
 * clone returns this same instance, so every holder shares one reloading executor.
 */
package io.selnolor.executors;

import io.selnolor.ExecutionException;
import io.selnolor.Util;
import io.selnolor.VM;
import io.selnolor.VMException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DevVMExecutor extends VMExecutor {

    private static final Logger logger = Logger.getLogger(DevVMExecutor.class.getName());
    private String hookHandlersDirectory;
    /**
     * Newest file time recorded at the last load that set code; it stays zero while no handler has
     * been loaded.
     */
    private long lastModifiedHookFile = 0;

    public DevVMExecutor(VM vm, String hookHandlersDirectory) throws ExecutionException {
        super(vm);
        this.hookHandlersDirectory = hookHandlersDirectory;
        reload();
    }

    @Override
    public Executor clone() {
        return this;
    }

    @Override
    public <T> T call(String functionName,
                      Map<String, Object> args,
                      Class expectedReturnType) throws ExecutionException {
        try {
            reload(false);
            return super.call(functionName, args, expectedReturnType);
        } catch (ExecutionException e) {
            // Any ExecutionException from the reload or the call comes out as an unchecked
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    @Override
    public Executor newWithCode(String version, Map<String, String> code) throws ExecutionException {
        if (version.startsWith("test")) {
            return super.newWithCode(version, code);
        } else {
            logger.info("Ignoring code update in dev mode");
            return this;
        }
    }

    public void reload() throws ExecutionException {
        reload(true);
    }

    public void reload(boolean force) throws ExecutionException {
        File root = new File(hookHandlersDirectory);
        if (!root.exists()) {
            logger.warning("Can't load handlers from " + root + ". Not found.");
            return;
        }
        Map<String, String> code = new HashMap<String, String>();
        long lastModified = 0;
        for (File file : root.listFiles()) {
            if (!file.getName().endsWith(".lua")) {
                continue;
            }

            // The name is the text before the first dot, so "auth.hook.lua" becomes "auth", and
            // files sharing that prefix overwrite each other.
            String name = file.getName().split("\\.", 2)[0];
            try {
                code.put(name, Util.toString(file));
            } catch (IOException e) {
                throw new VMException("Can't read " + file, e);
            }

            if (file.lastModified() > lastModified) {
                lastModified = file.lastModified();
            }
        }

        // Skips the load when no file is newer, e.g. newest 1000 and stored 1000.
        if (!force && (lastModified <= lastModifiedHookFile)) {
            logger.finest("No modification detection in hook handler files");
            return;
        }
        logger.log(Level.INFO, "Loading {0} hook handlers from {1}", new Object [] {code.size(), root});

        // An empty directory keeps the current code and leaves the timestamp unchanged.
        if (code.isEmpty()) {
            return;
        }

        setCode(code);
        lastModifiedHookFile = lastModified;
    }
}
