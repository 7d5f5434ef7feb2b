/*
 * Stands behind a proxied PageContext and keeps two stacks, the real writers and the proxies
 * handed out for them. The base proxy sends all output into a StringWriter buffer that
 * __immunio_getBuffer returns as text. Each pushBody wraps the new body writer in a
 * JspWriterHandler whose enclosing writer is the proxy below it, and popBody drops the top proxy,
 * so getOut always answers with the proxy on top. During include the page context's private out
 * field is swapped to that proxy and restored afterwards; other calls go straight to the page
 * context.
 */
package io.selnolor.jsp;

import io.selnolor.Request;
import io.selnolor.Timing;
import io.selnolor.Wrapper;
import io.selnolor.deps.javassist.util.proxy.MethodHandler;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Method handler for PageContext, it manages all the out stack and rendering context */
public class PageContextHandler implements MethodHandler {
    private static final Logger logger = Logger.getLogger(PageContextHandler.class.getName());

    private Object pageContext;
    /* There are two stacks - one keeps the original outs, the other
       those wrapped in a proxy with the rendering context
     */
    private Stack<Object> originalOuts = new Stack<Object>();
    /**
     * The base proxy pushed in the constructor must stay at the bottom, since popBody peeks after
     * popping; every popBody has to match an earlier pushBody.
     */
    private Stack<Object> wrappedOuts = new Stack<Object>();
    /**
     * Receives everything written through the base proxy, whose handler writes here instead of to
     * the original out.
     */
    private StringWriter buffer;
    private RenderingContext renderingContext;
    /**
     * Stays null when the page context's runtime class does not itself declare a field named out;
     * setInternalOut then does nothing and include runs with the existing out.
     */
    private Field outField;


    public PageContextHandler(Object pageContext, Object originalOut, RenderingContext renderingContext) {
        this.pageContext = pageContext;
        originalOuts.push(originalOut);
        this.renderingContext = renderingContext;
        this.buffer = new StringWriter();

        // The base proxy uses a buffering handler, so page output is captured in buffer rather
        // than passed to originalOut.
        wrappedOuts.push(Wrapper.wrap(
                originalOut, JspWriter.class,
                new BufferedJspWriterHandler(originalOut, buffer, renderingContext)
        ));

        try {
            this.outField = pageContext.getClass().getDeclaredField("out");
            outField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            logger.log(Level.WARNING, "Failed to find `out` field in JSP page context", e);
        }
    }


    public Object invoke(Object proxy, Method method, Method proceed, Object[] args) throws Throwable {
        Timing timing = Request.startTiming("plugin", method.getDeclaringClass().getName());
        try {
            if (method.getName().equals("include")) {
                try {
                    // During include the page context's out field holds the current wrapper, so
                    // included output passes through it. A forward keeps the real out, whose final
                    // clear() the wrapper could not pass on.
                    setInternalOut(wrappedOuts.peek());
                    method.setAccessible(true);
                    return method.invoke(pageContext, args);
                } finally {
                    // Runs even if include throws; originalOuts only ever holds the constructor's
                    // writer, so this always restores that one.
                    setInternalOut(originalOuts.peek());
                }
            } else if (method.getName().equals("getOut")) {
                return wrappedOuts.peek();
            } else if (method.getName().equals("pushBody")) {
                method.setAccessible(true);
                // The real pushBody runs first so its returned body writer can be wrapped; the
                // proxy currently on top becomes the new proxy's enclosing writer.
                Object out = method.invoke(pageContext, args);
                Object wrappedOut = Wrapper.wrap(out, JspWriter.class, new JspWriterHandler(out, renderingContext, wrappedOuts.peek()));
                wrappedOuts.push(wrappedOut);
                return wrappedOut;
            } else if (method.getName().equals("popBody")) {
                method.setAccessible(true);
                // The writer returned by the real popBody is discarded; the caller gets the proxy
                // now on top of wrappedOuts.
                method.invoke(pageContext, args);
                wrappedOuts.pop();
                return wrappedOuts.peek();
            } else if (method.getName().equals("__immunio_getBuffer")) {
                return buffer.toString();
            } else if (method.getName().equals("__immunio_getRenderingContext")) {
                return renderingContext;
            } else {
                method.setAccessible(true);
                return method.invoke(pageContext, args);
            }
        } finally {
            timing.stop();
        }
    }


    /**
     * Failures to write the field are logged at WARNING and not rethrown, so include still
     * proceeds.
     */
    private void setInternalOut(Object out) {
        if (outField != null) {
            try {
                outField.set(pageContext, out);
            } catch (ReflectiveOperationException e) {
                logger.log(Level.WARNING, "Failed to set `out` field in JSP page context", e);
            }
        }
    }
}
