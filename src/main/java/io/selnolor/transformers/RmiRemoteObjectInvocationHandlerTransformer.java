/*
 * Names sun.rmi.server.UnicastServerRef and its dispatch(Remote, RemoteCall) method as the target
 * and passes both to AbstractRmiProxyTransformer's constructor. This subclass adds only the "RMI
 * (java.rmi.server)" category label.
 */
package io.selnolor.transformers;

/**
 * Instrument {@link sun.rmi.server.UnicastServerRef#dispatch(java.rmi.Remote, java.rmi.server.RemoteCall)}
 */
public class RmiRemoteObjectInvocationHandlerTransformer extends AbstractRmiProxyTransformer {
    private static final String CLASS = "sun.rmi.server.UnicastServerRef";
    private static final String METHOD = "dispatch(java.rmi.Remote,java.rmi.server.RemoteCall)";

    public RmiRemoteObjectInvocationHandlerTransformer() {
        super(CLASS, METHOD);
    }

    @Override
    public String getCategory() {
        return "RMI (java.rmi.server)";
    }
}
