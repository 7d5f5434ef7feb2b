package io.selnolor.jsp;

/** Methods added to the wrapped JspWriter, handled by JspWriterHandler */
public interface JspWriter {
    /**
     * Called before a variable is printed; following single-argument print, write and append calls
     * are wrapped with templateId until exit.
     */
    void __immunio_enterVar(int templateId);
    /**
     * Ends wrapping; the handler ignores the id.
     */
    void __immunio_exitVar(int templateId);
}
