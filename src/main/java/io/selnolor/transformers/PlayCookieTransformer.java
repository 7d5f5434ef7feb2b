/*
 * Instruments the static helper class behind Play's CookieBaker trait so that, after the string
 * comparison safeEquals$1 returns, the bad_cookie hook learns whether the comparison failed.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class PlayCookieTransformer extends SingleClassTransformer {
    private static final String CLASS
        = "play.api.mvc.CookieBaker$class";
    private static final String METHOD
        = "safeEquals$1(play.api.mvc.CookieBaker,java.lang.String,"
        + "java.lang.String)";

    public PlayCookieTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Play Cookie";
    }

    @Override
    public String[] getHooks() {
        return new String[] { "bad_cookie" };
    }

    @Override
    protected void transformClass(CtClass klass)
        throws CannotCompileException, NotFoundException {
        Map<String, String> args = new HashMap<String, String>();
        // $_ is the boolean result of safeEquals$1; negating it makes bad true exactly when the
        // two strings did not match.
        args.put("bad", "!$_");
        args.put("key", "PLAY_SESSION");
        insertHookAfter(getMethod(klass, METHOD), "bad_cookie", args);
    }
}
