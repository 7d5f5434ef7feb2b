/*
 * Child-process servlet app that serves the same two servlets and user filter from embedded Tomcat
 * or Jetty, chosen by args[0], on the port in args[1]. HelloServlet uses a request parameter, the
 * session and the remote user and can be made to throw; ApiServlet calls the agent's application
 * API for authentication events, a custom event and threat and a template render, then writes
 * their results and the hooks a listener heard. ready is printed once the server has started, and
 * the tests wait for it.
 */
package io.selnolor;

import java.io.IOException;
import java.security.Principal;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A small servlet application in embedded Tomcat 9 or Jetty 9.4: java ServletApp tomcat|jetty port.
 * /hello reads a parameter, the session and the user, and fails on ?fail; /api calls the agent's
 * application API. The header X-User stands for a user that the container authenticated.
 */
public class ServletApp {
    /**
     * Wraps each request so getRemoteUser returns the X-User header's value, null when the header
     * is absent.
     */
    public static class UserFilter implements Filter {
        public void init(FilterConfig config) {
        }

        public void destroy() {
        }

        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            // Read once, before the wrapper is built, and kept final so the anonymous wrapper can
            // use it.
            final String user = ((HttpServletRequest) request).getHeader("X-User");
            chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
                public String getRemoteUser() {
                    return user;
                }
            }, response);
        }
    }

    public static class HelloServlet extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Printed first, so a test can tell whether the servlet ran at all for a given query.
            System.out.println("servlet ran for " + request.getQueryString());
            String name = request.getParameter("name");
            // getSession creates a session when there is none, so every call to this servlet
            // touches the session.
            request.getSession().setAttribute("name", name);
            // Thrown after the parameter and the session were used, so their hooks have fired
            // before the exception.
            if (request.getParameter("fail") != null) {
                throw new IllegalStateException("failed on purpose");
            }
            response.setContentType("text/plain");
            response.getWriter().print("hello " + name + " user=" + request.getRemoteUser());
        }
    }

    public static class ApiServlet extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            final StringBuilder heard = new StringBuilder();
            // From here on every hook the agent passes to this listener is appended to heard,
            // followed by a space.
            Agent.getInstance().addHookListener(new HookListener() {
                public void hookTriggered(HookEvent event) {
                    heard.append(event.getHook()).append(' ');
                }
            });
            Authentication authentication = new Authentication();
            // The order of these calls sets the order of hook names in heard, which ServletIT
            // checks.
            authentication.login("alice", "1");
            authentication.failedLogin("mallory");
            authentication.setUser(new Principal() {
                public String getName() {
                    return "principal";
                }
            });
            authentication.passwordReset("alice");
            authentication.failedPasswordReset("bob", "2");
            authentication.logout("alice");
            CustomEvent event = new CustomEvent("order_placed");
            event.addMetaData("amount", 12);
            CustomThreat threat = new CustomThreat("too_many_orders", "11 orders a minute");
            RenderingContext context = new RenderingContext(new Template("greeting", "<p>Hello {{name}}</p>"));
            // The wrapped value is put into the page and renderDone passes it through the agent,
            // whose template_render_done handler in ServletIT turns Hello into Greetings.
            String page = context.renderDone("<p>Hello " + context.wrapVar("name", 1, 10, "World") + "</p>");
            // report() on the event and the threat returns their handler's result, which is
            // written into the page.
            response.getWriter().print("event=" + event.report() + " threat=" + threat.report() + " page=" + page
                    + " heard=" + heard);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[1]);
        if (args[0].equals("tomcat")) {
            Tomcat tomcat = new Tomcat();
            tomcat.setPort(port);
            // getConnector creates Tomcat's default connector on the port set above.
            tomcat.getConnector();
            Context context = tomcat.addContext("", null);
            Tomcat.addServlet(context, "hello", new HelloServlet());
            context.addServletMappingDecoded("/hello", "hello");
            Tomcat.addServlet(context, "api", new ApiServlet());
            context.addServletMappingDecoded("/api", "api");
            FilterDef filter = new FilterDef();
            filter.setFilterName("user");
            filter.setFilter(new UserFilter());
            context.addFilterDef(filter);
            FilterMap mapping = new FilterMap();
            mapping.setFilterName("user");
            mapping.addURLPattern("/*");
            context.addFilterMap(mapping);
            tomcat.start();
        } else {
            Server server = new Server(port);
            // SESSIONS gives the Jetty context session support, which getSession needs.
            ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
            context.addServlet(new ServletHolder(new HelloServlet()), "/hello");
            context.addServlet(new ServletHolder(new ApiServlet()), "/api");
            // Applies only to REQUEST dispatches.
            context.addFilter(new FilterHolder(new UserFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
            server.setHandler(context);
            server.start();
        }
        // Printed only after either server has started.
        System.out.println("ready");
    }
}
