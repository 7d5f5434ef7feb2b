// Registers a tag file's jsp.Template (its file and the sha of its source), and those of its
// static includes (the files of its dependants, TLDs aside), with the rendering context of the
// page that runs the tag: printed at the start of the generated doTag, as
// RenderingContext.registerTemplate calls on the tag's JSP context. The sources are read here while
// the request ignores hooks. Nothing is printed for a prototype. No meta.
if (!ctxt.isPrototypeMode()) {
    java.util.List __files = new java.util.ArrayList(pageInfo.getDependants().keySet());
    __files.add(0, ctxt.getJspFile());
    out.printil("try {");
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
                java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "tag_template_load failed to read " + __file + " in {{location}}", __failure);
            } finally {
                if (__current != null) {
                    __current.setIgnoreHooks(__was);
                }
            }
            out.printil("    io.selnolor.jsp.RenderingContext.registerTemplate(_jspx_page_context, " + org.apache.jasper.compiler.Generator.quote(__file) + ", " + org.apache.jasper.compiler.Generator.quote(__sha) + ");");
        }
    }
    out.printil("} catch (java.lang.Throwable _jspx_immunio_failure) {");
    out.printil("    java.util.logging.Logger.getLogger(\"io.selnolor.hooks\").log(java.util.logging.Level.WARNING, \"Failed to register the template of \" + " + org.apache.jasper.compiler.Generator.quote(ctxt.getJspFile()) + ", _jspx_immunio_failure);");
    out.printil("}");
}
