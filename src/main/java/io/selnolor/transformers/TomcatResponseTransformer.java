/*
 * Reports the point where a Tomcat response starts, through the "http_response_start_tomcat" hook
 * inserted at the entry of each Response method that can commit output. Methods that leave the
 * status as it is pass the response's current status, read when the call happens. sendError and
 * the two-argument sendRedirect pass the status they are about to apply, taken from their own
 * parameters.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class TomcatResponseTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.apache.catalina.connector.Response";

    public TomcatResponseTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Tomcat";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "http_response_start"
        };
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        Map<String, String> args;
        CtMethod method;

        // Hooks that start response
        args = new HashMap<>();
        // $0 is the current response object
        args.put("status", "$0.getStatus()");

        // One map serves all five methods. Its value is source text, so $0.getStatus() is
        // evaluated again inside each hooked call.
        insertHookBefore(getMethod(klass, "getOutputStream()"), "http_response_start_tomcat", args);
        insertHookBefore(getMethod(klass, "getWriter()"), "http_response_start_tomcat", args);
        insertHookBefore(getMethod(klass, "flushBuffer()"), "http_response_start_tomcat", args);
        insertHookBefore(getMethod(klass, "finishResponse()"), "http_response_start_tomcat", args);
        insertHookBefore(getMethod(klass, "sendRedirect(java.lang.String)"), "http_response_start_tomcat", args);

        // Hooks that start response and set status
        args = new HashMap<>();
        // $1 is the int status code that both sendError overloads take as their first parameter.
        args.put("status", "$1");

        insertHookBefore(getMethod(klass, "sendError(int)"), "http_response_start_tomcat", args);
        insertHookBefore(getMethod(klass, "sendError(int,java.lang.String)"), "http_response_start_tomcat", args);

        method = getMethodOrNull(klass, "sendRedirect(java.lang.String,int)");
        if (method != null) { // Not in older tomcat code
            // This overwrites status in the map used for sendError. Here it is the int second
            // parameter, so sendRedirect("/login", 303) reports 303.
            args.put("status", "$2");
            insertHookBefore(method, "http_response_start_tomcat", args);
        }
    }
}
