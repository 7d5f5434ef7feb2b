/*
 * Instruments Netty 3's DefaultChannelPipeline so that, whenever it is notified of a handler
 * exception, the exception hook runs first with the Throwable and the pipeline's channel.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class NettyChannelPipelineTransformer extends SingleClassTransformer {
    private static final String CLASS
        = "org.jboss.netty.channel.DefaultChannelPipeline";

    public NettyChannelPipelineTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Netty";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "exception" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {
        Map<String, String> args = new HashMap<String, String>();
        // $2 is the Throwable parameter of notifyHandlerException; $1, the event, is not passed to
        // the hook.
        args.put("exception", "$2");
        // channel names a field of the pipeline, read by the inserted code.
        args.put("channel", "channel");
        insertHookBefore(
            getMethod(klass, "notifyHandlerException("
                + "org.jboss.netty.channel.ChannelEvent,"
                + "java.lang.Throwable)"),
            "netty/exception", args);
    }
}
