/*
 * Points AbstractRequestTransformer at Tomcat's org.apache.catalina.connector.Request and labels
 * it "Tomcat".
 */
package io.selnolor.transformers;

public class TomcatRequestTransformer extends AbstractRequestTransformer {
    private static final String CLASS = "org.apache.catalina.connector.Request";

    public TomcatRequestTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Tomcat";
    }
}
