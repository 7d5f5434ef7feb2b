package io.selnolor.jsp;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** JspWriterHandler that writes into a buffer instead of the original JspWriter
 */
public class BufferedJspWriterHandler extends JspWriterHandler {
    private PrintWriter writer;


    public BufferedJspWriterHandler(Object jspWriter, Writer buffer, RenderingContext renderingContext) {
        super(jspWriter, renderingContext, null);
        this.writer = new PrintWriter(buffer);
    }


    /** Calls the PrintWriter method with the same name and parameter types instead */
    protected Object doInvoke(Method method, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Lookup is by name and parameter types on PrintWriter. A JspWriter method that
        // PrintWriter lacks throws NoSuchMethodException, which JspWriterHandler.invoke catches by
        // calling the original writer instead.
        Method writerMethod = writer.getClass().getMethod(method.getName(), method.getParameterTypes());
        return writerMethod.invoke(writer, args);
    }
}
