/*
 * Instruments Netty 3's HTTP message encoder so that the request-finish hook runs after encode
 * returns, receiving the channel and the object passed in to be encoded.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class NettyHttpMessageEncoderTransformer
        extends SingleClassTransformer {
    private static final String CLASS
        = "org.jboss.netty.handler.codec.http.HttpMessageEncoder";
    /**
     * Exact encode overload taking a context, a channel and an Object.
     */
    private static final String METHOD
        = "encode(org.jboss.netty.channel.ChannelHandlerContext,"
        + "org.jboss.netty.channel.Channel,java.lang.Object)";

    public NettyHttpMessageEncoderTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Netty";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "http_request_finish" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {
        // Once a message has been encoded, report the end of the request
        // with the channel and the encoded message.
        Map<String, String> args = new HashMap<String, String>();
        // In encode(ctx, channel, msg), $1 is the context, $2 the channel and $3 the message
        // object given to encode, not the value encode returns.
        args.put("channel", "$2");
        args.put("message", "$3");
        insertHookAfter(getMethod(klass, METHOD),
            "netty/http_request_finish", args);
    }
}
