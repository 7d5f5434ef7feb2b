/*
 * Adds route and redirect hooks to Spring MVC controllers. Classes are first filtered by a
 * class-file name containing "controller" or "service", ignoring case. Only those with @Controller
 * among their annotations are transformed. Each declared method with @RequestMapping gets a
 * "framework_route" hook at entry. Methods whose return type can carry a redirect, and that lack
 * @ResponseBody, also get a "framework_redirect" hook after the body.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class SpringControllerTransformer extends Transformer {
    private static final Logger logger = Logger.getLogger(SpringControllerTransformer.class.getName());

    @Override
    protected boolean shouldTransform(String classFile) {
        // Lower-casing lets both "UserController" and "com/x/controller/Foo" pass. This is only a
        // cheap prefilter ahead of the annotation check.
        String lowerClassFile = classFile.toLowerCase();
        return lowerClassFile.contains("controller") || lowerClassFile.contains("service");
    }

    @Override
    public String getCategory() {
        return "Spring";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "framework_route",
                "framework_redirect"
        };
    }

    @Override
    protected boolean shouldTransform(CtClass klass) {
        return isController(klass);
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        // getDeclaredMethods returns only methods declared in this class, so inherited handler
        // methods are not hooked here.
        for (CtMethod method : klass.getDeclaredMethods()) {
            // Find only routable methods
            if (isRoutable(method)) {
                Map<String, String> args;

                // The route_name value is source text evaluated inside the hooked method. For a
                // method named "list" it becomes getClass().getName() + ".list", so the runtime
                // class name is used, including that of a subclass.
                args = new HashMap<>();
                // TODO: Could we send this instead of route_name and let the backend generate the route name?
                args.put("route_name", "getClass().getName() + \"." + method.getName() + "\"");

                insertHookBefore(method, "framework_route", args);

                // Redirect calls only make sense on return paths, can skip adding the hook if a method won't return a redirect
                if (canRedirect(method)) {
                    insertHookAfter(method, "framework_redirect");
                }
            }
        }
    }

    private boolean isController(CtClass klass) {
        for (Object ann : klass.getAvailableAnnotations()) {
            // Matching on the annotation's toString prefix means @Controller counts whatever
            // attributes it carries.
            if (ann.toString().startsWith("@org.springframework.stereotype.Controller")) {
                return true;
            }
        }

        return false;
    }

    private boolean canRedirect(CtMethod method) throws NotFoundException {
        String returnType = method.getReturnType().getName();
        if (returnType.equals("java.lang.String") || returnType.equals("org.springframework.web.servlet.ModelAndView")
                || returnType.equals("org.springframework.web.servlet.View")
                || returnType.equals("org.springframework.web.servlet.view.RedirectView")) {
            // It's possible that @ResponseBody is set but that is not a redirect
            if (hasAnnotation(method, "org.springframework.web.bind.annotation.ResponseBody")) {
                return false;
            }

            return true;
        }

        return false;
    }

    private boolean isRoutable(CtMethod method) throws NotFoundException {
        return hasAnnotation(method, "org.springframework.web.bind.annotation.RequestMapping");
    }

    /**
     * Compares each annotation's toString form, which starts with "@" and the fully qualified
     * name, against the prefix. javassist's getAvailableAnnotations leaves out annotations whose
     * classes cannot be loaded instead of failing.
     */
    private boolean hasAnnotation(CtMethod method, String annotationName) throws NotFoundException {
        for (Object ann : method.getAvailableAnnotations()) {
            String annName = ann.toString();
            if (annName.startsWith("@" + annotationName)) {
                return true;
            }
        }

        return false;
    }
}
