/*
 * Executor that runs hook functions compiled in a Lua VM. setCode compiles each named source into
 * a function proxy, except "__init__", whose result becomes the utils table. setData merges any
 * overrides into the data map and converts it to a VM object. call looks a function up by name and
 * passes the caller's arguments plus the data and utils under fixed keys. clone shares the VM,
 * function map, data and overrides with the copy. The two stay apart only because setCode and
 * setData replace those fields instead of changing them.
 */
package io.selnolor.executors;

import com.naef.jnlua.LuaValueProxy;

import io.selnolor.ExecutionException;
import io.selnolor.Util;
import io.selnolor.VM;
import io.selnolor.VMException;

import java.util.HashMap;
import java.util.Map;

public class VMExecutor extends Executor {

    private VM vm;
    private Map<String, LuaValueProxy> functions = new HashMap<String, LuaValueProxy>();
    private LuaValueProxy data;
    /**
     * Overrides are applied only inside setData, so changing them takes effect at the next data
     * load.
     */
    private Map<String, Object> dataOverrides;
    private LuaValueProxy utils;

    public VMExecutor(VM vm) {
        this.vm = vm;
    }

    public Executor clone() {
        VMExecutor newEnv = new VMExecutor(vm);
        newEnv.functions = functions;
        newEnv.codeVersion = codeVersion;
        newEnv.data = data;
        newEnv.dataVersion = dataVersion;
        newEnv.dataOverrides = dataOverrides;
        newEnv.utils = utils;
        return newEnv;
    }

    public VM getVM() {
        return vm;
    }

    public LuaValueProxy getData() {
        return data;
    }

    public Map<String, Object> getDataOverrides() {
        return dataOverrides;
    }

    public void setDataOverrides(Map<String, Object> dataOverrides) {
        this.dataOverrides = dataOverrides;
    }

    public boolean hasFunction(String name) {
        return functions.containsKey(name);
    }

    public <T> T call(String functionName,
                      Map<String, Object> args,
                      Class expectedReturnType)
            throws ExecutionException {
        LuaValueProxy function = functions.get(functionName);
        if (function == null) {
            // Unknown names give null instead of an error.
            return null;
        }
        HashMap<String, Object> envArgs = new HashMap<String, Object>();
        if (args != null) {
            envArgs.putAll(args);
        }
        // These keys are put after the caller's arguments, so a caller entry named serverdata or
        // utils is replaced.
        envArgs.put("serverdata", data);
        envArgs.put("utils", utils);
        return vm.call(function, envArgs, expectedReturnType);
    }

    public <T> T unsafeCall(String functionName,
                            Object[] args,
                            Class expectedReturnType)
            throws ExecutionException {
        // Skips the function map and the injected serverdata and utils, and passes the name and
        // positional arguments straight to the VM.
        return vm.unsafeCallByName(functionName, args, expectedReturnType);
    }

    public Object convertObject(Object object) throws ExecutionException {
        return vm.createObject(object);
    }

    @Override
    protected void setCode(Map<String, String> code) throws ExecutionException {
        functions = new HashMap<String, LuaValueProxy>();
        // Reset so that a code set without "__init__" leaves no stale utils table.
        utils = null;
        for (Map.Entry<String, String> e: code.entrySet()) {
            addFunction(e.getKey(), e.getValue());
        }
    }

    protected void addFunction(String name, String code) throws VMException {
        LuaValueProxy function = vm.createFunction(code, name);
        // the "__init__" chunk produces the shared utils table instead of a hook function
        if (name.equals("__init__")) {
            // The chunk is run once while loading, and its result is kept for every later call.
            utils = vm.call(function);
        } else {
            functions.put(name, function);
        }
    }

    @Override
    protected void setData(Map<String, Object> data) throws ExecutionException {
        if (dataOverrides != null) {
            // Runs before conversion, so the VM object already holds the merged values.
            data = Util.deepMerge(data, dataOverrides);
        }
        this.data = vm.createObject(data);
    }

}
