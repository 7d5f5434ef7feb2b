package io.selnolor;

import com.naef.jnlua.LuaException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;
import com.naef.jnlua.util.AbstractTableMap;

import java.util.Map;

/**
 * Very thin wrapper around Lua state that provides the Lua VM.
 *
 * As with other thin wrappers, this class is intentionally designed to be
 * as bare bone as possible and deal with certain behaviors at a higher level.
 *
 */
public class VM {

	/**
	 * The wrapped Lua VM
	 */
	private LuaState luaState;

	/**
	 * Sandboxed function call to safely execute patches
	 */
	private LuaValueProxy sandboxedCallFunction;

	/**
	 * Function that loads and returns a compiled function
	 */
	private LuaValueProxy loadFunction;

	/**
	 * The sandboxed globals table
	 */
	private AbstractTableMap sandboxEnv;

	/**
	 * True if the VM is booted
	 */
	private boolean booted;

	/**
	 * Construct a new VM wrapper
	 *
	 * @throws VMException if initialization fails somewhere
	 */
	public VM() throws VMException{
		booted = false;
		luaState = new LuaState();
		luaState.openLibs();
		// Set before any Lua code runs, so it is present for the path setup and for boot.
		setGlobal("LUA_PLATFORM", getPlatform());

		// Set path, so lexers and stdlibs can be loaded
		String packagePath = null;
		if ("windows".equals(getPlatform())) {
			// Backslashes are doubled after formatting so the single-quoted Lua literal keeps
			// them: a path C:\lib appears as C:\\lib in the source and Lua reads it back as
			// C:\lib.
			packagePath = String.format("package.path = '%1$s\\?.lua;%1$s\\lexers\\?.lua'", getLuaLibPath()).replace("\\", "\\\\");
		} else {
			packagePath = String.format("package.path = '%1$s/?.lua;%1$s/lexers/?.lua'", getLuaLibPath());
		}
		// Runs before boot; unsafeEval does not check the boot state.
		unsafeEval(packagePath, getClass().getName());
	}

	/**
	 * Boot the wrapper
	 *
	 * This will create sandbox environment and set up the hooking infrastructure.
	 *
	 * @throws VMException
	 */
	public void boot() throws VMException {
		checkBooted(false);
		// Resolved through the package.path set in the constructor.
		unsafeEval("require 'boot'", getClass().getName());

		// These read globals left by the 'boot' module, so they must follow the require.
		sandboxedCallFunction = (LuaValueProxy) unsafeEval("return sandboxed_call");
		loadFunction = (LuaValueProxy) unsafeEval("return function(...) return assert(loadstring(...)) end");
		sandboxEnv = (AbstractTableMap) unsafeEval("return _G");
		// Each eval above pops its own result; anything left on the stack here is an error.
		checkStack();

		// Set last: if any step throws, the VM stays unbooted and the pre-boot setters still work.
		booted = true;
	}

	/**
	 * Attempt to guess the current platform and return its representation
	 * that is used on the Lua side of the agent.
	 *
	 * @return Platform name (darwin, unix or windows)
	 */
	private String getPlatform() {
		// "Mac OS X" maps to darwin; any name starting with neither Windows nor Mac, such as
		// Linux, maps to unix.
		String name = System.getProperty("os.name");

		if (name.startsWith("Windows")) {
			return "windows";
		} else if (name.startsWith("Mac")) {
			return "darwin";
		} else {
			return "unix";
		}
	}

	/**
	 * Set developmode flag.
	 *
	 * A VM in developmode will do some additional checks and logging of hooking
	 * events.
	 *
	 * This must be called before boot
	 */
	public void setDevMode(boolean devMode) {
		checkBooted(false);
		setGlobal("DEV_MODE", devMode);
	}

	/**
	 * Set debugmode flag.
	 *
	 * A VM in debug mode will prevent actual data from being sent over to the
	 * selnolor.io.
	 *
	 * This must be called before boot
	 */
	public void setDebugMode(boolean debugMode) {
		checkBooted(false);
		setGlobal("DEBUG_MODE", debugMode);
	}

	/**
	 * Set the unique ID you received when you registered at Selnolor.io.
	 *
	 * This must be called before boot
	 */
	public void setImmunioKey(String key) {
		checkBooted(false);
		setGlobal("IMMUNIO_KEY", key);
	}

	/**
	 * Set the secret code you received when you registered at Selnolor.io.
	 *
	 * This must be called before boot
	 */
	public void setImmunioSecret(String secret) {
		checkBooted(false);
		setGlobal("IMMUNIO_SECRET", secret);
	}

	/**
	 * Check the VMs boot state
	 *
	 * @param shouldBeBooted  booted state the VM should be in
	 */
	private void checkBooted(boolean shouldBeBooted) {
		// Throws the unchecked IllegalStateException, not VMException, so VMException handlers
		// don't catch it.
		if ((!shouldBeBooted) && booted) {
			throw new IllegalStateException("VM already booted");
		}
		if (shouldBeBooted && (!booted)) {
			throw new IllegalStateException("VM not booted");
		}
	}

