/*
 * Builds, through Wrapper.wrap, an object of the given class whose apply methods return one fixed
 * value, while every other call is passed on to the class's own implementation.
 */
package io.selnolor;

import io.selnolor.deps.javassist.util.proxy.MethodHandler;

import java.lang.reflect.Method;

public class ScalaHelpers
{

	public static Object constFunction(Class klass, Object value)
	{
		return Wrapper.wrap(klass, new ConstFunctionHandler(value));
	}

	private static class ConstFunctionHandler implements MethodHandler
	{
		private Object value;

		public ConstFunctionHandler(Object value)
		{
			this.value = value;
		}

		@Override
		public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable
		{
			// Matched by name only, so every apply overload returns the value and ignores its
			// arguments.
			if (method.getName().equals("apply"))
				return value;
			else
				return proceed.invoke(self, args);
		}
	}

}
