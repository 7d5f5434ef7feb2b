package io.selnolor;

import java.io.File;

import org.apache.catalina.startup.Tomcat;

/** JSP pages of src/test/resources/jsp in embedded Tomcat 9 (Jasper): java JspApp port. */
public class JspApp {
    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.getConnector();
        tomcat.addWebapp("", new File(JspApp.class.getResource("/jsp").toURI()).getAbsolutePath());
        tomcat.start();
        System.out.println("ready");
    }
}
