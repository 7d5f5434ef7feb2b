// Opens the var of a custom tag: printed ahead of the tag's code (after the setVarLocation call
// that gives its file and line), a write to the page's out of RenderingContext.markVarStart, with
// the tag's name as the var's code and a template id. Tags and vars nested in it add no markers
// of their own; template_render_tag_end closes it. No meta.
out.printil("out.write(io.selnolor.jsp.RenderingContext.getFromPageContext(_jspx_page_context).markVarStart("
        + org.apache.jasper.compiler.Generator.quote("<" + $1.getQName() + ">") + ", " + __immunioNextTemplateId++ + "));");
