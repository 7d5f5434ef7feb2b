/*
 * Runs hook code through an Executor, acts on what it returns, and swaps in new executors when
 * code or data updates arrive over the channel. runHook builds an argument map and calls the hook
 * function, reports exceptions and diagnostics back on the channel, and logs any defence message.
 * It turns block or override results into exceptions thrown to the caller. Each update replaces
 * the executor with a new object, so a request that already holds one keeps using it. Readiness
 * turns true once both a code and a data update have been handled, and waitUntilReady lets a
 * caller block for that.
 */
package io.selnolor;

import io.selnolor.channel.Channel;
import io.selnolor.channel.ChannelListener;
import io.selnolor.channel.CodeUpdateMessage;
import io.selnolor.channel.DataUpdateMessage;
import io.selnolor.channel.Message;
import io.selnolor.executors.Executor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The processor handles all the work updating and running against our ruleset
 */
public class Processor implements ChannelListener {
	private Map<Object, Object> EMPTY_RETURN = Util.EMPTY_MAP;
	private static final Logger logger =
		Logger.getLogger(Processor.class.getName());

	/**
	 * Volatile because request threads read it without a lock while the synchronized update
	 * methods replace it.
	 */
	private volatile Executor executor;
	private Channel channel;
	private Logger defenceLogger;

	/**
	 * Guards ready; hasCode and hasData are touched only inside the synchronized update methods.
	 */
	private final Object readyCondition = new Object();
	private boolean ready = false;
	private boolean hasCode = false;
	private boolean hasData = false;

	public Processor(Executor executor, Channel channel, Logger defenceLogger) {
		this.executor = executor;
		this.channel = channel;
		this.defenceLogger = defenceLogger;
		channel.addListener(this);
	}

	public Executor getExecutor() {
		return executor;
	}

	/**
	 * This is the critical function that actually runs rules against hooks
	 *
	 * The meta parameter is completely opaque and specific to the plugin in
	 * which the hook originates (and potentially specific to the hook itself).
	 *
	 * If any error occurs running the hook, it is logged and sent over
	 * the channel.
	 *
	 * When a result blocks the request or overrides the response, an
	 * exception is thrown so it can be handled further up the stack.
	 */
	public Map runHook(Request request, String plugin, String hook, Map meta) {
		// Fall back to the processor's executor when the request has none
		Executor exec = request.getExecutor();
		// The request keeps the executor from its first hook, so all hooks of one request see the
		// same code and data versions even if an update lands in between.
		if (exec == null) {
			exec = executor;
			request.setExecutor(exec);
		}

		// A missing hook function returns the shared empty map before any arguments are built or
		// timing starts.
		if (!exec.hasFunction(hook)) {
			logger.fine("No hook code for '" + hook + "' to run for request "
						+ request.getId());
			return EMPTY_RETURN;
		}

		String timestamp = Util.getTimeStamp();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("agent_type", Agent.getAgentType());
		args.put("agent_version", Agent.getVersion());
		args.put("timestamp", timestamp);
		args.put("plugin", plugin);
		args.put("hook", hook);
		args.put("meta", meta);

		Map result = null;
		Timing timing = null;
		// The request data is read inside the try, so a failure there is reported like a hook
		// error.
		try {
			args.put("request", request.getData());
			if (logger.isLoggable(Level.FINE)) {
				logger.log(
					Level.FINE, "Running hook {0} from plugin {1} for request {2}\nmeta: {3}",
					new Object[] {hook, plugin, request.getId(), meta});
			}
			timing = Request.startTiming("hook", hook);
			result = exec.call(hook, args, Map.class);
		} catch (Throwable e) {
			logAndSendError(
				e, "Error running handler for hook " + hook,
				buildDebugMessage(request, plugin, hook, meta, timestamp, exec));
		} finally {
			// Timing is still null when the failure happened before startTiming.
			if (timing != null) {
				timing.stop();
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "{0} result => {1}", new Object[] {hook, result});
		}

		// If there isn't a result, there's no more work to do
		if (result == null) {
			return EMPTY_RETURN;
		}

		Object diagnostics = result.get("diagnostics");
		if (diagnostics != null) {
			sendDiagnostics(
				diagnostics,
				buildDebugMessage(request, plugin, hook, meta, timestamp, exec));
		}

		// May throw, in which case the result is not returned; any diagnostics have already been
		// sent by then.
		handleResult(result);

		return result;
	}

	private Map<String, Object> buildDebugMessage(Request request, String plugin, String hook, Map meta, String timestamp, Executor exec) {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("request_id", request.getId());
		message.put("timestamp", timestamp);
		message.put("plugin", plugin);
		message.put("hook", hook);
		message.put("meta", meta);
		message.put("vmcode_version", exec.getCodeVersion());
		message.put("vmdata_version", exec.getDataVersion());

		return message;
	}

	/**
	 * Handled in order: log message, then block, then override, so a result with allow false and
	 * an override_status only blocks.
	 */
	private void handleResult(Map result) {
		if (result.get("log") instanceof Map) {
			Map log = (Map) result.get("log");
			if (log.get("msg") instanceof String && log.get("level") != null) {
				String msg = (String) log.get("msg");
				Level level = Level.FINE;
				try {
					// An unparseable level falls back to FINE.
					level = Util.parseLogLevel(String.valueOf(log.get("level")));
				} catch (IllegalArgumentException e) { }
				defenceLogger.log(level, msg);
			}
		}

		// Only an explicit Boolean false blocks; a missing or non-boolean "allow" lets the request
		// through.
		if (Boolean.FALSE.equals(result.get("allow"))) {
			throw new RequestBlockedException("Request blocked");
		}

		// Any other type, including an Integer, is ignored and no override happens; e.g. 403.0
		// becomes status 403.
		Object overrideStatus = result.get("override_status");
		if (overrideStatus instanceof Double) {
			// Status codes arrive as doubles and are converted to ints
			throw new OverrideResponseException(
				((Double) overrideStatus).intValue(),
				convertHeaders(result.get("override_headers")),
				(String) result.get("override_body"));
		}
	}

