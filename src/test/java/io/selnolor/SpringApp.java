/*
 * Starts embedded Tomcat on the port given as the first argument with one Spring web context,
 * built from this configuration and HelloController, which a security filter and the MVC
 * dispatcher share. Each request passes the Spring Security filter chain first and then reaches
 * the dispatcher's controller methods. "ready" is printed once Tomcat has started.
 */
package io.selnolor;

import org.apache.catalina.startup.Tomcat;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.View;

/**
 * A Spring Security and Spring MVC application in embedded Tomcat 9: java SpringApp port. Form
 * login (ann, password secret) and CSRF protection; /view returns a view, /away a redirect.
 */
@Configuration
@EnableWebSecurity
public class SpringApp {
    @Controller
    public static class HelloController {
        /**
         * Returning a View object rather than a view name means no view resolver is used; the
         * lambda writes the body itself, giving 200 with "a view".
         */
        @RequestMapping("/view")
        public View view() {
            return (model, request, response) -> response.getWriter().print("a view");
        }

        @RequestMapping("/away")
        public String away() {
            // The redirect: prefix makes Spring MVC answer 302 with Location /view.
            return "redirect:/view";
        }
    }

    @Bean
    public SecurityFilterChain security(HttpSecurity http) throws Exception {
        // Only form login is added here; CSRF protection is on by default in HttpSecurity, so a
        // POST to /login without the _csrf token gets 403.
        return http.formLogin().and().build();
    }

    @Bean
    public UserDetailsService users() {
        // {noop} tells Spring Security's delegating encoder that the password is stored as plain
        // text.
        return new InMemoryUserDetailsManager(User.withUsername("ann").password("{noop}secret").roles("USER").build());
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[0]));
        // Tomcat 9 creates its default connector only on the first getConnector call; without it
        // nothing would listen on the port.
        tomcat.getConnector();
        tomcat.addContext("", null).addServletContainerInitializer((classes, context) -> {
            AnnotationConfigWebApplicationContext spring = new AnnotationConfigWebApplicationContext();
            spring.register(SpringApp.class, HelloController.class);
            spring.setServletContext(context);
            context.addFilter("security", new DelegatingFilterProxy("springSecurityFilterChain", spring))
                    .addMappingForUrlPatterns(null, false, "/*");
            context.addServlet("spring", new DispatcherServlet(spring)).addMapping("/");
        }, null);
        tomcat.start();
        System.out.println("ready");
    }
}