	/**
	 * Evaluate the given Lua code and return the last value
	 *
	 * @param code      code to evaluate and get value of
	 * @param filename  name of the file for stack traces and error messages
	 *
	 * @return value of the last statement executed in the code
	 *
	 * @throws VMException if execution fails in any way
	 */
	public synchronized Object unsafeEval(String code, String filename) throws VMException {
		// Synchronized because load, call and pop must not interleave with another caller on the
		// shared Lua stack.
		try {
			luaState.load(code, filename);
			// Exactly one result is kept whatever the chunk returns; a chunk that returns nothing
			// yields nil.
			luaState.call(0, 1);
			try {
				// Absolute index 1 is the result only because the stack is empty on entry;
				// handleLuaException restores that after errors.
				return luaState.toJavaObject(1, Object.class);
			} finally {
				// Popped in finally so a failed conversion still leaves the stack as it was.
				luaState.pop(1);
			}
		} catch (LuaException e) {
			throw handleLuaException(e);
		}
	}

	/**
	 * Evaluate the given Lua code and return the last value
	 *
	 * @param code      code to evaluate and get value of
	 *
	 * @return value of the last statement executed in the code
	 *
	 * @throws VMException if execution fails in any way
	 */
	public Object unsafeEval(String code) throws VMException {
		return unsafeEval(code, "<eval>");
	}

	/**
	 * Compile the given Lua code into a function
	 *
	 * @param code      code to compile
	 * @param filename  name of the file for stack traces and error messages
	 *
	 * @return function produced by the code
	 * @throws VMException if execution fails in any way
	 */
	public synchronized LuaValueProxy createFunction(String code, String filename) throws VMException {
		// loadFunction wraps loadstring in assert, so a syntax error becomes a Lua error and then
		// a VMException. Requires boot, since loadFunction is set there.
		return unsafeCall(loadFunction, new Object[] { code, filename }, Object.class);
	}

	/**
	 * Compile the given Lua code into a function
	 *
	 * @param code      code to compile
	 *
	 * @return function produced by the code
	 * @throws VMException if execution fails in any way
	 */
	public LuaValueProxy createFunction(String code) throws VMException {
		return createFunction(code, "");
	}

	/**
	 * Push the given Java object onto Lua stack and obtain a proxy to it.
	 * The proxy is guaranteed to be converted to Java object by Lua VM
	 * representing the same concrete instance.
	 *
	 * @param object Java object to wrap
	 * @return    proxy wrapping the Java object
	 */
	public synchronized LuaValueProxy createObject(Object object) throws VMException {
		try {
			luaState.pushJavaObject(object);
			try {
				// The proxy holds its own reference, so the stack copy can be popped at once.
				return luaState.getProxy(-1);
			} finally {
				luaState.pop(1);
			}
		} catch (LuaException e) {
			throw handleLuaException(e);
		}
	}

	/**
	 * Call given function in the sandbox
	 *
	 * This call will ignore any exception occurring in the function.
	 *
	 * @param function                 function to invoke
	 * @param args                     arguments to call the function with
	 * @param expectedReturnType       formal type of the last value in the result
	 *
	 * @return value returned by the last expression in the function
	 *
	 * @throws VMException if something failed
	 */
	public <T> T call(LuaValueProxy function, Map<String, Object> args, Class<?> expectedReturnType) throws VMException {
		// Every call overload passes through sandboxed_call with the function and the args map;
		// null args are pushed as nil.
		return unsafeCall(sandboxedCallFunction, new Object[] { function, args }, expectedReturnType);
	}

	/**
	 * Call given function in the sandbox
	 *
	 * This call will ignore any exception occurring in the function.
	 *
	 * @param function                 function to invoke
	 * @param expectedReturnType       formal type of the last value in the result
	 *
	 * @return value returned by the last expression in the function
	 *
	 * @throws VMException if something failed
	 */
	public <T> T call(LuaValueProxy function, Class<?> expectedReturnType) throws VMException {
		return call(function, null, expectedReturnType);
	}

	/**
	 * Call given function in the sandbox
	 *
	 * This call will ignore any exception occurring in the function.
	 *
	 * @param function                 function to invoke
	 * @param args                     arguments to call the function with
	 *
	 * @return value returned by the last expression in the function
	 *
	 * @throws VMException if something failed
	 */
	public <T> T call(LuaValueProxy function, Map<String, Object> args) throws VMException {
		return call(function, args, Object.class);
	}

