/*
 * Instruments HttpServlet and its subclasses so that each service call reports the user and the
 * route before it runs, and reports any Throwable before rethrowing it. Classes are filtered
 * twice: first cheaply by a file name ending in "Servlet", then by looking at the class hierarchy.
 * Jasper's JSP servlet gets its route hook on serviceJspFile instead of service.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class HttpServletTransformer extends Transformer {
    private static final String CLASS = "javax.servlet.http.HttpServlet";
    private static final String METHOD = "service(javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse)";
    private static final String JSP_CLASS = "org.apache.jasper.servlet.JspServlet";
    private static final String JSP_6_METHOD = "serviceJspFile(javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse,java.lang.String,java.lang.Throwable,boolean)";
    private static final String JSP_7_METHOD = "serviceJspFile(javax.servlet.http.HttpServletRequest,javax.servlet.http.HttpServletResponse,java.lang.String,boolean)";


    @Override
    public String getCategory() {
        return "Servlet";
    }

    @Override
    public String[] getHooks() {
        return new String[] {"framework_route", "framework_user", "exception"};
    }

    protected boolean shouldTransform(String classFile) {
        return classFile.endsWith("Servlet");
    }

    protected boolean shouldTransform(CtClass klass) {
        // Just because the class file ends with "Servlet" doesn't mean it
        // implements the servlet interface.  Check for an HttpServlet base class
        // here (or HttpServlet itself).
        try {
            // Only the immediate superclass is compared, so a class two levels below HttpServlet
            // returns false; a superclass that cannot be resolved also gives false.
            return klass.getName().equals(CLASS) || klass.getSuperclass().getName().equals(CLASS);
        } catch (NotFoundException e) {
        }
        return false;
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        CtMethod method = getMethodOrNull(klass, METHOD);

        // A class named "...Servlet" may not have the service method; skip it.
        if (method == null) return;

        Map<String,String> args = new HashMap<String,String>();
        // $1 and $2 are Javassist's names for the request and response arguments of service.
        args.put("request", "$1");
        args.put("response", "$2");

        insertHookBefore(method, "framework_user", args);
        // These two entries are put only after the framework_user hook has been inserted with
        // request and response; the catch block receives the caught Throwable as $e and rethrows
        // it.
        args.put("exception", "$e");
        args.put("after", "throw $e;");
        addHookInCatch(method, "java.lang.Throwable", "exception", args);

        if (klass.getName().equals(JSP_CLASS)) {
            transformJspServletClass(klass);
        } else {
            transformServletClass(method);
        }
    }

    private void transformServletClass(CtMethod method) throws CannotCompileException, NotFoundException {
        Map<String,String> args = new HashMap<String,String>();
        // The expression runs inside the instrumented method, so getClass() is the runtime class:
        // an instance of com.example.MyServlet gives "com.example.MyServlet.service".
        args.put("route_name", "getClass().getName() + \".service\"");
        insertHookBefore(method, "framework_route", args);
    }

    private void transformJspServletClass(CtClass klass) throws CannotCompileException, NotFoundException {
        // The four-argument serviceJspFile is tried first, then the five-argument form that has a
        // Throwable parameter.
        CtMethod serviceJspFileMethod = getMethodOrNull(klass, JSP_7_METHOD);
        if (serviceJspFileMethod == null) {
            serviceJspFileMethod = getMethod(klass, JSP_6_METHOD);
        }
        insertHookBefore(serviceJspFileMethod, "jsp_servlet/framework_route");
    }
}
