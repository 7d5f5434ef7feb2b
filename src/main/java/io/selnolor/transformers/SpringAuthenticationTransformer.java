/*
 * Reports Spring Security login attempts through the "authenticate" hook on ProviderManager. One
 * hook is inserted after the authentication method and sends "login". A second hook sits in a
 * catch of AuthenticationException and sends "failedLogin".
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtMethod;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

public class SpringAuthenticationTransformer extends SingleClassTransformer {
    private static final String CLASS = "org.springframework.security.authentication.ProviderManager";

    public SpringAuthenticationTransformer() {
        super(CLASS);
    }

    @Override
    public String getCategory() {
        return "Spring Security";
    }

    @Override
    public String[] getHooks() {
        return new String[]{
                "authenticate",
                "framework_login"
        };
    }

    @Override
    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        // authenticate(Authentication) is tried first. If it is absent,
        // doAuthentication(Authentication) is looked up with getMethod, and that result is not
        // null-checked.
        CtMethod method = getMethodOrNull(klass, "authenticate(org.springframework.security.core.Authentication)");
        if (method == null) {
            method = getMethod(klass, "doAuthentication(org.springframework.security.core.Authentication)");
        }

        Map<String, String> args;

        args = new HashMap<>();
        args.put("authenticationMethod", "login");
        insertHookAfter(method, "authenticate", args);

        args = new HashMap<>();
        args.put("authenticationMethod", "failedLogin");
        // "throw $e;" is emitted after the hook inside the catch, so the caught
        // AuthenticationException still reaches the caller and failed logins keep failing.
        args.put("after", "throw $e;");
        addHookInCatch(method, "org.springframework.security.core.AuthenticationException", "authenticate", args);
    }
}
