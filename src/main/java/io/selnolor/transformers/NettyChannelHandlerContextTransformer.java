/*
 * Instruments Netty 3's per-handler context inside the default channel pipeline. An event sent
 * upstream runs the request-start hook first, and an event sent downstream runs the response-start
 * hook first. A Throwable thrown from either method goes to the exception hook with the context's
 * channel and is then rethrown. transformClass applies both rewrites to the same class, each
 * looking up its method by exact signature.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class NettyChannelHandlerContextTransformer
        extends SingleClassTransformer {
    /**
     * The $ marks a nested class, so this is the binary name of the context class declared inside
     * DefaultChannelPipeline.
     */
    private static final String CLASS
        = "org.jboss.netty.channel.DefaultChannelPipeline"
        + "$DefaultChannelHandlerContext";

    public NettyChannelHandlerContextTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Netty";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "http_request_start", "http_response_start",
                "exception" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {
        transformSendUpstream(klass);
        transformSendDownstream(klass);
    }

    protected void transformSendUpstream(CtClass klass)
        throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass,
            "sendUpstream(org.jboss.netty.channel.ChannelEvent)");
        insertHookBefore(method, "netty/http_request_start");

        Map<String, String> args = new HashMap<String, String>();
        args.put("exception", "$e");
        // getChannel() is evaluated on the instrumented context itself, so the hook gets the
        // channel of the context where the failure happened.
        args.put("channel", "getChannel()");
        // throw $e; rethrows after the hook, so Netty's own handling of the error still runs.
        args.put("after", "throw $e;");
        addHookInCatch(method, "java.lang.Throwable", "netty/exception", args);
    }

    protected void transformSendDownstream(CtClass klass)
        throws CannotCompileException, NotFoundException {
        CtMethod method = getMethod(klass,
            "sendDownstream(org.jboss.netty.channel.ChannelEvent)");
        insertHookBefore(method, "netty/http_response_start");

        Map<String, String> args = new HashMap<String, String>();
        args.put("exception", "$e");
        args.put("channel", "getChannel()");
        args.put("after", "throw $e;");
        addHookInCatch(method, "java.lang.Throwable", "netty/exception", args);
    }
}
