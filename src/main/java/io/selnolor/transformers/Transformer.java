/*
 * Base class for JVM class-file transformers that rewrite chosen classes with Javassist and splice
 * rendered hook templates into their methods. When a class loads, transform checks that the
 * transformer is enabled, and doTransformClass filters first by name. It then registers the
 * class's loader with the class pool that all instances share, parses the bytes, skips interfaces,
 * filters again on the parsed class and calls the subclass's transformClass. If the class was
 * modified it returns the new bytes; otherwise it returns null so the JVM keeps the original
 * class. Each instance records a status of LOADED or FAILED from the outcome, and subclasses
 * locate methods and insert hooks through the protected helpers.
 */
package io.selnolor.transformers;

import io.selnolor.PluginStatus;
import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.ClassPool;
import io.selnolor.deps.javassist.CtBehavior;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.LoaderClassPath;
import io.selnolor.deps.javassist.NotFoundException;
import io.selnolor.deps.javassist.compiler.CompileError;
import io.selnolor.deps.javassist.compiler.Lex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Transformer implements ClassFileTransformer {
    private static final Logger logger = Logger.getLogger(Transformer.class.getName());
    /**
     * Shared by every subclass and thread, so the classpath of each loader only needs to be
     * appended once, which addClassLoaderClassPath does.
     */
    protected static ClassPool classPool = new ClassPool(true);
    /**
     * Records which loaders were already appended to the pool. It holds strong references and is
     * only touched inside the synchronized addClassLoaderClassPath.
     */
    private static Set<ClassLoader> classPoolClassLoaders = new HashSet<>();

    /**
     * Stays PENDING until some class is actually modified (LOADED) or a transformation throws a
     * checked Javascript-side error (FAILED); setEnabled(false) makes it DISABLED.
     */
    private PluginStatus status = PluginStatus.PENDING;
    private String transformedVersion;

    public abstract String getCategory();

    public abstract String[] getHooks();

    public PluginStatus getStatus() {
            return status;
    }

    /**
     * Re-enabling always resets to PENDING, which discards an earlier LOADED or FAILED result.
     */
    public void setEnabled(boolean enabled) {
        if (enabled) {
            status = PluginStatus.PENDING;
        } else {
            status = PluginStatus.DISABLED;
        }
    }

    /**
     * LOADED and FAILED both count as enabled; only DISABLED turns the transformer off.
     */
    public boolean isEnabled() {
        return status != PluginStatus.DISABLED;
    }

    public String getTransformedVersion() {
        return transformedVersion;
    }

    @Override
    public byte[] transform(ClassLoader loader,
                            String className,
                            Class<?> classBeingRedefined,  // NOTE: can be null
                            ProtectionDomain protectionDomain,
                            byte[] bytecode)
            throws IllegalClassFormatException {
        if (!isEnabled()) {
            throw new IllegalStateException("Transformer is disabled");
        }

        try {
            // A class without a name cannot be matched by shouldTransform, so its bytes are left
            // untouched.
            if (className == null) {
                return null;
            }
            return doTransformClass(loader, className, bytecode);

        } catch (Error e) {
            // Errors and runtime exceptions are logged with the class name and then rethrown; only
            // checked failures inside doTransformClass become a FAILED status.
            logger.log(Level.WARNING, "Fatal error transforming " + className, e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "Fatal runtime exception transforming " + className, e);
            throw e;
        }
    }

    protected abstract boolean shouldTransform(String className);

    protected abstract boolean shouldTransform(CtClass clazz);

    protected abstract void transformClass(
            CtClass instrumentedClass)
            throws CannotCompileException, NotFoundException;

    private byte[] doTransformClass(ClassLoader loader,
                                    String className,
                                    byte[] bytecode) {
        // The cheap name check comes first, so classes that are not targets are never parsed.
        if (!shouldTransform(className)) {
            return null;
        }

        // The loader must be on the pool's classpath before parsing, so that types the class
        // refers to, such as return types in getMethodOrNull, can be resolved.
        addClassLoaderClassPath(loader);

        CtClass instrumentedClass = null;
        try {
            // From here on the finally block detaches the parsed class from the pool, so the pool
            // does not keep every instrumented class and a later load of the same name is parsed
            // afresh.
            instrumentedClass = classPool.makeClass(new ByteArrayInputStream(bytecode));

            if (instrumentedClass.isInterface()) {
                return null;
            }

            if (!shouldTransform(instrumentedClass)) {
                return null;
            }

            logger.log(Level.FINE, "Instrumenting {0}", className);
            transformClass(instrumentedClass);

            // A transformClass that made no change leaves the status as it was and returns null,
            // so the JVM keeps the original bytes.
            if (!instrumentedClass.isModified()) {
                return null;
            }

            // Overwritten by each class that gets modified, so it reflects the package of the most
            // recent one.
            transformedVersion = getVersion(loader, className);

            status = PluginStatus.LOADED;

            return instrumentedClass.toBytecode();

        } catch (NotFoundException e) {
            // On any checked failure the status becomes FAILED and null is returned below, so the
            // class loads unmodified. A later successful class sets LOADED again.
            status = PluginStatus.FAILED;
            logger.log(Level.WARNING, "Missing method for hook in " + className, e);
        } catch (IOException e) {
            status = PluginStatus.FAILED;
            logger.log(Level.WARNING, "Error reading bytecode of " + className, e);
        } catch (CannotCompileException e) {
            status = PluginStatus.FAILED;
            logger.log(Level.WARNING, "Error compiling " + className, e);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Error compiling " + className + ": " + e.getMessage() + ", " + getCompileErrorInfo(e));
            }
        } finally {
            if (instrumentedClass != null) {
                instrumentedClass.detach();
            }
        }

        return null;
    }

    private String getVersion(ClassLoader loader, String className) {
        // Turns the internal name into a package name, e.g. "com/foo/Bar" becomes "com.foo.Bar"
        // and then "com.foo". A name with no dot is left whole.
        String packageName = className.replaceAll("/", "\\.").replaceFirst("\\.[^\\.]+$", "");

        // a null loader means the bootstrap loader; fall back to the system loader
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }

        Package pkg = null;
        try {
            // ClassLoader.getPackage(String) is protected, so it has to be called reflectively
            // with accessibility forced.
            Method getPackageMethod = ClassLoader.class.getDeclaredMethod("getPackage", String.class);
            getPackageMethod.setAccessible(true);
            pkg = (Package) getPackageMethod.invoke(loader, packageName);
        } catch (ReflectiveOperationException e) {
            logger.log(Level.WARNING, "Can't get version of " + packageName, e);
        }

        if (pkg == null) {
            return null;
        }

        // Comes from the package's manifest and is null when no implementation version is
        // declared.
        return pkg.getImplementationVersion();
    }

    /**
     * Synchronized because classes can load on several threads at once, and both the set and the
     * shared pool are mutated here.
     */
    private static synchronized void addClassLoaderClassPath(ClassLoader loader) {
        if (loader == null) {
            // classes of the bootstrap classloader are already in the classPool
            return;
        }

        if (classPoolClassLoaders.contains(loader)) {
            return;
        }

        classPool.appendClassPath(new LoaderClassPath(loader));
        classPoolClassLoaders.add(loader);
    }

    // Describes where compilation failed, using the text around the lexer position
    private String getCompileErrorInfo(CannotCompileException exception) {
        // Only a CompileError cause carries the lexer position. Any other cause, or a missing
        // lexer, yields an empty string.
        if (exception.getCause() instanceof CompileError) {
            CompileError ce = (CompileError) exception.getCause();
            Lex lex = ce.getLex();
            if (lex != null) {
                return "around '" + lex.getTextAround() + "'";
            }
        }
        return "";
    }

    protected CtMethod getMethod(CtClass instrumentedClass, String methodName)
            throws NotFoundException {
        return getMethod(instrumentedClass, methodName, null);
    }

    /**
     * returnType must be a fully qualified name such as "java.lang.String"; null accepts any
     * return type.
     */
    protected CtMethod getMethod(CtClass instrumentedClass, String methodName, String returnType)
            throws NotFoundException {
        CtMethod method = getMethodOrNull(instrumentedClass, methodName, returnType);
        if (method == null) {
            throw new NotFoundException("Method not found: " + methodName + " in class " + instrumentedClass.getName());
        }
        return method;
    }

    protected CtMethod getMethodOrNull(CtClass instrumentedClass,
                                       String methodName) {
        return getMethodOrNull(instrumentedClass, methodName, null);
    }

    protected CtMethod getMethodOrNull(CtClass instrumentedClass,
                                       String methodName,
                                       String returnType) {
        // A long name is the class name plus the method name plus its parameter types. For
        // example, "generateFinalTemplate(...)" must carry the exact parameter list, as the
        // subclasses pass it. Only methods declared in this class are searched, and the first
        // match wins.
        String longMethodName = instrumentedClass.getName() + "." + methodName;
        for (CtMethod method : instrumentedClass.getDeclaredMethods()) {
            if (method.getLongName().equals(longMethodName)) {
                if (returnType != null) {
                    try {
                        // Resolving the return type goes through the class pool. A type it cannot
                        // find makes that candidate be skipped rather than fail the lookup.
                        if (!method.getReturnType().getName().equals(returnType)) {
                            continue;
                        }
                    } catch (NotFoundException e) {
                        // skip methods whose return type can't be resolved
                        continue;
                    }
                }
                return method;
            }
        }

        return null;
    }

    protected void insertHookBefore(CtBehavior method, String hook,
                                    Map<String, String> vars)
            throws CannotCompileException {
        logger.log(Level.FINE, "Inserting hook {0} before {1}", new Object[]{hook, method.getLongName()});
        method.insertBefore(
                getHookTemplateForMethod(hook, method)
                        .render(vars));
    }

    protected void insertHookBefore(CtBehavior method, String hook)
            throws CannotCompileException {
        insertHookBefore(method, hook, null);
    }

    protected void insertHookAfter(CtBehavior method, String hook,
                                   Map<String, String> vars)
            throws CannotCompileException {
        logger.log(Level.FINE, "Inserting hook {0} after {1}", new Object[]{hook, method.getLongName()});
        // With false the hook runs only on a normal return. insertHookAsFinally passes true so
        // that it also runs when the method throws.
        method.insertAfter(
                getHookTemplateForMethod(hook, method)
                        .render(vars),
                false);
    }

    protected void insertHookAfter(CtBehavior method, String hook)
            throws CannotCompileException {
        insertHookAfter(method, hook, null);
    }

    protected void insertHookAsFinally(CtBehavior method, String hook,
                                       Map<String, String> vars)
            throws CannotCompileException {
        logger.log(Level.FINE, "Inserting hook {0} as finally in {1}", new Object[]{hook, method.getLongName()});
        method.insertAfter(
                getHookTemplateForMethod(hook, method)
                        .render(vars),
                true);
    }

    protected void insertHookAsFinally(CtBehavior method, String hook)
            throws CannotCompileException {
        insertHookAsFinally(method, hook, null);
    }

    protected void addHookInCatch(CtBehavior method, String throwable, String hook,
                                  Map<String, String> vars)
            throws CannotCompileException, NotFoundException {
        logger.log(Level.FINE, "Inserting hook {0} as catch({1}) in {2}", new Object[]{hook, throwable, method.getLongName()});
        // The hook becomes a catch handler for the named throwable, with the caught exception
        // available as $e. Javassist requires such a handler to end in a throw or return.
        // classPool.get throws NotFoundException if the throwable class cannot be resolved.
        method.addCatch(
                getHookTemplateForMethod(hook, method)
                        .render(vars),
                classPool.get(throwable),
                "$e");
    }

    protected void addHookInCatch(CtBehavior method, String throwable, String hook)
            throws CannotCompileException, NotFoundException {
        addHookInCatch(method, throwable, hook, null);
    }

    /**
     * Every template receives "transformer" (the concrete subclass's simple name) and "location"
     * (the long method name) before the caller's vars are rendered.
     */
    protected HookTemplate getHookTemplateForMethod(String hook, String methodName)
            throws CannotCompileException {
        try {
            HookTemplate template = new HookTemplate(hook);
            template.addVar("transformer", getClass().getSimpleName());
            template.addVar("location", methodName);
            return template;
        } catch (IOException e) {
            // A missing template becomes a CannotCompileException, so doTransformClass records
            // FAILED and loads the class unmodified.
            throw new CannotCompileException("Can't find hook template file for " + hook, e);
        }
    }

    protected HookTemplate getHookTemplateForMethod(String hook, CtBehavior method)
            throws CannotCompileException {
        return getHookTemplateForMethod(hook, method.getLongName());
    }
}
