/*
 * Passes Hessian's server skeleton class and its three-argument invoke signature to the RMI proxy
 * base class, and reports the category "RMI (Hessian)".
 */
package io.selnolor.transformers;

public class HessianSkeletonTransformer extends AbstractRmiProxyTransformer {
    private static final String CLASS = "com.caucho.hessian.server.HessianSkeleton";
    private static final String METHOD = "invoke(java.lang.Object,com.caucho.hessian.io.AbstractHessianInput,com.caucho.hessian.io.AbstractHessianOutput)";

    public HessianSkeletonTransformer() {
        super(CLASS, METHOD);
    }

    public String getCategory() {
        return "RMI (Hessian)";
    }
}
