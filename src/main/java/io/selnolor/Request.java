/*
 * Holds the state of one HTTP request: an id (a random UUID when none is given), an initial data
 * map describing it, a lock, an optional executor, a hook-suppression flag and a timing manager.
 * The manager's total timing runs from construction until finish. Static methods keep the current
 * request in one shared RequestRegistry, by key or per thread, and getCurrent drops a request from
 * the registry once it has finished. getData needs setExecutor first, because the executor
 * converts initialData into its own object on first use.
 */
package io.selnolor;

import io.selnolor.executors.Executor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Request
{
	private static final Logger logger = Logger.getLogger(Request.class.getName());
	private static final RequestRegistry registry = new RequestRegistry();

	private String id;
	private Object data;
	private Map<String, Object> initialData;
	private boolean finished = false;
	private TimingManager timingManager;
	private Timing timing;
	private boolean logTimings;
	private ReentrantLock lock = new ReentrantLock();
	private Executor executor;
	private boolean ignoreHooks = false;

	public Request()
	{
		this(null);
	}

	public Request(String id)
	{
		if (id == null)
			this.id = UUID.randomUUID().toString();
		else
			this.id = id;
		// Seeds the request data; the type, id and start time are fixed at construction.
		initialData = new HashMap<String, Object>();
		initialData.put("type", "engine.http_request");
		initialData.put("request_id", this.id);
		initialData.put("start_time", Util.getTimeStamp());
		timingManager = new TimingManager();
		timing = timingManager.start("request", "total");
	}

	public String getId()
	{
		return id;
	}

	public ReentrantLock getLock()
	{
		return lock;
	}

	@Override
	public String toString()
	{
		return "Request "+id;
	}

	public boolean getLogTimings()
	{
		return logTimings;
	}

	public void setLogTimings(boolean logTimings)
	{
		this.logTimings = logTimings;
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public Executor getExecutor()
	{
		return executor;
	}

	public boolean shouldIgnoreHooks()
	{
		return ignoreHooks;
	}

	public void setIgnoreHooks(boolean ignoreHooks)
	{
		this.ignoreHooks = ignoreHooks;
	}

	/**
	 * Turns hook suppression on and returns the previous value, so the caller can restore it
	 * afterward with setIgnoreHooks.
	 */
	public boolean ignoreHooks()
	{
		boolean was = ignoreHooks;
		ignoreHooks = true;
		return was;
	}

	public Object getData() throws ExecutionException
	{
		if (executor == null)
			throw new ExecutionException("Initializing request data without any executor");

		// Converted once and cached, so changes to initialData after the first call are not seen.
		if (data == null)
			data = executor.convertObject(initialData);

		return data;
	}

	public byte[] encodeData() throws IOException, ExecutionException
	{
		// Until getData has run there is no executor-side object, so the plain initial map is
		// packed instead.
		if (executor == null || data == null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Util.pack(initialData, out);
			return out.toByteArray();
		}
		return executor.unsafeCall("encode", new Object[] { data }, byte[].class);
	}

	@SuppressWarnings("rawtypes")
	public Map decodeData() throws IOException, ExecutionException
	{
		// Round-trips through encodeData, so the map reflects whichever form the data currently
		// has.
		ByteArrayInputStream in = new ByteArrayInputStream(encodeData());
		return Util.unpack(in, Map.class);
	}

	public void finish()
	{
		finished = true;
		timing.stop();
		// Aggregation runs on every finish; logTimings only decides whether the result is logged
		// at INFO.
		TimingManager.TimingAggregates aggregates = timingManager.aggregate();
		if (logTimings)
			logger.log(Level.INFO, aggregates.toString());
	}

	public static Timing startTiming(String type, String name)
	{
		Request request = getCurrent();
		TimingManager timingManager;
		// Timings started while there is no current request go to the shared default manager.
		if (request != null)
			timingManager = request.timingManager;
		else
			timingManager = TimingManager.getDefault();
		return timingManager.start(type, name);
	}

	public static RequestRegistry getRegistry()
	{
		return registry;
	}

	public static Request getCurrent()
	{
		return getCurrent(null);
	}

	public static Request getCurrent(Object key)
	{
		Request request = registry.get(key);
		// A finished request is removed here, so callers never get it back as the current request.
		if (request != null && request.finished)
		{
			registry.remove(key);
			return null;
		}
		return request;
	}

	public static Request start(String id)
	{
		return start(id, null);
	}

	public static Request start(String id, Object key)
	{
		Request request = new Request(id);
		// With a null key the keyed context skips the request, and only the thread context and any
		// prepended contexts record it.
		registry.set(key, request);
		return request;
	}

	public static void setCurrent(Request request)
	{
		setCurrent(request, null);
	}

	public static void setCurrent(Request request, Object key)
	{
		// Passing null clears the current request for this key and this thread instead of storing
		// it.
		if (request == null)
			registry.remove(key);
		else
			registry.set(key, request);
	}

}
