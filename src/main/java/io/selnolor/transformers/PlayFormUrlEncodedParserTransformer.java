/*
 * Instruments Play's form URL-encoded body parser so that, after parse returns, the
 * framework_input_params hook receives the parsed parameters.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class PlayFormUrlEncodedParserTransformer extends SingleClassTransformer {
    /**
     * The trailing $ selects the Scala singleton object's class, which holds parse.
     */
    private static final String CLASS
        = "play.core.parsers.FormUrlEncodedParser$";
    private static final String METHOD
        = "parse(java.lang.String,java.lang.String)";

    public PlayFormUrlEncodedParserTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Play";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "framework_input_params" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {
        Map<String, String> args = new HashMap<String, String>();
        // $_ is the value parse returns, so the hook sees the parsed result rather than either
        // String argument.
        args.put("params", "$_");
        insertHookAfter(getMethod(klass, METHOD), "play/framework_input_params",
            args);
    }
}
