/*
 * Serves HTTP with Finagle on the port in args[0]: answer throws for /fail, builds a 302 by hand
 * for /redirect, runs a plain query and then a prepared statement for /sql, and hands every other
 * path to a Finatra router. main builds a Guice injector from Finatra's modules, gathering their
 * flags into one FlagsModule, starts the message body and exception mapper modules, then adds
 * Greeter to an HttpRouter and serves. It prints ready once serve returns and blocks until the
 * server closes.
 */
package io.selnolor;

import com.google.inject.Guice;
import com.google.inject.Module;
import com.twitter.app.Flag;
import com.twitter.finagle.ListeningServer;
import com.twitter.finagle.Service;
import com.twitter.finagle.Service$;
import com.twitter.finagle.exp.mysql.StdClient;
import com.twitter.finagle.http.Request;
import com.twitter.finagle.http.Response;
import com.twitter.finatra.http.Controller;
import com.twitter.finatra.http.routing.HttpRouter;
import com.twitter.inject.Injector;
import com.twitter.inject.TwitterModule;
import com.twitter.util.Await;
import com.twitter.util.Future;
import com.twitter.util.FuturePools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import scala.collection.JavaConversions;
import scala.collection.mutable.ArrayBuffer;
import scala.reflect.ManifestFactory;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;

/**
 * A Finagle HTTP service (java FinagleApp port): /fail fails, /redirect redirects, /sql?name= runs
 * a query through the Finagle MySQL stand-in on this thread and a prepared statement in a future
 * pool; every other path goes to a Finatra controller, its routing wired by hand as HttpServer
 * would.
 */
public class FinagleApp {
    /**
     * Routes /hello/:name to a text reply and /away to a 302 to /hello/back; each route passes
     * manifests for its request and reply types, since Java must pass Scala's implicit arguments
     * by hand.
     */
    public static class Greeter extends Controller {
        public Greeter() {
            get("/hello/:name", "", new AbstractFunction1<Request, String>() {
                public String apply(Request request) {
                    return "hello " + request.getParam("name");
                }
            }, ManifestFactory.classType(Request.class), ManifestFactory.classType(String.class));
            get("/away", "", new AbstractFunction1<Request, Response>() {
                public Response apply(Request request) {
                    return response().found().location("/hello/back").response();
                }
            }, ManifestFactory.classType(Request.class), ManifestFactory.classType(Response.class));
        }
    }

    /**
     * Returns a Future or throws; the service built in main turns a throw into a failed Future.
     */
    private static Future<Response> answer(Request request, Service<Request, Response> finatra) throws Exception {
        // Final because the /sql pool function captures it and fills its body.
        final Response response = Response.apply();
        if (request.path().equals("/fail")) {
            // Thrown directly, not as a failed future, so it travels through main's catch.
            throw new IllegalStateException("failed on purpose");
        } else if (request.path().equals("/redirect")) {
            response.setStatusCode(302);
            response.headerMap().set("Location", "/target");
        } else if (request.path().equals("/sql")) {
            final StdClient client = new StdClient();
            final String name = request.getParam("name");
            // The first query is awaited on the serving thread, with name spliced into its text;
            // its result is kept for the body.
            final String found = Await.result(client.query("SELECT * FROM users WHERE name = '" + name + "'"));
            // The prepared statement runs on a thread of the unbounded future pool, and that
            // pool's future becomes the reply.
            return FuturePools.unboundedPool().apply(new AbstractFunction0<Response>() {
                public Response apply() {
                    try {
                        String prepared = Await.result(client.prepare("SELECT * FROM users WHERE id = ?")
                                .apply(JavaConversions.asScalaBuffer(Arrays.<Object>asList(name))));
                        response.setContentString(found + "\n" + prepared);
                        return response;
                    } catch (Exception e) {
                        // Checked exceptions from Await are wrapped so the pool's future fails
                        // with them.
                        throw new RuntimeException(e);
                    }
                }
            });
        } else {
            // Every path other than the three above is answered by the Finatra router.
            return finatra.apply(request);
        }
        // Only /redirect reaches here, with its 302 in a ready future.
        return Future.value(response);
    }

    public static void main(String[] args) throws Exception {
        // A mutable copy, since the FlagsModule is appended after the flags are gathered.
        List<Module> modules = new ArrayList<Module>(Arrays.asList(com.twitter.inject.InjectorModule$.MODULE$,
                com.twitter.inject.modules.StatsReceiverModule$.MODULE$,
                new com.twitter.finatra.json.modules.FinatraJacksonModule(),
                com.twitter.finatra.http.modules.DocRootModule$.MODULE$,
                com.twitter.finatra.http.modules.MustacheModule$.MODULE$,
                com.twitter.finatra.http.modules.MessageBodyModule$.MODULE$,
                com.twitter.finatra.http.modules.ExceptionMapperModule$.MODULE$));
        // Each module's flags are added into one buffer; every module here is cast to
        // TwitterModule, so any other Module would fail the cast.
        ArrayBuffer<Flag<?>> flags = new ArrayBuffer<Flag<?>>();
        for (Module module : modules) {
            flags.$plus$plus$eq(((TwitterModule) module).flags());
        }
        // FlagsModule is created only after the loop, once every module's flags are in the buffer.
        modules.add(com.twitter.inject.app.internal.FlagsModule.create(flags));
        Injector injector = new Injector(Guice.createInjector(modules));
        // Startup hooks of the message body and exception mapper modules are run by hand, before
        // the router is built.
        com.twitter.finatra.http.modules.MessageBodyModule$.MODULE$.singletonStartup(injector);
        com.twitter.finatra.http.modules.ExceptionMapperModule$.MODULE$.singletonStartup(injector);
        // Greeter's routes are added to the router, whose external service receives the remaining
        // paths.
        final Service<Request, Response> finatra = injector.instance(HttpRouter.class).add(new Greeter())
                .services().externalService();

        // Service.mk wraps the function; the catch turns anything answer throws into
        // Future.exception, so a throw becomes a failed response future.
        ListeningServer server = com.twitter.finagle.Http.serve(":" + args[0], Service$.MODULE$.mk(new AbstractFunction1<Request, Future<Response>>() {
            public Future<Response> apply(Request request) {
                try {
                    return answer(request, finatra);
                } catch (Exception e) {
                    return Future.exception(e);
                }
            }
        }));
        // Printed once Http.serve has returned, for whoever watches the output.
        System.out.println("ready");
        // Blocks main until the server closes, keeping the JVM running.
        Await.ready(server);
    }
}
