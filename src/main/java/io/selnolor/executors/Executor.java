/*
 * Base for script executors that carry a code version and a data version and produce new executors
 * when either changes. newWithCode and newWithData return this when the given version matches the
 * current one. Otherwise they clone, stamp the new version on the clone and load the code or data
 * into it.
 */
package io.selnolor.executors;

import io.selnolor.ExecutionException;

import java.util.Map;

public abstract class Executor implements Cloneable {
    protected String codeVersion = "";
    protected String dataVersion = "";

    public String getCodeVersion() {
        return codeVersion;
    }

    public String getDataVersion() {
        return dataVersion;
    }

    public abstract Executor clone();

    public abstract boolean hasFunction(String name);

    public abstract <T> T call(String functionName,
                               Map<String, Object> args,
                               Class expectedReturnType)
            throws ExecutionException;

    public abstract <T> T unsafeCall(String functionName,
                                     Object[] args,
                                     Class expectedReturnType)
            throws ExecutionException;

    public abstract Object convertObject(Object object) throws ExecutionException;

    protected abstract void setCode(Map<String, String> code) throws ExecutionException;

    protected abstract void setData(Map<String, Object> data) throws ExecutionException;

    public Executor newWithCode(String version, Map<String, String> code) throws ExecutionException {
        if (version.equals(codeVersion)) {
            return this;
        }

        // The version is set before setCode runs. So for subclasses whose clone returns this, the
        // shared instance itself is updated in place.
        Executor newEnv = clone();
        newEnv.codeVersion = version;
        newEnv.setCode(code);
        return newEnv;
    }

    public Executor newWithData(String version, Map<String, Object> data) throws ExecutionException {
        if (version.equals(dataVersion)) {
            return this;
        }

        Executor newEnv = clone();
        newEnv.dataVersion = version;
        newEnv.setData(data);
        return newEnv;
    }

}
