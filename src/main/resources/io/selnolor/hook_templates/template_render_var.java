// Marks one var of a JSP page. Replaces Jasper's call that gives the Java expression printed for
// an EL expression or a <%= %> expression: that expression ($_) is wrapped in
// RenderingContext.wrapVar with the var's code ({{code}}, its source text) and a template id, so
// the page's out gets its value between markers (the setVarLocation call printed before it gives
// the file and line). The call sits inside an expression of Jasper's, so this holds no catch.
// No meta.
$_ = "io.selnolor.jsp.RenderingContext.getFromPageContext(_jspx_page_context).wrapVar("
        + org.apache.jasper.compiler.Generator.quote({{code}}) + ", " + $proceed($$) + ", " + __immunioNextTemplateId++ + ")";
