package io.selnolor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

/**
 * Job 12: java FileApp port read write command. Before it serves, outside any request, it reads
 * the file read, writes write and runs command (words split by spaces); then /io in embedded
 * Tomcat 9 does the same with the parameters read, write and run.
 */
public class FileApp extends HttpServlet {
    static String io(String read, String write, String run) throws IOException, InterruptedException {
        String done = "";
        if (write != null) {
            try (OutputStream out = new FileOutputStream(write)) {
                out.write("written".getBytes("UTF-8"));
            }
            done += "wrote " + write + ";";
        }
        if (read != null) {
            try (InputStream in = new FileInputStream(read)) {
                done += "read " + Util.toString(in) + ";";
            }
        }
        if (run != null) {
            Process process = new ProcessBuilder(run.split(" ")).start();
            done += "ran " + Util.toString(process.getInputStream()).trim() + " " + process.waitFor() + ";";
        }
        return done;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            response.getWriter().print(io(request.getParameter("read"), request.getParameter("write"),
                    request.getParameter("run")));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("outside: " + io(args[1], args[2], args[3]));
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.getConnector();
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "io", new FileApp());
        context.addServletMappingDecoded("/io", "io");
        tomcat.start();
        System.out.println("ready");
    }
}
