/*
 * No-op executor: it reports every function as present, returns null from every call, hands
 * objects back unchanged and ignores code and data. Because clone returns this, newWithCode and
 * newWithData only record the new version on this same instance.
 */
package io.selnolor.executors;

import io.selnolor.ExecutionException;

import java.util.Map;

public class NullExecutor extends Executor {

    @Override
    public Executor clone() {
        return this;
    }

    @Override
    public boolean hasFunction(String name) {
        // Callers that check first still go on to a call that yields null.
        return true;
    }

    @Override
    public <T> T call(String functionName,
                      Map<String, Object> args,
                      Class expectedReturnType)
            throws ExecutionException {
        return null;
    }

    @Override
    public <T> T unsafeCall(String functionName,
                            Object[] args,
                            Class expectedReturnType)
            throws ExecutionException {
        return null;
    }

    @Override
    public Object convertObject(Object object) throws ExecutionException {
        return object;
    }

    @Override
    protected void setCode(Map<String, String> code) throws ExecutionException {}

    @Override
    protected void setData(Map<String, Object> data) throws ExecutionException {}

}
