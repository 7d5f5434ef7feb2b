/*
 * Wraps Jetty's Server.handle(HttpChannel) with request lifecycle hooks. It adds
 * http_request_start on entry, an exception hook in a Throwable catch that rethrows, and
 * http_request_finish as a finally block. The request and response come from the channel argument.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class JettyServerTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.eclipse.jetty.server.Server";
    private static final String METHOD = "handle(org.eclipse.jetty.server.HttpChannel)";


    public JettyServerTransformer() {
        super(CLASS);
    }

    public String getCategory() {
        return "Jetty";
    }

    @Override
    public String[] getHooks() {
        return new String[] {"http_request_start", "http_request_finish", "exception"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass, METHOD);

        Map<String,String> args = new HashMap<String,String>();

        args.put("request", "$1.getRequest()");
        args.put("response", "$1.getResponse()");
        insertHookBefore(method, "http_request_start", args);

        // The caught Throwable is passed as $e, and the appended "throw $e;" rethrows it after the
        // hook.
        args.put("exception", "$e");
        args.put("after", "throw $e;");
        addHookInCatch(method, "java.lang.Throwable", "exception", args);

        // A fresh map keeps the exception and after entries out of the finish hook.
        args = new HashMap<String,String>();
        args.put("request", "$1.getRequest()");
        args.put("response", "$1.getResponse()");
        insertHookAsFinally(method, "http_request_finish", args);
    }
}
