/*
 * Instruments Play's MultipartFormData so that, after its first declared constructor runs, the
 * framework_input_params hook receives that constructor's first argument as params.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtConstructor;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class PlayMultipartFormDataTransformer extends SingleClassTransformer {
    private static final String CLASS
        = "play.api.mvc.MultipartFormData";

    public PlayMultipartFormDataTransformer() {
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

        // Only the first declared constructor is instrumented; any others are left unhooked.
        CtConstructor ctor = klass.getDeclaredConstructors()[0];
        Map<String, String> args = new HashMap<String, String>();
        // $1 is the first parameter of that constructor.
        args.put("params", "$1");
        insertHookAfter(ctor, "play/framework_input_params", args);
    }
}
