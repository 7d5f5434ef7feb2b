/*
 * Applies the shared request instrumentation to Jetty's server Request class under the "Jetty"
 * category.
 */
package io.selnolor.transformers;

public class JettyRequestTransformer extends AbstractRequestTransformer {
    private static final String CLASS = "org.eclipse.jetty.server.Request";

    public JettyRequestTransformer() {
        super(CLASS);
    }

    public String getCategory() {
        return "Jetty";
    }
}