	private List<List<String>> convertHeaders(Object object) {
		List<List<String>> headers = new ArrayList<List<String>>();
		for (Object item : Util.toList(object)) {
			if (item instanceof Map) {
				Map<?, ?> map = (Map<?, ?>)item;
				List<String> header = new ArrayList<String>();
				// Header name and value are keyed by numeric indices 1 and 2
				header.add(String.valueOf(map.get(1D)));
				header.add(String.valueOf(map.get(2D)));
				headers.add(header);
			} else {
				logger.log(Level.WARNING, "Invalid header type: {0}", item.getClass());
			}
		}
		return headers;
	}

	/**
	 * The same message map is reused for every diagnostic, so each one's fields overwrite the
	 * previous one's after it was sent.
	 */
	private void sendDiagnostics(Object diagnostics, Map<String, Object> message) {
		for (Object item : Util.toList(diagnostics)) {
			if (item instanceof Map) {
				Map<?, ?> diag = (Map<?, ?>) item;
				logger.log(Level.FINE, "Sending Diagnostic Report", diag);
				message.put("type", "engine.diagnostic");
				message.put("agent_version", Agent.getVersion());
				message.put("diagnostic_type", diag.get("report_type"));
				message.put("diagnostic_message", diag.get("message"));
				message.put("diagnostic_meta", diag.get("meta"));
				message.put("diagnostic_version", "0.0.2");
				try {
					channel.sendMessage(message);
				} catch (IOException ie) {
					logger.log(Level.WARNING, "Error sending diagnostic to channel", ie);
				}
			} else {
				logger.log(Level.WARNING, "Invalid diagnostic type: {0}", item.getClass());
			}
		}
	}

	/**
	 * Log an error and send an error report to the channel
	 *
	 * Used for exceptions fired while running hooks.
	 */
	private void logAndSendError(Throwable e, String log, Map<String, Object> message) {
		// Adds the exception fields to the map from buildDebugMessage; traceback is the raw
		// StackTraceElement array.
		logger.log(Level.WARNING, log, e);
		message.put("type", "engine.exception");
		message.put("exception", e.getMessage());
		message.put("traceback", e.getStackTrace());
		message.put("agent_version", Agent.getVersion());
		try {
			channel.sendMessage(message);
		} catch (IOException ie) {
			logger.log(Level.WARNING, "Error sending error to channel", ie);
		}
	}

	/**
	 * An ExecutionException from an update is only logged, so the executor stays unchanged and
	 * readiness is not marked for that kind of update.
	 */
	public void messageReceived(Message message) {
		try {
			if (message instanceof CodeUpdateMessage) {
				CodeUpdateMessage codeMessage = (CodeUpdateMessage) message;
				updateCode(codeMessage.getVersion(), codeMessage.getCode());
			} else if (message instanceof DataUpdateMessage) {
				DataUpdateMessage dataMessage = (DataUpdateMessage) message;
				updateData(dataMessage.getVersion(), dataMessage.getData());
			} else {
				logger.log(
					Level.FINE, "Ignoring unsupported message type: " +
					message.getType());
			}
		} catch (ExecutionException e) {
			String msg = String.format(
				"Failed to update processor with %s from server (version %s).",
				message.getType(), message.getVersion());
			logger.log(Level.WARNING, msg, e);
		}
	}

	public void sendingReport(Map<String, Object> reportData) {
		// Reports the current executor, which may be newer than one a request still holds.
		reportData.put("vmcode_version", executor.getCodeVersion());
		reportData.put("vmdata_version", executor.getDataVersion());
	}

	/**
	 * Synchronized so that concurrent code and data updates each build on the latest executor and
	 * neither replacement is lost. An update for the current version is skipped but still counts
	 * as received code.
	 */
	public synchronized void updateCode(String version, Map<String, String> code) throws ExecutionException {
		if (executor.getCodeVersion().equals(version)) {
			logger.log(Level.FINE, "Ignoring code update for current version {0}.", version);
		} else {
			logger.log(Level.INFO, "Updating code to {0}.", version);
			executor = executor.newWithCode(version, code);
		}
		hasCode = true;
		checkReady();
	}

	public synchronized void updateData(String version, Map<String, Object> data) throws ExecutionException {
		if (executor.getDataVersion().equals(version)) {
			logger.log(Level.FINE, "Ignoring data update for current version {0}.", version);
		} else {
			logger.log(Level.FINE, "Updating data to {0}.", version);
			executor = executor.newWithData(version, data);
		}
		hasData = true;
		checkReady();
	}

	/**
	 * Returns at once if already ready; otherwise waits once for up to timeout milliseconds (0
	 * waits without limit, as in Object.wait) and returns ready as it then stands, which may still
	 * be false.
	 */
	public boolean waitUntilReady(long timeout) throws InterruptedException {
		synchronized (readyCondition) {
			if (ready) {
				return true;
			}
			readyCondition.wait(timeout);
		}

		return ready;
	}

	/** Check if we are done and if so, notify readyCondition */
	private void checkReady() {
		// Both kinds must have arrived, so whichever update method runs second is the one that
		// sets readiness.
		if (hasCode && hasData) {
			synchronized (readyCondition) {
				ready = true;
				readyCondition.notify();
			}
		}
	}
}
