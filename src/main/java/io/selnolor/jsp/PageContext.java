package io.selnolor.jsp;

/** Methods added to the wrapped PageContext, handled by PageContextHandler */
public interface PageContext {
    /**
     * Returns the text written so far through the buffered top-level out.
     */
    String __immunio_getBuffer();
    /**
     * Returns the context given to the handler at construction.
     */
    RenderingContext __immunio_getRenderingContext();
}
