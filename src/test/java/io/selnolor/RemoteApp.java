/*
 * Child-process app that serves one Service object two ways, as an RMI remote bound in a registry
 * on args[0] and as a Hessian servlet in embedded Tomcat on args[1], then calls it through a
 * client of each kind. Each client makes one ordinary call and then calls secret(), catching any
 * failure, and the outcomes are printed as rmi:, rmi failed:, hessian: or hessian failed: lines.
 * done is printed last, and secret ran appears only when secret's body actually executes.
 */
package io.selnolor;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.server.HessianServlet;

/**
 * A remote object served by an RMI registry and by a Hessian servlet in embedded Tomcat 9, each
 * called by its own client: java RemoteApp rmiPort httpPort. secret() is the call the handlers block.
 */
public class RemoteApp {
    /**
     * RMI interface: every method declares RemoteException, as RMI requires for remote interfaces.
     */
    public interface Greeter extends Remote {
        String greet(String name) throws RemoteException;

        String secret() throws RemoteException;
    }

    /**
     * Interface the Hessian servlet exposes and its client proxies.
     */
    public interface Hello {
        String hello(String name);

        String secret();
    }

    public static class Service implements Greeter, Hello {
        public String greet(String name) {
            return "greetings " + name;
        }

        public String hello(String name) {
            return "hello " + name;
        }

        public String secret() {
            // Printed only when the body runs, so its absence shows that a blocked call never
            // reached the service.
            System.out.println("secret ran");
            return "the secret";
        }
    }

    public static void main(String[] args) throws Exception {
        Service service = new Service();
        Registry registry = LocateRegistry.createRegistry(Integer.parseInt(args[0]));
        // Port 0 lets RMI choose the port the object is exported on.
        registry.bind("greeter", UnicastRemoteObject.exportObject(service, 0));

        Tomcat tomcat = new Tomcat();
        tomcat.setPort(Integer.parseInt(args[1]));
        // getConnector creates Tomcat's default connector on the port set above.
        tomcat.getConnector();
        // Root context with no document base.
        Context context = tomcat.addContext("", null);
        HessianServlet servlet = new HessianServlet();
        servlet.setHome(service);
        servlet.setHomeAPI(Hello.class);
        Tomcat.addServlet(context, "hessian", servlet);
        context.addServletMappingDecoded("/hello", "hessian");
        tomcat.start();

        // Looked up through a new registry stub, so the call goes through RMI as it would for a
        // remote client.
        Greeter greeter = (Greeter) LocateRegistry.getRegistry(Integer.parseInt(args[0])).lookup("greeter");
        System.out.println("rmi: " + greeter.greet("ann"));
        try {
            System.out.println("rmi: " + greeter.secret());
        } catch (Exception e) {
            System.out.println("rmi failed: " + e);
        }
        Hello hello = (Hello) new HessianProxyFactory().create(Hello.class, "http://localhost:" + args[1] + "/hello");
        System.out.println("hessian: " + hello.hello("bob"));
        try {
            System.out.println("hessian: " + hello.secret());
        } catch (Exception e) {
            System.out.println("hessian failed: " + e);
        }
        System.out.println("done");
    }
}