	/**
	 * Call given function in the sandbox
	 *
	 * This call will ignore any exception occurring in the function.
	 *
	 * @param function                 function to invoke
	 *
	 * @return value returned by the last expression in the function
	 *
	 * @throws VMException if something failed
	 */
	public <T> T call(LuaValueProxy function) throws VMException {
		return call(function, Object.class);
	}

	/**
	 * Call given function
	 *
	 * @param function                 function to invoke
	 * @param args                     arguments to call the function with
	 * @param expectedReturnType       formal type of the last value in the result
	 *
	 * @return value returned by the last expression in the function
	 *
	 * @throws VMException if execution fails in any way
	 */
	public synchronized <T> T unsafeCall(LuaValueProxy function, Object[] args, Class<?> expectedReturnType) throws VMException {
		// All calls, sandboxed or not, require boot.
		checkBooted(true);

		try {
			function.pushValue();
			for (Object arg : args) {
				luaState.pushJavaObject(arg);
			}
			// Args become Lua arguments in array order; one result is kept and read from the top.
			luaState.call(args.length, 1);
			try {
				return luaState.toJavaObject(-1, expectedReturnType);
			} finally {
				luaState.pop(1);
			}
		} catch (LuaException e) {
			throw handleLuaException(e);
		} catch (ClassCastException e) {
			// Also raised when the result can't be converted to expectedReturnType; handled the
			// same way.
			throw handleLuaException(e);
		}
	}

	/**
	 * Call Lua function identified by name.
	 *
	 * @param functionName             function to invoke
	 * @param args                     arguments to call the function with
	 * @param expectedReturnType       formal type of the last value in the result
	 *
	 * @return value returned by the last expression in the function
	 *
	 * @throws VMException if execution fails in any way
	 */
	public synchronized <T> T unsafeCallByName(String functionName, Object[] args, Class<?> expectedReturnType) throws VMException {
		// No boot check, so any global function can be called before or after boot. A missing
		// global pushes nil and the call fails with a LuaException.
		try {
			luaState.getGlobal(functionName);
			for (Object arg : args) {
				luaState.pushJavaObject(arg);
			}
			luaState.call(args.length, 1);
			try {
				return luaState.toJavaObject(-1, expectedReturnType);
			} finally {
				luaState.pop(1);
			}
		} catch (LuaException e) {
			throw handleLuaException(e);
		} catch (ClassCastException e) {
			throw handleLuaException(e);
		}
	}

	/**
	 * Get the Java representation of given Lua object
	 *
	 * @param object                   the object to get Java representation of
	 * @param formalType               formal type to get the Java object as
	 *
	 * @return Java representation or proxy of the Lua object
	 *
	 * @throws VMException if conversion fails in any way
	 */
	public synchronized <T> T toJavaObject(LuaValueProxy object, Class<?> formalType) throws VMException {
		try {
			object.pushValue();
			try {
				return luaState.toJavaObject(-1, formalType);
			} finally {
				luaState.pop(1);
			}
		} catch (LuaException e) {
			throw handleLuaException(e);
		} catch (ClassCastException e) {
			throw handleLuaException(e);
		}
	}

	/**
	 * Set a global Lua object
	 *
	 * @param name     name of the global (usually DEV_MODE, DEBUG_MODE or something)
	 * @param value    the object to register as a global
	 */
	public void setGlobal(String name, Object value)  {
		luaState.pushJavaObject(value);
		luaState.setGlobal(name);
	}

	/**
	 * The sandboxed environment
	 *
	 * @return the _G table
	 */
	public Map getSandboxEnv() {
		return sandboxEnv;
	}

	/**
	 * Perform cleanup on VM
	 */
	public void close() {
		luaState.close();
	}

	/**
	 * Check if the stack is of given size
	 *
	 * @param size desired size of the stack
	 *
	 * @throws VMException if size is different
	 */
	public void checkStack(int size) throws VMException{
		int top = luaState.getTop();
		if (top != size) {
			throw new VMException("Invalid number of items on the Lua stack. Expected "+size+", got " + top+".");
		}
	}

	/**
	 * Check the stack is empty
	 *
	 * @throws VMException if stack isn't empty
	 */
	public void checkStack() throws VMException{
		checkStack(0);
	}

	/**
	 * Get the path to copy of Lua lib at disk
	 * (Unpack from resources if necessary)
	 *
	 * @return the path to disk copy of the lua lib
	 */
	private String getLuaLibPath() {
		ResourceManager resourceManager = new ResourceManager();
		return resourceManager.getResourcePath("io/selnolor/lua-hooks/lib/");
	}

	/**
	 * Convenience handling of LuaException
	 *
	 * @param e exception to handle
	 *
	 * @return VMException to throw from the location where handleLuaException is called
	 */
	private VMException handleLuaException(Exception e) {
		// Clears the whole stack, not just this call's values, so the next call starts from an
		// empty stack.
		luaState.pop(luaState.getTop());
		return new VMException(e.getMessage(), e);
	}
}
