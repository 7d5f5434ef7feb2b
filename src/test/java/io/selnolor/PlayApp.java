/*
 * Starts a Play server from plain Java whose router sends every path to handlerFor. That method
 * wraps an action in Play's TaggingInvoker, so each request carries a HandlerDef like a generated
 * route's. Play 2.3 and 2.4 keep these classes in different places, so route and Global23 reach
 * them by reflection, choosing by the play23 flag that main sets before the server starts. A first
 * argument "twirl" instead compiles a Twirl template into classes and exits, so a later run can
 * find html.page.
 */
package io.selnolor;

import play.api.mvc.*;
import play.api.mvc.Request;
import play.core.routing.TaggingInvoker;
import play.filters.csrf.CSRF$;
import play.filters.csrf.CSRFAddToken$;
import play.filters.csrf.CSRFCheck$;
import play.filters.csrf.CSRFConfig;
import play.filters.csrf.CSRFConfig$;
import scala.collection.immutable.Map$;
import scala.runtime.AbstractFunction0;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractPartialFunction;

/**
 * Jobs 10 and 14 (Twirl): a Play application served by Play's Netty server from Java, its routes
 * tagged the way Play's generated routes tag them. Routes: /hello, /form (form and multipart
 * posts), /login (sets the session), /me (reads it), /go (redirect), /token and /csrf (CSRF),
 * /fail (the router fails), /page (renders the Twirl template html.page if it is on the class
 * path). Serves Play 2.4, or Play 2.3 (the argument "2.3") through its GlobalSettings router.
 */
public class PlayApp {
    static Result ok(String text) {
        return Results$.MODULE$.Ok().apply(text, play.api.http.Writeable$.MODULE$.wString(Codec$.MODULE$.utf_8()));
    }

    /**
     * Looks first in the url-encoded form, then in the multipart form's fields, and falls back to
     * the query string only when neither exists. It returns the first value, or null. A posted
     * form without the name gives null even if the query has it.
     */
    static String param(Request<AnyContent> request, String name) {
        scala.Option form = request.body().asFormUrlEncoded();
        if (form.isEmpty() && request.body().asMultipartFormData().isDefined()) {
            form = scala.Option.apply(((MultipartFormData) request.body().asMultipartFormData().get()).asFormUrlEncoded());
        }
        scala.Option values = form.isEmpty() ? request.queryString().get(name)
                : ((scala.collection.Map) form.get()).get(name);
        return values.isEmpty() ? null : (String) ((scala.collection.Seq) values.get()).head();
    }

