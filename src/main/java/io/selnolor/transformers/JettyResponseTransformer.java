/*
 * Hooks the Jetty Response methods that start or commit a response with
 * http_response_start_servlet_api, passing the status as a Javassist expression. Output stream,
 * writer, flush and redirect calls report the response's current status. The sendError overloads
 * report the status passed in.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class JettyResponseTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.eclipse.jetty.server.Response";

    public JettyResponseTransformer() {
        super(CLASS);
    }

    public String getCategory() {
        return "Jetty";
    }

    @Override
    public String[] getHooks() {
        return new String[] {"http_response_start"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        Map<String,String> args = new HashMap<String,String>();
        // $0.getStatus() is read when the hooked method is entered, before its body changes
        // anything.
        args.put("status", "$0.getStatus()");

        insertHookBefore(getMethod(klass, "getOutputStream()"), "http_response_start_servlet_api", args);
        insertHookBefore(getMethod(klass, "getWriter()"), "http_response_start_servlet_api", args);
        insertHookBefore(getMethod(klass, "flushBuffer()"), "http_response_start_servlet_api", args);
        insertHookBefore(getMethod(klass, "sendRedirect(java.lang.String)"), "http_response_start_servlet_api", args);

        args = new HashMap<String,String>();
        // For sendError(404), the hook receives 404 from $1 rather than the status set so far.
        args.put("status", "$1");

        insertHookBefore(getMethod(klass, "sendError(int)"), "http_response_start_servlet_api", args);
        insertHookBefore(getMethod(klass, "sendError(int,java.lang.String)"), "http_response_start_servlet_api", args);

        // This method doesn't exist in every version
        CtMethod method = getMethodOrNull(klass, "sendRedirect(int,java.lang.String)");
        // When this overload is present, its first argument is the redirect status, so $1 is what
        // gets reported.
        if (method != null) {
            insertHookBefore(method, "http_response_start_servlet_api", args);
        }
    }
}
