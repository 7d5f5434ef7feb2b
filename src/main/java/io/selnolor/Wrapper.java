package io.selnolor;

import io.selnolor.deps.javassist.util.proxy.MethodHandler;
import io.selnolor.deps.javassist.util.proxy.Proxy;
import io.selnolor.deps.javassist.util.proxy.ProxyFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapping mechanism for proxying constructor and methods
 *
 */
public class Wrapper {

	private static final Logger logger = Logger.getLogger(Wrapper.class.getName());

	// Store prepared constructors for wrapped classes, keyed by class and interface, for performance.
	private static Map<List<Class>, Constructor<?>> constructorCache = Collections.synchronizedMap(new LRUCache<List<Class>, Constructor<?>>(1000));

	/**
	 * Create wrapper for a foreign class. The resulting object will be a proxy
	 * implementing our interface, allowing to override certain methods while
	 * passing most method invocations to the original class.
	 *
	 * @param foreignClass         class to wrap
	 * @param ourInterface         our interface to implement
	 * @param handler              the javassist MethodHandler implementing some of the original methods from foreignClass
	 * @return                     the wrapper
	 */
	public static Object wrap(Class foreignClass, Class ourInterface, MethodHandler handler) {
		List<Class> key = Arrays.asList(foreignClass, ourInterface);
		Constructor<?> constructor = constructorCache.get(key);
		try {
			if (constructor == null) {
				ProxyFactory factory = new ProxyFactory();
				List<Class> interfaces = new ArrayList<Class>();
				// An interface can't be a superclass, so it becomes one of the proxy's interfaces.
				if (foreignClass.isInterface()) {
					interfaces.add(foreignClass);
				} else {
					factory.setSuperclass(foreignClass);
				}
				if (ourInterface != null) {
					interfaces.add(ourInterface);
				}

				factory.setInterfaces(interfaces.toArray(new Class[0]));

				Class<?> proxyClass = factory.createClass();
				// A no-argument constructor is preferred; otherwise the first public one is used.
				for (Constructor<?> c: proxyClass.getConstructors()) {
					if (c.getParameterTypes().length == 0) {
						constructor = c;
						break;
					}
				}

				if (constructor == null) {
					// With no public constructors this index fails and ends in the
					// RuntimeException below.
					constructor = proxyClass.getConstructors()[0];
					logger.warning("Couldn't find parameterless constructor when wrapping " + foreignClass.getName() + ". Defaulting to constructor with parameters: " + Arrays.asList(constructor.getParameterTypes()));
				}
				constructorCache.put(key, constructor);
			}

			// Every argument is null, so a parameter of primitive type makes newInstance throw;
			// (String, int) gets {null, null}.
			Object[] args = new Object[constructor.getParameterTypes().length];
			Proxy proxy = (Proxy)constructor.newInstance(args);
			// Installed after construction, so calls made inside the superclass constructor happen
			// before the handler is installed.
			proxy.setHandler(handler);
			return proxy;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to wrap " + foreignClass.getName(), e);
			throw new RuntimeException("Failed to wrap " + foreignClass.getName(), e);
		}
	}

	/**
	 * Create wrapper for a foreign class. The resulting object will be a proxy
	 * implementing our interface, allowing to override certain methods while
	 * passing most method invocations to the original class.
	 *
	 * @param foreignClass         class to wrap
	 * @param handler              the javassist MethodHandler implementing some of the original methods from foreignClass
	 * @return                     the wrapper
	 */
	public static Object wrap(Class foreignClass, MethodHandler handler) {
		return wrap(foreignClass, null, handler);
	}

	/**
	 * Create wrapper around an existing object. The resulting object will be a
	 * proxy implementing our interface, allowing to override certain methods
	 * while passing most method invocations to the original object.
	 *
	 * @param object               instance of the class to wrap
	 * @param ourInterface         our interface to implement
	 * @param handler              the javassist MethodHandler implementing some of the original methods on object
	 * @return                     the wrapper
	 */
	public static Object wrap(Object object, Class ourInterface, MethodHandler handler) {
		// Only the object's runtime class is used; the result is a new instance that holds no
		// reference to object.
		return wrap(object.getClass(), ourInterface, handler);
	}

	/**
	 * Create wrapper around an existing object. The resulting object will be a
	 * proxy implementing our interface, allowing to override certain methods
	 * while passing most method invocations to the original object.
	 *
	 * @param object               instance of the class to wrap
	 * @param handler              the javassist MethodHandler implementing some of the original methods on object
	 * @return                     the wrapper
	 */
	public static Object wrap(Object object, MethodHandler handler) {
		return wrap(object, null, handler);
	}
}
