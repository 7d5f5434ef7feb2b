// Runs framework_input_params with the parameters Play parsed from a form-url-encoded or
// multipart body ({{params}}, name -> values) (meta: params, name -> list of values). A block or
// override is thrown on: Play turns it into its error result.
io.selnolor.Agent __agent = io.selnolor.Agent.getInstance();
if (__agent.enterHook("{{transformer}}", "framework_input_params")) {
    io.selnolor.Request __request = io.selnolor.Request.getCurrent();
    boolean __ignoring = __request.ignoreHooks();
    try {
        java.util.Map __params = new java.util.HashMap();
        scala.collection.Iterator __entries = {{params}}.iterator();
        while (__entries.hasNext()) {
            scala.Tuple2 __entry = (scala.Tuple2) __entries.next();
            java.util.List __values = new java.util.ArrayList();
            scala.collection.Iterator __each = ((scala.collection.Seq) __entry._2()).iterator();
            while (__each.hasNext()) {
                __values.add(__each.next());
            }
            __params.put(__entry._1(), __values);
        }
        java.util.Map __meta = new java.util.HashMap();
        __meta.put("params", __params);
        __request.setIgnoreHooks(__ignoring);
        __agent.runHook("{{transformer}}", "framework_input_params", __meta);
    } catch (io.selnolor.OverrideResponseException __override) {
        throw __override;
    } catch (Throwable __failure) {
        java.util.logging.Logger.getLogger("io.selnolor.hooks").log(java.util.logging.Level.WARNING, "framework_input_params hook failed in {{location}}", __failure);
    } finally {
        __request.setIgnoreHooks(__ignoring);
        __agent.exitHook();
    }
}
