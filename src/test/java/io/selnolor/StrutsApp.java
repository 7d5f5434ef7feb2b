package io.selnolor;

import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;

/**
 * A Struts 2 application in embedded Tomcat 9: java StrutsApp port. The action cart of the
 * namespace /shop (struts.xml) redirects to /view.
 */
public class StrutsApp {
    public static class CartAction {
        public String execute() {
            return "success";
        }
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[0]));
        tomcat.getConnector();
        tomcat.addContext("", null).addServletContainerInitializer((classes, context) -> {
            context.addFilter("struts", StrutsPrepareAndExecuteFilter.class).addMappingForUrlPatterns(null, false, "/*");
            // Tomcat runs the filters of mapped requests only
            context.addServlet("default", DefaultServlet.class).addMapping("/");
        }, null);
        tomcat.start();
        System.out.println("ready");
    }
}
