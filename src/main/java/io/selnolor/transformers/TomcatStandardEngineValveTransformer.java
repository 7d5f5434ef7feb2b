/*
 * Wraps Tomcat's StandardEngineValve.invoke with request lifecycle hooks. "http_request_start"
 * runs at entry with the request and response. An "exception" hook sits in a catch of
 * io.selnolor.OverrideResponseException. "http_request_finish" runs as a finally block. When that
 * exception is thrown while invoke runs, it is passed to the hook and invoke returns instead of
 * rethrowing, so Tomcat never sees it.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class TomcatStandardEngineValveTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.apache.catalina.core.StandardEngineValve";
    private static final String INVOKE_METHOD = "invoke(org.apache.catalina.connector.Request,org.apache.catalina.connector.Response)";

    public TomcatStandardEngineValveTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Tomcat";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "http_request_start",
                "exception",
                "http_request_finish"
        };
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, INVOKE_METHOD);

        Map<String, String> requestArgs;

        // Insert request start hook into invoke()
        requestArgs = new HashMap<>();
        requestArgs.put("request", "$1");
        requestArgs.put("response", "$2");
        // requestArgs is reused for the finish hook below, so both hooks receive the same $1
        // request and $2 response parameters.
        insertHookBefore(method, "http_request_start", requestArgs);

        // Insert catch to handle OverrideResponseException and return from invoke()
        Map<String, String> exceptionArgs = new HashMap<>();
        exceptionArgs.put("request", "$1");
        exceptionArgs.put("response", "$2");
        exceptionArgs.put("exception", "$e");
        // "return;" is valid because invoke returns void. It ends the request quietly after the
        // hook has handled the override instead of passing the exception on to Tomcat.
        exceptionArgs.put("after", "return;");
        addHookInCatch(method, "io.selnolor.OverrideResponseException", "exception", exceptionArgs);

        // Insert request finish hook as finally block into invoke()
        insertHookAsFinally(method, "http_request_finish", requestArgs);
    }
}
