// Starts the marking of a JSP page. Printed into the generated page after Jasper has set up the
// page context and out: a jsp.RenderingContext for the page's jsp.Template (its file and the
// sha of its source) with the templates of its static includes registered (the files of the
// page's dependants, TLDs aside), the page context wrapped by Wrapper with a PageContextHandler,
// out taken from the wrapper (so the page writes into its buffer), and a try that
// template_load_done closes. The sources are read here while the request ignores hooks. No meta.
java.util.List __files = new java.util.ArrayList(pageInfo.getDependants().keySet());
__files.add(0, ctxt.getJspFile());
java.util.List __templates = new java.util.ArrayList();
for (int __i = 0; __i < __files.size(); __i++) {
    String __file = (String) __files.get(__i);
    if (__i == 0 || (__file.startsWith("/") && !__file.endsWith(".tld"))) {
        String __sha = null;
        io.selnolor.Request __current = io.selnolor.Request.getCurrent();
        boolean __was = __current != null && __current.ignoreHooks();
        try {
            java.io.InputStream __source = ctxt.getResourceAsStream(__file);
            if (__source != null) {
                __sha = io.selnolor.CompiledTemplate.computeShaOrNull(__source);
            }
        } catch (Throwable __failure) {
            java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "template_load failed to read " + __file + " in {{location}}", __failure);
        } finally {
            if (__current != null) {
                __current.setIgnoreHooks(__was);
            }
        }
        __templates.add("new io.selnolor.jsp.Template(" + org.apache.jasper.compiler.Generator.quote(__file) + ", " + org.apache.jasper.compiler.Generator.quote(__sha) + ")");
    }
}
out.printil("io.selnolor.jsp.RenderingContext _jspx_immunio_context = null;");
out.printil("try {");
out.printil("    _jspx_immunio_context = new io.selnolor.jsp.RenderingContext(" + __templates.get(0) + ");");
for (int __i = 1; __i < __templates.size(); __i++) {
    out.printil("    _jspx_immunio_context.registerTemplate(" + __templates.get(__i) + ");");
}
out.printil("    javax.servlet.jsp.PageContext _jspx_immunio_wrapped = (javax.servlet.jsp.PageContext) io.selnolor.Wrapper.wrap(pageContext, io.selnolor.jsp.PageContext.class, new io.selnolor.jsp.PageContextHandler(pageContext, out, _jspx_immunio_context));");
out.printil("    out = _jspx_immunio_wrapped.getOut();");
out.printil("    _jspx_page_context = _jspx_immunio_wrapped;");
out.printil("} catch (java.lang.Throwable _jspx_immunio_failure) {");
out.printil("    java.util.logging.Logger.getLogger(\"io.selnolor.hooks\").log(java.util.logging.Level.WARNING, \"Failed to wrap the page context of \" + " + org.apache.jasper.compiler.Generator.quote(ctxt.getJspFile()) + ", _jspx_immunio_failure);");
out.printil("}");
out.printil("try {");
