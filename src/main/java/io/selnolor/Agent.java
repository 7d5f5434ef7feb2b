/*
 * Installs bytecode transformers through the JVM instrumentation API, boots a Lua VM, wires it to
 * a backend channel through a Processor, and then serves the hook calls that instrumented code
 * makes. Transformers are grouped by plugin, and each one is registered only when its plugin is
 * enabled. Instrumented code brackets work with enterHook/exitHook, reports events with runHook,
 * and opens and closes requests with newRequest/finishCurrentRequest. Until start has set running,
 * the hook entry points do nothing, return false, or return an empty map. runHook resolves the
 * current Request, notifies listeners and passes the hook to the Processor. finishCurrentRequest
 * asks the VM's should_report hook whether the request's encoded data goes out over the channel.
 */
package io.selnolor;

import io.selnolor.channel.BackendChannel;
import io.selnolor.executors.DevVMExecutor;
import io.selnolor.executors.VMExecutor;
import io.selnolor.transformers.FileInputStreamTransformer;
import io.selnolor.transformers.FileOutputStreamTransformer;
import io.selnolor.transformers.FinagleMysqlClientTransformer;
import io.selnolor.transformers.FinagleMysqlPreparedStatementTransformer;
import io.selnolor.transformers.FinagleResponseHeaderMapTransformer;
import io.selnolor.transformers.FinagleServiceTransformer;
import io.selnolor.transformers.FinatraRouteTransformer;
import io.selnolor.transformers.H2PreparedStatementTransformer;
import io.selnolor.transformers.H2StatementTransformer;
import io.selnolor.transformers.HSQLDB2PreparedStatementTransformer;
import io.selnolor.transformers.HSQLDB2StatementTransformer;
import io.selnolor.transformers.HSQLDBPreparedStatementTransformer;
import io.selnolor.transformers.HSQLDBStatementTransformer;
import io.selnolor.transformers.HessianSkeletonTransformer;
import io.selnolor.transformers.HttpServletTransformer;
import io.selnolor.transformers.JasperGenerateVisitorTransformer;
import io.selnolor.transformers.JasperGeneratorTransformer;
import io.selnolor.transformers.JasperOptionsTransformer;
import io.selnolor.transformers.JettyRequestTransformer;
import io.selnolor.transformers.JettyResponseTransformer;
import io.selnolor.transformers.JettyServerTransformer;
import io.selnolor.transformers.JettyServletHandlerTransformer;
import io.selnolor.transformers.MySql50StatementTransformer;
import io.selnolor.transformers.MySqlPreparedStatementTransformer;
import io.selnolor.transformers.MySqlStatementTransformer;
import io.selnolor.transformers.NettyChannelHandlerContextTransformer;
import io.selnolor.transformers.NettyChannelPipelineTransformer;
import io.selnolor.transformers.NettyHttpMessageEncoderTransformer;
import io.selnolor.transformers.OraclePreparedStatementTransformer;
import io.selnolor.transformers.OracleStatementTransformer;
import io.selnolor.transformers.Play23RouterTransformer;
import io.selnolor.transformers.PlayCookieTransformer;
import io.selnolor.transformers.PlayCsrfTransformer;
import io.selnolor.transformers.PlayFormUrlEncodedParserTransformer;
import io.selnolor.transformers.PlayHandlerInvokerFactoryTransformer;
import io.selnolor.transformers.PlayMultipartFormDataTransformer;
import io.selnolor.transformers.PlayRedirectTransformer;
import io.selnolor.transformers.PlayRouterTransformer;
import io.selnolor.transformers.PlaySessionTransformer;
import io.selnolor.transformers.PostgreSqlJdbc2PreparedStatementTransformer;
import io.selnolor.transformers.PostgreSqlJdbc2StatementTransformer;
import io.selnolor.transformers.PostgreSqlJdbc3PreparedStatementTransformer;
import io.selnolor.transformers.PostgreSqlJdbc3StatementTransformer;
import io.selnolor.transformers.PostgreSqlJdbc4PreparedStatementTransformer;
import io.selnolor.transformers.ProcessBuilderTransformer;
import io.selnolor.transformers.RmiRemoteObjectInvocationHandlerTransformer;
import io.selnolor.transformers.ScalaForkJoinTransformer;
import io.selnolor.transformers.SpringAuthenticationTransformer;
import io.selnolor.transformers.SpringControllerTransformer;
import io.selnolor.transformers.SpringCsrfTransformer;
import io.selnolor.transformers.SpringSecurityContextTransformer;
import io.selnolor.transformers.StrutsDefaultActionInvocationTransformer;
import io.selnolor.transformers.StrutsServletRedirectResultTransformer;
import io.selnolor.transformers.TomcatApplicationFilterChainTransformer;
import io.selnolor.transformers.TomcatRequestTransformer;
import io.selnolor.transformers.TomcatResponseTransformer;
import io.selnolor.transformers.TomcatStandardEngineValveTransformer;
import io.selnolor.transformers.Transformer;
import io.selnolor.transformers.TwirlTemplateCompilerTransformer;
import io.selnolor.transformers.TwitterLocalTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.security.KeyStoreException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Agent {
    /**
     * Plugin names under which premain groups its transformers: file_io, redirect, sqli and xss.
     */
    public static final String[] DEFAULT_PLUGINS = {
        "file_io", "redirect", "sqli", "xss"
    };

    private static final String AGENT_TYPE = "agent-java";
    /**
     * Reported by getVMVersion; separate from getVersion, which reads the jar manifest instead.
     */
    private static final String VM_VERSION = "2.2.0";

    private static final Logger logger = Logger.getLogger(Agent.class.getName());
    /**
     * Built when the class loads, so the constructor's config loading and logging setup run before
     * premain uses this same instance.
     */
    private static final Agent instance = new Agent();

    // List of hook listeners
    private List<HookListener> hookListeners = new CopyOnWriteArrayList<HookListener>();

    /**
     * Fixed at construction from config.compileEnabledPlugins; isPluginEnabled only tests
     * membership in this list.
     */
    private List<String> enabledPlugins;

    /**
     * Shared by every component built in start, and read again on each finishCurrentRequest for
     * getLogRequestData.
     */
    private Config config;
    /**
     * Created by start; it carries encoded request data from finishCurrentRequest and feeds its
     * listeners.
     */
    private BackendChannel channel;
    private Processor processor;
    private EnvironmentReporter environmentReporter;
    /**
     * A second logger, set up by LoggingInitializer together with the agent logger, and handed to
     * the Processor.
     */
    private Logger defenceLogger = Logger.getLogger("io.selnolor.defence");

    /**
     * Set only as the last step of start, after the VM, the Processor and any customizations are
     * ready; while false, enterHook, exitHook, runHook and finishCurrentRequest return at once.
     */
    private boolean running = false;

    /**
     * Uses a fresh Config, which the other constructor then loads.
     */
    public Agent() {
        this(new Config());
    }

    public Agent(Config config) {
        this.config = config;

        // A failed config load is only logged, and construction carries on with whatever the
        // Config already holds.
        try {
            config.load();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to load config file", e);
        }

        try {
            // Runs after config.load because LoggingInitializer reads its settings from the loaded
            // config; a failure here is logged but not fatal.
            new LoggingInitializer(config).initialize(logger, defenceLogger);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to create log file", e);
        }

        enabledPlugins = config.compileEnabledPlugins();
        logger.log(Level.INFO, "Active plugins: {0}", enabledPlugins);

        // Created here, before start, because addTransformer reports every transformer to it
        // during premain.
        environmentReporter = new EnvironmentReporter();
        logger.log(Level.FINE, "Detected environment: {0}", environmentReporter);
    }

    public boolean isPluginEnabled(String plugin) {
        return enabledPlugins.contains(plugin);
    }

    /**
     * Starts with the channel running.
     */
    public void start() throws InterruptedException, ExecutionException, KeyStoreException {
        start(true);
    }

    /**
     * When the agent is disabled in config, this returns before creating the channel, VM or
     * Processor, and running stays false.
     */
    public void start(boolean startChannel) throws InterruptedException, ExecutionException, KeyStoreException {
        if (!config.isAgentEnabled()) {
            logger.info("Agent disabled");
            return;
        }

        logger.info("Starting agent ...");

        channel = new BackendChannel(config);

        // prepare VM instance
        VM vm = new VM();
        // The VM is given its modes, key and secret before boot.
        vm.setDevMode(config.isDevMode());
        vm.setDebugMode(config.isDebugMode());
        vm.setImmunioKey(config.getKey());
        vm.setImmunioSecret(config.getSecret());
        vm.boot();
        logger.fine("Lua VM booted");

        // prepare vm executor
        VMExecutor executor;

        // In dev mode the executor gets the hook handlers directory from config; otherwise it runs
        // only the booted VM.
        if (config.isDevMode()) {
            logger.info("Dev mode activated!");
            executor = new DevVMExecutor(vm, config.getHookHandlersDirectory());
        } else {
            executor = new VMExecutor(vm);
        }

        // override vm data
        if (!config.getVMData().isEmpty()) {
            // Overrides are applied only when config supplies some data.
            executor.setDataOverrides(config.getVMData());
        }

        // -- add components as channel listeners

        channel.addListener(TimingManager.getDefault());

        // The environment reporter listens on the channel in addition to collecting transformers.
        channel.addListener(environmentReporter);

        //  -- prepare processor

        processor = new Processor(executor, channel, defenceLogger);

        // Passing false builds every component but leaves the channel unstarted.
        if (startChannel) {
            channel.start();
        }

        // wait until processor becomes ready
        long readyTimeout = config.getReadyTimeout();
        // Waiting only happens for a positive timeout; zero or a negative value skips it.
        if (readyTimeout > 0L) {
            processor.waitUntilReady(readyTimeout);
        }

        // load additional vm customizations
        if (config.getVMCustomFile() != null) {
            // The custom file is read and evaluated after the Processor is built and any wait has
            // ended. An IOException while reading it only logs a warning, and startup continues.
            try {
                logger.log(Level.INFO, "Loading vm customizations from: {0}", config.getVMCustomFile());

                File customRules = new File(config.getVMCustomFile());
                String content = Util.toString(customRules);

                executor.getVM().unsafeEval(content, config.getVMCustomFile());

            } catch (IOException e) {
                logger.log(Level.WARNING, "Unable to load vm customizations from: {0}", config.getVMCustomFile());
            }
        }

        // Set last, so hooks stay inert while any step above is still running or has thrown.
        running = true;
    }

    /**
     * Stops the channel and turns the hook entry points back into no-ops; nothing here stops the
     * VM.
     */
    public void stop() throws InterruptedException {
        logger.info("Stoping agent ...");
        channel.stop();
        running = false;
    }

    public static Agent getInstance() {
        return instance;
    }

    public Config getConfig() {
        return config;
    }

    public Logger getDefenceLogger() {
        return defenceLogger;
    }

    public Processor getProcessor() {
        return processor;
    }

    public EnvironmentReporter getEnvironmentReporter() {
        return environmentReporter;
    }

    public static String getAgentType() {
        return AGENT_TYPE;
    }

    public static String getVersion() {
        // Read from the jar manifest's Implementation-Version, so this is null when the class is
        // not loaded from a jar that declares one.
        return Agent.class.getPackage().getImplementationVersion();
    }

    public static String getVMVersion() {
        return VM_VERSION;
    }

    /**
     * A null plugin means the transformer is always enabled. Every transformer is reported to the
     * environment reporter, disabled ones included, but only enabled ones are registered with
     * inst. canRetransform is passed on to Instrumentation.addTransformer.
     */
    public void addTransformer(Transformer transformer, String plugin, Instrumentation inst, boolean canRetransform) {
        if (plugin != null) {
            transformer.setEnabled(isPluginEnabled(plugin));
        } else {
            transformer.setEnabled(true);
        }

        environmentReporter.addTransformer(transformer);

        if (transformer.isEnabled()) {
            inst.addTransformer(transformer, canRetransform);
        }
    }

    /**
     * Registers without retransform capability.
     */
    public void addTransformer(Transformer transformer, String plugin, Instrumentation inst) {
        addTransformer(transformer, plugin, inst, false);
    }

    /**
     * Registers an always-enabled transformer without retransform capability.
     */
    public void addTransformer(Transformer transformer, Instrumentation inst) {
        addTransformer(transformer, null, inst, false);
    }

    /**
     * Called by the JVM before the application's main method when the agent is attached at launch.
     * Every transformer is registered before start, so classes loaded afterwards pass through
     * them.
     */
    public static void premain(String agentArgs, Instrumentation inst) throws Exception {
        Agent agent = instance;

        // file io plugin
        agent.addTransformer(new FileInputStreamTransformer(), "file_io", inst, true);
        agent.addTransformer(new FileOutputStreamTransformer(), "file_io", inst, true);
        agent.addTransformer(new ProcessBuilderTransformer(), "file_io", inst, true);

        // Retransformation happens only when file_io is enabled, since the transformers above are
        // registered only in that case.
        if (agent.isPluginEnabled("file_io")) {
            inst.retransformClasses(FileInputStream.class, FileOutputStream.class, ProcessBuilder.class);
        }

        // framework integrations
        agent.addTransformer(new HttpServletTransformer(), inst);
        agent.addTransformer(new TomcatApplicationFilterChainTransformer(), inst);
        agent.addTransformer(new TomcatStandardEngineValveTransformer(), inst);
        agent.addTransformer(new TomcatRequestTransformer(), inst);
        agent.addTransformer(new TomcatResponseTransformer(), inst);
        agent.addTransformer(new JettyServletHandlerTransformer(), inst);
        agent.addTransformer(new JettyServerTransformer(), inst);
        agent.addTransformer(new JettyRequestTransformer(), inst);
        agent.addTransformer(new JettyResponseTransformer(), inst);
        agent.addTransformer(new NettyChannelPipelineTransformer(), inst);
        agent.addTransformer(new NettyChannelHandlerContextTransformer(), inst);
        agent.addTransformer(new NettyHttpMessageEncoderTransformer(), inst);
        agent.addTransformer(new RmiRemoteObjectInvocationHandlerTransformer(), inst);
        agent.addTransformer(new HessianSkeletonTransformer(), inst);
        agent.addTransformer(new TwitterLocalTransformer(), inst);
        agent.addTransformer(new FinagleServiceTransformer(), inst);
        // This one is gated by the redirect plugin, unlike its neighbours.
        agent.addTransformer(new FinagleResponseHeaderMapTransformer(), "redirect", inst);
        agent.addTransformer(new FinagleMysqlPreparedStatementTransformer(), inst);
        agent.addTransformer(new FinagleMysqlClientTransformer(), inst);
        agent.addTransformer(new FinatraRouteTransformer(), inst);
        agent.addTransformer(new SpringCsrfTransformer(), inst);
        agent.addTransformer(new SpringAuthenticationTransformer(), inst);
        agent.addTransformer(new SpringSecurityContextTransformer(), inst);
        agent.addTransformer(new SpringControllerTransformer(), "redirect", inst);
        agent.addTransformer(new PlayHandlerInvokerFactoryTransformer(), inst);
        agent.addTransformer(new PlayRouterTransformer(), inst);
        agent.addTransformer(new Play23RouterTransformer(), inst);
        agent.addTransformer(new PlayRedirectTransformer(), "redirect", inst);
        agent.addTransformer(new PlayCsrfTransformer(), inst);
        agent.addTransformer(new PlayCookieTransformer(), inst);
        agent.addTransformer(new PlaySessionTransformer(), inst);
        agent.addTransformer(new PlayFormUrlEncodedParserTransformer(), inst);
        agent.addTransformer(new PlayMultipartFormDataTransformer(), inst);
        agent.addTransformer(new ScalaForkJoinTransformer(), inst);
        agent.addTransformer(new StrutsDefaultActionInvocationTransformer(), inst);
        agent.addTransformer(new StrutsServletRedirectResultTransformer(), inst);
        
        // sqli plugin
        agent.addTransformer(new MySqlPreparedStatementTransformer(), "sqli", inst);
        agent.addTransformer(new MySqlStatementTransformer(), "sqli", inst);
        agent.addTransformer(new MySql50StatementTransformer(), "sqli", inst);
        agent.addTransformer(new PostgreSqlJdbc2PreparedStatementTransformer(), "sqli", inst);
        agent.addTransformer(new PostgreSqlJdbc3PreparedStatementTransformer(), "sqli", inst);
        agent.addTransformer(new PostgreSqlJdbc4PreparedStatementTransformer(), "sqli", inst);
        agent.addTransformer(new PostgreSqlJdbc2StatementTransformer(), "sqli", inst);
        agent.addTransformer(new PostgreSqlJdbc3StatementTransformer(), "sqli", inst);
        agent.addTransformer(new OraclePreparedStatementTransformer(), "sqli", inst);
        agent.addTransformer(new OracleStatementTransformer(), "sqli", inst);
        agent.addTransformer(new H2PreparedStatementTransformer(), "sqli", inst);
        agent.addTransformer(new H2StatementTransformer(), "sqli", inst);
        agent.addTransformer(new HSQLDBPreparedStatementTransformer(), "sqli", inst);
        agent.addTransformer(new HSQLDBStatementTransformer(), "sqli", inst);
        agent.addTransformer(new HSQLDB2PreparedStatementTransformer(), "sqli", inst);
        agent.addTransformer(new HSQLDB2StatementTransformer(), "sqli", inst);

        // xss plugin
        agent.addTransformer(new JasperOptionsTransformer(), "xss", inst);
        agent.addTransformer(new JasperGeneratorTransformer(), "xss", inst);
        agent.addTransformer(new JasperGenerateVisitorTransformer(), "xss", inst);
        agent.addTransformer(new TwirlTemplateCompilerTransformer(), "xss", inst);

        // Transformer list is now complete.
        Template.reportAPIPlugin(PluginStatus.PENDING);

        // Any exception from start leaves premain.
        agent.start();
    }

    /**
     * Uses the request found without a key.
     */
    public boolean enterHook(String plugin, String hook) {
        return enterHook(plugin, hook, null);
    }

    /**
     * Returns true only when a running agent finds the current request, the request is not
     * ignoring hooks, and its lock is acquired; the caller must then call exitHook. tryLock does
     * not wait: if another thread holds the lock, this returns false at once.
     */
    public boolean enterHook(String plugin, String hook, Object requestKey) {
        if (!running) {
            return false;
        }

        Request request = Request.getCurrent(requestKey);
        if (request == null) {
            logger.log(Level.FINE, "Can not run hook {0} from {1}. No current request for thread {2} and key {3}.", new Object[]{hook, plugin, Thread.currentThread().getId(), requestKey});
            return false;
        }

        // Do not run any hook if we are within another hook.
        if (request.shouldIgnoreHooks()) {
            logger.log(Level.FINE, "Can not run hook {0} from {1}. Request is already running a hook.", new Object[]{hook, plugin});
            return false;
        }

        // Attempt to lock request
        if (!request.getLock().tryLock()) {
            logger.log(Level.FINE, "Failed to acquire lock for {0} from {1}.", new Object[]{hook, plugin});
            return false;
        }

        return true;
    }

    /**
     * Uses the request found without a key.
     */
    public void exitHook() {
        exitHook(null);
    }

    /**
     * Unlocks only when the current thread holds the request's lock, so a call after a failed
     * enterHook, or with no current request, does nothing.
     */
    public void exitHook(Object requestKey) {
        if (!running) {
            return;
        }

        Request request = Request.getCurrent(requestKey);
        if (request == null) {
            return;
        }

        if (request.getLock().isHeldByCurrentThread()) {
            request.getLock().unlock();
        }
    }

    /**
     * Empty metadata and no request key.
     */
    public Map runHook(String plugin, String hook) {
        return runHook(plugin, hook, Util.EMPTY_MAP);
    }

    /**
     * No request key.
     */
    public Map runHook(String plugin, String hook, Map meta) {
        return runHook(plugin, hook, meta, null);
    }

    /**
     * Empty metadata.
     */
    public Map runHook(String plugin, String hook, Object requestKey) {
        return runHook(plugin, hook, Util.EMPTY_MAP, requestKey);
    }

    /**
     * Listeners are notified before the request is checked, with a null id when no request is
     * found yet. The lookup is then repeated, so a request that a listener creates is still used.
     * ignoreHooks marks the request as inside a hook while the Processor runs, so hooks fired
     * during that run are skipped. The finally block restores the previous flag, even when the
     * Processor throws.
     */
    public Map runHook(String plugin, String hook, Map meta, Object requestKey) {
        if (!running) {
            return Util.EMPTY_MAP;
        }

        Request request = Request.getCurrent(requestKey);

        // notify hook listeners
        notifyHookListeners(new HookEvent(request == null ? null : request.getId(), plugin, hook, meta));        

        // Re-try request lookup after the listeners have run
        if (request == null) {
            request = Request.getCurrent(requestKey);
        }

        if (request == null) {
            logger.log(Level.FINE, "Ignoring hook {0} from {1}. No current request for thread {2} and key {3}.", new Object[]{hook, plugin, Thread.currentThread().getId(), requestKey});
            return Util.EMPTY_MAP;
        }

        // Do not run any hook if we are within another hook.
        if (request.shouldIgnoreHooks()) {
            logger.log(Level.FINE, "Ignoring hook {0} from {1}. Request is already running a hook.", new Object[]{hook, plugin});
            return Util.EMPTY_MAP;
        }

        boolean wasIgnoringHooks = request.ignoreHooks();
        try {
            return processor.runHook(request, plugin, hook, meta);
        } finally {
            request.setIgnoreHooks(wasIgnoringHooks);
        }
    }

    /**
     * Starts a request without a key.
     */
    public Request newRequest(String id) {
        return newRequest(id, null);
    }

    /**
     * The timing flag is copied from config onto each new request.
     */
    public Request newRequest(String id, Object requestKey) {
        Request request = Request.start(id, requestKey);

        // Flag whether hook timings should be tracked for the request
        request.setLogTimings(config.getLogTimings());

        logger.fine("Starting request " + request.getId());
        return request;
    }

    /**
     * Finishes the request found without a key.
     */
    public void finishCurrentRequest() {
        finishCurrentRequest(null);
    }

    /**
     * Returns silently when the agent is not running or no current request exists. The request is
     * finished and removed from the registry before any reporting, so a send or encode failure
     * only logs a warning and is not retried.
     */
    public void finishCurrentRequest(Object requestKey) {
        Request request = Request.getCurrent(requestKey);
        if (!running || request == null) {
            return;
        }

        logger.fine("Finishing request " + request.getId());
        request.finish();
        Request.getRegistry().remove(requestKey);
        try {
            if (logger.isLoggable(Level.FINEST) || config.getLogRequestData()) {
                // The package logger's level is null once an application resets JUL (HSQLDB 2 does).
                Level level = logger.getParent().getLevel();
                logger.log(level == null ? Level.INFO : level, "Request data: {0}", request.decodeData());
            }

            // Calls the Processor directly rather than runHook, so no listeners are notified and
            // the ignore flag is not consulted. Data is sent only when the "report" value is
            // Boolean.TRUE; null, false or any other value drops the request.
            Object report = processor.runHook(request, "Agent", "should_report", Util.EMPTY_MAP).get("report");
            if (Boolean.TRUE.equals(report)) {
                channel.sendEncodedMessage(request.encodeData());
            } else {
                logger.log(Level.FINE, "Dropping request {0} since should_report returned {1}", new Object[]{request.getId(), report});
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to send request data", e);
        } catch (ExecutionException e) {
            logger.log(Level.WARNING, "Failed to encode request data", e);
        }
    }

    /**
     * Being copy-on-write, the list can be changed while notifyHookListeners iterates over it; an
     * iteration in progress sees the listeners present when it began.
     */
    public void addHookListener(HookListener listener) {
        hookListeners.add(listener);
    }

    /**
     * Listeners run on the calling thread in the order they were added; an exception from one
     * stops the rest and leaves runHook before the Processor runs.
     */
    private void notifyHookListeners(HookEvent event) {
        for (HookListener listener : hookListeners) {
            listener.hookTriggered(event);
        }
    }

    /**
     * Removes every hook listener.
     */
    public void clearListeners() {
        hookListeners.clear();
    }
}