    static EssentialAction action(final String route) {
        return Action$.MODULE$.apply(new AbstractFunction1<Request<AnyContent>, Result>() {
            public Result apply(Request<AnyContent> request) {
                try {
                    // Checked exceptions are wrapped because Function1.apply cannot throw them.
                    return respond(route, request);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    static Result respond(String route, Request<AnyContent> request) throws Exception {
        if (route.equals("login")) {
            return ok("welcome").withSession(new Session(new scala.collection.immutable.Map.Map1("user", param(request, "user"))));
        } else if (route.equals("me")) {
            return ok("me " + request.session().get("user"));
        } else if (route.equals("go")) {
            return Results$.MODULE$.Redirect("/hello", Map$.MODULE$.empty(), 303);
        } else if (route.equals("token")) {
            return ok(((play.filters.csrf.CSRF.Token) CSRF$.MODULE$.getToken(request, csrfConfig()).get()).value());
        } else if (route.equals("page")) {
            // html.page exists only after a "twirl" run puts it on the class path; otherwise
            // Class.forName throws and the request fails.
            Object page = Class.forName("html.page").getMethod("render", String.class).invoke(null, param(request, "name"));
            return ok(page.toString()).as("text/html");
        }
        // Any other route echoes its name and the name parameter, so /hello?name=ann gives "hello
        // ann".
        return ok(route + " " + param(request, "name"));
    }

    static boolean play23;

    /** The action as Play's generated routes give it: tagged with its route, of Play 2.4 or 2.3. */
    static Handler route(final String route, final Object action) throws Exception {
        // Play 2.3 nests these classes in play.core.Router, while 2.4 keeps them in
        // play.core.routing.
        String api = play23 ? "play.core.Router$" : "play.core.routing.";
        Class defClass = Class.forName(api + "HandlerDef");
        // The arguments are class loader, router package, controller, method (the route), no
        // parameter types, verb, empty comments and path, so "hello" gets the path "/hello".
        Object def = defClass.getConstructors()[0].newInstance(PlayApp.class.getClassLoader(), "router", "controllers.App",
                route, scala.collection.immutable.Nil$.MODULE$, "GET", "", "/" + route);
        AbstractFunction0 call = new AbstractFunction0() {
            public Object apply() {
                return action;
            }
        };
        Object factory = Class.forName(api + "HandlerInvokerFactory$").getField("MODULE$").get(null);
        Object invoker = Class.forName(api + "HandlerInvokerFactory").getMethod("createInvoker", scala.Function0.class, defClass)
                .invoke(factory.getClass().getMethod("passThrough").invoke(factory), call, def);
        // The 2.3 TaggingInvoker takes a Routes instance first. A proxy that returns null from
        // every method fills that place.
        Object tagging = play23 ? Class.forName("play.core.Router$Routes$TaggingInvoker").getConstructors()[0].newInstance(
                java.lang.reflect.Proxy.newProxyInstance(PlayApp.class.getClassLoader(),
                        new Class[] {Class.forName("play.core.Router$Routes")}, (proxy, method, args) -> null), invoker, def)
                : new TaggingInvoker((play.core.routing.HandlerInvoker) invoker, (play.core.routing.HandlerDef) def);
        // Calling the tagging invoker with the action's thunk gives the Handler that tags each
        // request with def.
        return (Handler) Class.forName(api + "HandlerInvoker").getMethod("call", scala.Function0.class).invoke(tagging, call);
    }

    /** Play 2.3 asks its global settings for the handler. */
    public static class Global23 extends play.GlobalSettings {
        public Handler onRouteRequest(play.mvc.Http.RequestHeader request) {
            try { // a class in Play 2.3, an interface in 2.4
                // Calling path() directly would bind to a class or an interface method at compile
                // time and fail on the other version, so the method is looked up and invoked.
                // substring(1) drops the leading slash, so "/me" becomes "me".
                return handlerFor(((String) play.mvc.Http.RequestHeader.class.getMethod("path").invoke(request)).substring(1));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This function is defined at every request, so the 2.4 server sends every path here.
     */
    static final AbstractPartialFunction ROUTES = new AbstractPartialFunction() {
        public boolean isDefinedAt(Object request) {
            return true;
        }

        public Handler apply(Object request) {
            return handlerFor(((RequestHeader) request).path().substring(1));
        }
    };

    static Handler handlerFor(String name) {
        // This throws before any handler exists, so the router itself fails for /fail.
        if (name.equals("fail")) {
            throw new IllegalStateException("no route on purpose");
        }
        try {
            if (name.equals("token")) {
                return route(name, CSRFAddToken$.MODULE$.apply((Action) action(name), csrfConfig()));
            } else if (name.equals("csrf")) {
                return route(name, CSRFCheck$.MODULE$.apply((Action) action(name), CSRFCheck$.MODULE$.apply$default$2(), csrfConfig()));
            }
            return route(name, action(name));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static CSRFConfig csrfConfig() {
        // Java cannot leave out Scala default arguments, so each of the eleven is fetched from its
        // apply$default$N method.
        return CSRFConfig$.MODULE$.apply(CSRFConfig$.MODULE$.apply$default$1(),
            CSRFConfig$.MODULE$.apply$default$2(), CSRFConfig$.MODULE$.apply$default$3(), CSRFConfig$.MODULE$.apply$default$4(),
            CSRFConfig$.MODULE$.apply$default$5(), CSRFConfig$.MODULE$.apply$default$6(), CSRFConfig$.MODULE$.apply$default$7(),
            CSRFConfig$.MODULE$.apply$default$8(), CSRFConfig$.MODULE$.apply$default$9(), CSRFConfig$.MODULE$.apply$default$10(),
            CSRFConfig$.MODULE$.apply$default$11());
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("twirl")) {
            // Compiles <dir>/page.scala.html with Twirl, then its Scala source into <dir>/classes
            java.io.File dir = new java.io.File(args[1]);
            scala.Option generated = play.twirl.compiler.TwirlCompiler$.MODULE$.compile(new java.io.File(dir, "page.scala.html"),
                    dir, new java.io.File(dir, "gen"), "play.twirl.api.HtmlFormat", "import play.twirl.api._",
                    scala.io.Codec$.MODULE$.UTF8(), false, false);
            new java.io.File(dir, "classes").mkdir();
            // Compiles the generated Scala source with the process's class path plus args[2].
            // "compiled true" means the compiler reported no errors.
            scala.tools.nsc.Main$.MODULE$.process(new String[] {"-d", dir + "/classes", "-classpath",
                    System.getProperty("java.class.path") + java.io.File.pathSeparator + args[2], generated.get().toString()});
            System.out.println("compiled " + !scala.tools.nsc.Main$.MODULE$.reporter().hasErrors());
            return;
        }
        if (args[0].equals("2.3")) {
            // The flag is set before the server starts, because route reads it for every handler
            // it builds.
            play23 = true;
            System.setProperty("application.global", Global23.class.getName());
            System.setProperty("config.resource", "reference.conf");
            // Play 2.3 routes through Global23, named by application.global. The server gets the
            // application, the HTTP port args[1], no HTTPS port, the address and Prod mode.
            Class.forName("play.core.server.NettyServer").getConstructors()[0].newInstance(
                    Class.forName("play.core.StaticApplication").getConstructor(java.io.File.class).newInstance(new java.io.File(".")),
                    scala.Option.apply((Object) Integer.valueOf(args[1])), scala.Option.empty(), "127.0.0.1",
                    play.api.Mode$.MODULE$.Prod());
            System.out.println("ready");
            return;
        }
        // Play 2.4 serves ROUTES directly, on port args[0], in Test mode.
        play.core.server.NettyServer$.MODULE$.fromRouter(
                play.core.server.ServerConfig$.MODULE$.apply(PlayApp.class.getClassLoader(), new java.io.File("."),
                        scala.Option.apply((Object) Integer.valueOf(args[0])), scala.Option.empty(), "127.0.0.1",
                        play.api.Mode$.MODULE$.Test(), System.getProperties()),
                ROUTES);
        System.out.println("ready");
    }
}
