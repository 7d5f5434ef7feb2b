package io.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 14, JSP part: the pages of src/test/resources/jsp in embedded Tomcat 9 run with the agent and
 * the xss plugin. The template_render_done handler escapes the output of each ${param.name} var,
 * records each template's sha and vars in the request's report, and overrides pages that show
 * "override".
 */
public class JspIT {
    private static AgentRun run;
    private static Process app;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        run = new AgentRun();
        run.write("immunio.properties", Util.toString(run.properties) + "codeProtectionPluginsEnabled=true\npluginsActive=xss\n");
        run.handler("should_report", "return { report = true }");
        run.handler("template_render_done", "if string.find(meta.rendered, 'override', 1, true) then\n"
                + "  return { override_status = 418, override_headers = {{'X-Hook', 'jsp'}}, override_body = 'short and stout' }\n"
                + "end\n"
                + "local vars, out = {}, meta.rendered\n"
                + "for id, var in pairs(meta.vars) do\n"
                + "  table.insert(vars, var.file .. ':' .. var.line .. ' ' .. var.code)\n"
                + "  if var.code == '${param.name}' then\n"
                + "    local open, close = '{immunio-var:' .. id .. ':' .. meta.nonce .. '}', '{/immunio-var:' .. id .. ':' .. meta.nonce .. '}'\n"
                + "    local s, e = string.find(out, open, 1, true)\n"
                + "    local s2, e2 = string.find(out, close, e, true)\n"
                + "    out = string.sub(out, 1, s - 1) .. string.gsub(string.sub(out, e + 1, s2 - 1), '[<>]', {['<'] = '&lt;', ['>'] = '&gt;'}) .. string.sub(out, e2 + 1)\n"
                + "  end\n"
                + "end\n"
                + "table.sort(vars)\n"
                + "request['template ' .. meta.origin] = meta.template_sha .. ' ' .. table.concat(vars, '|')\n"
                + "return { rendered = out }");
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        app = run.start(JspApp.class, Collections.<String>emptyList(), Collections.<String, String>emptyMap(),
                String.valueOf(port));
        for (int i = 0; i < 300 && !run.output().contains("ready"); i++) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        app.destroyForcibly().waitFor();
        run.close();
    }

    /** Status, the X-Hook header and the body of a GET. */
    private static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setReadTimeout(60000);
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return connection.getResponseCode() + " " + connection.getHeaderField("X-Hook") + " " + Util.toString(in);
    }

    /** What the report of a request says of a template: its sha, then its vars as file:line code. */
    private static String reported(String file) throws Exception {
        String key = "\"template " + file + "\":\"";
        for (int i = 0; i < 200; i++) {
            String output = run.managerOutput();
            int at = output.indexOf(key);
            if (at >= 0) {
                return output.substring(at + key.length(), output.indexOf("\"", at + key.length()));
            }
            Thread.sleep(100);
        }
        return "";
    }

    private static String sha(String file) throws Exception {
        byte[] source = Files.readAllBytes(new File(JspIT.class.getResource("/jsp" + file).toURI()).toPath());
        return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(source)));
    }

    @Test
    public void pageVarsAreMarkedReportedAndRewritten() throws Exception {
        // EL in a static include and in the page, <%= %>, a scriptlet writing to out, an included
        // page (rendered on its own) and a tag file, in their order, with no marker left
        assertEquals("200 null <h1>T</h1>\n\n<p>Hello &lt;x&gt;, 42</p>\n3 chars\n<i>&lt;x&gt;</i>\n\n"
                + "<b title=\"GET\"><x></b>\n\n", get("/index.jsp?name=%3Cx%3E&title=T"));
        assertEquals(sha("/index.jsp") + " /WEB-INF/head.jspf:1 ${param.title}|/index.jsp:2  6 * 7 "
                + "|/index.jsp:2 ${param.name}|/index.jsp:3 <% ... out.print(...); ... %>"
                + "|/index.jsp:3 <% ... out.print(...); ... %>|/index.jsp:5 <t:box>", reported("/index.jsp"));
        assertEquals(sha("/part.jsp") + " /part.jsp:1 ${param.name}", reported("/part.jsp"));
        assertEquals("418 jsp short and stout", get("/nested.jsp?name=override"));

        File scratch = new File(run.dir, "tomcat." + port + "/work/Tomcat/localhost/ROOT");
        assertTrue(scratch.list()[0].startsWith("immunio-"));
        assertTrue(new File(scratch, scratch.list()[0] + "/org/apache/jsp/index_jsp.java").exists());
    }

    @Test
    public void nestedTagsAreOneVar() throws Exception {
        // the tag file's own EL and the var inside the tags belong to the outer tag's var
        assertEquals("200 null \n<b title=\"GET\"><b title=\"GET\"><x></b>\n</b>\n and &lt;x&gt;\n",
                get("/nested.jsp?name=%3Cx%3E"));
        assertEquals(sha("/nested.jsp") + " /nested.jsp:2 ${param.name}|/nested.jsp:2 <t:box>", reported("/nested.jsp"));
    }
}
