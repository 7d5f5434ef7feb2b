// Ends the marking of a JSP page. Printed into the generated page as the finally of the try that
// template_load opened, so it also runs when a tag skips the rest of the page (or the page fails,
// with what it wrote so far): the page context is unwrapped again and the page written into the
// wrapper's buffer is handed to RenderingContext.renderDone, which runs template_render_done
// (meta: name, origin (the file), template_sha, nonce, vars (id -> code, file, line, template_id,
// template_sha), rendered) and removes the markers; its result goes to the page's real out. A
// block or override is written to the client instead of the page. Without a hook run the markers
// are just removed.
out.printil("} finally {");
out.printil("    if (_jspx_page_context instanceof io.selnolor.jsp.PageContext) {");
out.printil("        java.lang.String _jspx_immunio_page = ((io.selnolor.jsp.PageContext) _jspx_page_context).__immunio_getBuffer();");
out.printil("        java.lang.String _jspx_immunio_rendered = null;");
out.printil("        _jspx_page_context = pageContext;");
out.printil("        io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();");
out.printil("        if (__agent.enterHook(\"{{transformer}}\", \"template_render_done\")) {");
out.printil("            io.selnolor.Request __request = io.selnolor.Request.getCurrent();");
out.printil("            boolean __ignoring = __request.ignoreHooks();");
out.printil("            try {");
out.printil("                __request.setIgnoreHooks(__ignoring);");
out.printil("                _jspx_immunio_rendered = _jspx_immunio_context.renderDone(_jspx_immunio_page);");
out.printil("            } catch (io.selnolor.OverrideResponseException __override) {");
out.printil("                _jspx_immunio_rendered = \"\";");
out.printil("                __request.ignoreHooks();");
out.printil("                try {");
out.printil("                    if (!response.isCommitted()) {");
out.printil("                        response.reset();");
out.printil("                        response.setStatus(__override.getStatus());");
out.printil("                        java.util.Iterator __headers = __override.getHeaders().iterator();");
out.printil("                        while (__headers.hasNext()) {");
out.printil("                            java.util.List __header = (java.util.List) __headers.next();");
out.printil("                            response.addHeader((java.lang.String) __header.get(0), (java.lang.String) __header.get(1));");
out.printil("                        }");
out.printil("                        byte[] __body = __override.getBody() == null ? new byte[0] : __override.getBody().getBytes(\"UTF-8\");");
out.printil("                        response.setContentLength(__body.length);");
out.printil("                        java.io.OutputStream __out = response.getOutputStream();");
out.printil("                        __out.write(__body);");
out.printil("                        __out.close();");
out.printil("                    }");
out.printil("                } catch (java.lang.Throwable __failure) {");
out.printil("                    java.util.logging.Logger.getLogger(\"io.selnolor.hooks\").log(java.util.logging.Level.WARNING, \"Failed to send overridden response from \" + " + org.apache.jasper.compiler.Generator.quote(ctxt.getJspFile()) + ", __failure);");
out.printil("                }");
out.printil("            } catch (java.lang.Throwable __failure) {");
out.printil("                java.util.logging.Logger.getLogger(\"io.selnolor.hooks\").log(java.util.logging.Level.WARNING, \"template_render_done hook failed in \" + " + org.apache.jasper.compiler.Generator.quote(ctxt.getJspFile()) + ", __failure);");
out.printil("            } finally {");
out.printil("                __request.setIgnoreHooks(__ignoring);");
out.printil("                __agent.exitHook();");
out.printil("            }");
out.printil("        }");
out.printil("        if (_jspx_immunio_rendered == null) {");
out.printil("            _jspx_immunio_rendered = _jspx_immunio_page.replaceAll(\"[{]/?immunio-var:[0-9]+:[a-f0-9]+[}]\", \"\");");
out.printil("        }");
out.printil("        _jspx_out.write(_jspx_immunio_rendered);");
out.printil("    }");
out.printil("}");
