/*
 * Finds the current request through an ordered list of contexts. By default a map keyed by an
 * object is checked first, then a per-thread slot, and any prepended context is checked before
 * both. set and remove apply to every context, while get returns the first hit and copies it into
 * each context ahead of the one that held it, so later lookups succeed earlier in the list.
 * TwitterLocalContext adapts a reflected local-value object with apply, update and clear methods
 * to the same interface.
 */
package io.selnolor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestRegistry
{
	private static final Logger logger = Logger.getLogger(RequestRegistry.class.getName());

	/**
	 * List order is the lookup priority; index 0 is tried first.
	 */
	private List<Context> contexts = new ArrayList<Context>();

	public RequestRegistry()
	{
		contexts.add(new KeyedContext());
		contexts.add(new ThreadContext());
	}

	public void prependContext(Context context)
	{
		// Places the context ahead of the defaults, so get consults it first and propagation fills
		// it from any later hit.
		contexts.add(0, context);
	}

	public Request get()
	{
		return get(null);
	}

	public Request get(Object key)
	{
		for (Context context : contexts)
		{
			Request request = context.get(key);
			if (request != null)
			{
				logger.log(Level.FINEST, "Got request {0} from {1}", new Object[] { request.getId(), context.display(key) });
				// For example, with contexts [keyed, thread], a request found in the thread
				// context is written into the keyed context under the same key, while a hit in the
				// keyed context copies nothing.
				propagateUpstream(key, request, context);
				return request;
			}
		}
		return null;
	}

	public void set(Request request)
	{
		set(null, request);
	}

	public void set(Object key, Request request)
	{
		if (request == null)
			throw new IllegalArgumentException("request is null");

		for (Context context : contexts)
		{
			logger.log(Level.FINEST, "Setting current request {0} in {1}", new Object[] { request.getId(), context.display(key) });
			context.set(key, request);
		}
	}

	public void remove()
	{
		remove(null);
	}

	public void remove(Object key)
	{
		for (Context context : contexts)
		{
			logger.log(Level.FINEST, "Removing current request from {0}", new Object[] { context.display(key) });
			context.remove(key);
		}
	}

	private void propagateUpstream(Object key, Request request, Context fromContext)
	{
		for (Context context : contexts)
		{
			// Stops at the context where the request was found, so only contexts earlier in the
			// list are updated.
			if (context == fromContext)
				return;
			else

			{
				logger.log(Level.FINEST, "Propagating current request to {0}", new Object[] { context.display(key) });
				context.set(key, request);
			}
		}
	}

	public static interface Context
	{
		public Request get(Object key);
		public void set(Object key, Request request);
		public void remove(Object key);
		public String display(Object key);
	}

	public static class KeyedContext implements Context
	{
		private ConcurrentMap<Object, Request> map = new ConcurrentWeakIdentityHashMap<Object, Request>();

		@Override
		public Request get(Object key)
		{
			// A null key never matches, so lookups without a key fall through to later contexts.
			if (key == null)
				return null;
			return map.get(key);
		}

		@Override
		public void set(Object key, Request request)
		{
			if (key == null)
				return;
			map.put(key, request);
		}

		@Override
		public void remove(Object key)
		{
			if (key == null)
				return;
			map.remove(key);
		}

		@Override
		public String display(Object key)
		{
			return "key "+key;
		}
	}

	public static class ThreadContext implements Context
	{
		/**
		 * Ignores the key: each thread sees only the last request set or propagated on that
		 * thread.
		 */
		private ThreadLocal<Request> local = new ThreadLocal<Request>();

		@Override
		public Request get(Object key)
		{
			return local.get();
		}

		@Override
		public void set(Object key, Request request)
		{
			local.set(request);
		}

		@Override
		public void remove(Object key)
		{
			local.remove();
		}

		@Override
		public String display(Object key)
		{
			return "thread "+Thread.currentThread().getId();
		}

	}

	public static class TwitterLocalContext implements Context
	{
		private static final Logger logger = Logger.getLogger(TwitterLocalContext.class.getName());

		private Object local;

		private Method applyMethod;
		private Method getMethod;
		private Method isEmptyMethod;
		private Method updateMethod;
		private Method clearMethod;

		public TwitterLocalContext(Object local)
		{
			this.local = local;

			try
			{
				// Each method is looked up once here so that later calls only invoke it. apply
				// returns an option object whose class supplies get and isEmpty.
				applyMethod = local.getClass().getDeclaredMethod("apply");
				getMethod = applyMethod.getReturnType().getDeclaredMethod("get");
				isEmptyMethod = applyMethod.getReturnType().getDeclaredMethod("isEmpty");
				updateMethod = local.getClass().getDeclaredMethod("update", Object.class);
				clearMethod = local.getClass().getDeclaredMethod("clear");
			}
			catch (ReflectiveOperationException e)
			{
				logger.log(Level.WARNING, "Error reflecting on com.twitter.util.Local", e);
				throw new RuntimeException("Failed to use Twitter Local instance", e);
			}
		}

		@Override
		public Request get(Object key)
		{
			try
			{
				Object option = applyMethod.invoke(local); // Local.apply() returns Option
				// Any result from isEmpty other than Boolean.FALSE counts as empty and yields
				// null.
				if (!isEmptyMethod.invoke(option).equals(Boolean.FALSE)) // check if Option is empty
					return null;
				else
				{
					return (Request) getMethod.invoke(option); // get value from Option
				}
			}
			catch (ReflectiveOperationException e)
			{
				logger.log(Level.WARNING, "Error calling com.twitter.util.Local.apply", e);
				// Reflection failures are logged and treated as no current request, so the
				// registry goes on to later contexts.
				return null;
			}
		}

		@Override
		public void set(Object key, Request value)
		{
			try
			{
				updateMethod.invoke(local, value);
			}
			catch (ReflectiveOperationException e)
			{
				// Failures are logged and not rethrown, so set and remove on the registry continue
				// with the remaining contexts.
				logger.log(Level.WARNING, "Error calling com.twitter.util.Local.update", e);
			}
		}

		@Override
		public void remove(Object key)
		{
			try
			{
				clearMethod.invoke(local);
			}
			catch (ReflectiveOperationException e)
			{
				logger.log(Level.WARNING, "Error calling com.twitter.util.Local.clear", e);
			}
		}

		@Override
		public String display(Object key)
		{
			return local.toString();
		}

	}

}
