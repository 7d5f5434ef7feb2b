// Closes the var of a custom tag: printed after the tag's code, a write to the page's out of
// RenderingContext.markVarEnd. No meta.
out.printil("out.write(io.selnolor.jsp.RenderingContext.getFromPageContext(_jspx_page_context).markVarEnd());");
