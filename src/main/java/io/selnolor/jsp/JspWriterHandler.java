/*
 * Intercepts every call on a proxied JspWriter and times each one under the declaring class name.
 * Two marker calls switch a flag on and off and record a template id. While the flag is on,
 * single-argument print, write and append calls have their argument wrapped by the rendering
 * context and written through the method's String (or CharSequence) form. getEnclosingWriter
 * returns the stored enclosing wrapper when one was given. Every other call goes to doInvoke,
 * which subclasses can redirect, and a NoSuchMethodException there sends the call to the original
 * writer instead.
 */
package io.selnolor.jsp;

import io.selnolor.Request;
import io.selnolor.Timing;
import io.selnolor.deps.javassist.util.proxy.MethodHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Method handler for JspWriter, does rendering context wrapping and dispatches all the methods */
public class JspWriterHandler implements MethodHandler {
    private Object jspWriter;
    private RenderingContext renderingContext;

    /**
     * Set by __immunio_enterVar and cleared by __immunio_exitVar; templateId keeps the last id
     * given to enter and is not reset on exit.
     */
    private boolean inVar = false;
    private int templateId;
    /** For a body content, the wrapper it encloses: what getEnclosingWriter gives, so a tag's writeOut(getPreviousOut()) stays in the page. */
    private Object enclosingWriter;


    public JspWriterHandler(Object jspWriter, RenderingContext renderingContext, Object enclosingWriter) {
        this.jspWriter = jspWriter;
        this.renderingContext = renderingContext;
        this.enclosingWriter = enclosingWriter;
    }


    public Object invoke(Object proxy, Method method, Method proceed, Object[] args) throws Throwable {
        Timing timing = Request.startTiming("plugin", method.getDeclaringClass().getName());
        String methodName = method.getName();
        try {
            if (methodName.equals("__immunio_enterVar")) {
                inVar = true;
                // The marker argument arrives boxed, so this cast expects an Integer.
                templateId = (int) args[0];
                return null;
            } else if (methodName.equals("__immunio_exitVar")) {
                inVar = false;
                return null;
            } else if (methodName.equals("getEnclosingWriter") && enclosingWriter != null) {
                return enclosingWriter;
            } else if (inVar && args.length == 1 && (
                    methodName.startsWith("print") ||
                    methodName.equals("write") ||
                    methodName.equals("append"))
            ) {
                // Descriptive code text handed to wrapVar along with the value, e.g. "<% ...
                // out.print(...); ... %>".
                String code = "<% ... out." + methodName + "(...); ... %>";
                // write(int) writes a char. The marked text goes through the method's String form
                // (CharSequence for append), e.g. print(String) for print(int).
                Object value = methodName.equals("write") && args[0] instanceof Integer ? Character.valueOf((char) ((Integer) args[0]).intValue()) : args[0];
                String rendered = renderingContext.wrapVar(code, value, templateId);
                // Reuses the original method when its parameter accepts a String (print(String),
                // print(Object), write(String)); otherwise print(int) becomes print(String) and
                // append(char) becomes append(CharSequence), looked up on the declaring class.
                Method textMethod = method.getParameterTypes()[0].isAssignableFrom(String.class) ? method
                        : method.getDeclaringClass().getMethod(methodName, methodName.equals("append") ? CharSequence.class : String.class);
                return doInvoke(textMethod, new Object[]{rendered});
            }
            return doInvoke(method, args);
        } catch (NoSuchMethodException e) {
            // Reached when a method lookup fails, e.g. a subclass finding no matching target
            // method; the call then runs on the original writer with the original arguments.
            method.setAccessible(true);
            return method.invoke(jspWriter, args);
        } finally {
            // Stopped in finally so the timing ends even when the call throws.
            timing.stop();
        }
    }


    /**
     * Default dispatch to the wrapped writer; BufferedJspWriterHandler overrides this to write
     * into its buffer instead.
     */
    protected Object doInvoke(Method method, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        method.setAccessible(true);
        return method.invoke(jspWriter, args);
    }
}
