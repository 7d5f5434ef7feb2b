/*
 * Turns authentication events reported by a framework into agent hooks under a plugin name, which
 * defaults to "Authentication". Each public overload wraps its user in a UserInfo and passes the
 * result to a private handler. The handler builds metadata from UserInfo.toMap, adds is_valid
 * where needed, and calls runHook on the shared Agent instance. A successful login sends
 * authenticate with is_valid true and then framework_login; a failed login sends only authenticate
 * with is_valid false.
 */
package io.selnolor;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

public class Authentication {
    /**
     * Sent as the plugin argument of every hook this instance runs.
     */
    private String plugin;

    public Authentication() {
        this("Authentication");
    }

    public Authentication(String plugin) {
        this.plugin = plugin;
    }

    /**
     * authenticate works on a copy, so the is_valid it adds does not reach the framework_login
     * metadata.
     */
    private void login(UserInfo userInfo) {
        Map<String, Object> meta = userInfo.toMap();

        authenticate(true, meta);
        runHook("framework_login", meta);
    }

    public void login(String user, String id) {
        login(new UserInfo(user, id));
    }

    public void login(String user) {
        login(new UserInfo(user));
    }

    public void login(Principal principal) {
        login(new UserInfo(principal));
    }

    private void failedLogin(UserInfo user) {
        authenticate(false, user.toMap());
    }

    public void failedLogin(String user, String id) {
        failedLogin(new UserInfo(user, id));
    }

    public void failedLogin(String user) {
        failedLogin(new UserInfo(user));
    }

    public void failedLogin(Principal principal) {
        failedLogin(new UserInfo(principal));
    }

    private void logout(UserInfo user) {
        runHook("framework_logout", user.toMap());
    }

    public void logout(String user, String id) {
        logout(new UserInfo(user, id));
    }

    public void logout(String user) {
        logout(new UserInfo(user));
    }

    public void logout(Principal principal) {
        logout(new UserInfo(principal));
    }

    private void setUser(UserInfo user) {
        runHook("framework_user", user.toMap());
    }

    public void setUser(String user, String id) {
        setUser(new UserInfo(user, id));
    }

    public void setUser(String user) {
        setUser(new UserInfo(user));
    }

    public void setUser(Principal principal) {
        setUser(new UserInfo(principal));
    }

    private void passwordReset(UserInfo user) {
        Map<String, Object> meta = user.toMap();
        // Successful and failed resets share one hook name and differ only by is_valid.
        meta.put("is_valid", true);

        runHook("framework_password_reset", meta);
    }

    public void passwordReset(String user, String id) {
        passwordReset(new UserInfo(user, id));
    }

    public void passwordReset(String user) {
        passwordReset(new UserInfo(user));
    }

    public void passwordReset(Principal principal) {
        passwordReset(new UserInfo(principal));
    }

    private void failedPasswordReset(UserInfo user) {
        Map<String, Object> meta = user.toMap();
        meta.put("is_valid", false);

        runHook("framework_password_reset", meta);
    }

    public void failedPasswordReset(String user, String id) {
        failedPasswordReset(new UserInfo(user, id));
    }

    public void failedPasswordReset(String user) {
        failedPasswordReset(new UserInfo(user));
    }

    public void failedPasswordReset(Principal principal) {
        failedPasswordReset(new UserInfo(principal));
    }

    private void authenticate(boolean valid, Map<String, Object> meta) {
        // Copying leaves the caller's map unchanged.
        meta = new HashMap<>(meta);
        meta.put("is_valid", valid);

        runHook("authenticate", meta);
    }

    private void runHook(String hook, Map<String, Object> meta) {
        Agent.getInstance().runHook(plugin, hook, meta);
    }

    private static class UserInfo implements Principal {
        private String id;
        private String name;

        public UserInfo(String name) {
            this.name = name;
        }

        public UserInfo(String name, String id) {
            this.name = name;
            this.id = id;
        }

        /**
         * Only the principal's name is kept, so the id stays null and toMap emits no user_id.
         */
        public UserInfo(Principal principal) {
            this(principal.getName());
        }

        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        /**
         * Each call builds a new mutable map with only the non-null fields, so callers can add
         * keys such as is_valid; a name-only user yields just username.
         */
        private Map<String, Object> toMap() {
            Map<String, Object> meta = new HashMap<>();

            if (id != null) {
                meta.put("user_id", id);
            }

            if (name != null) {
                meta.put("username", name);
            }

            return meta;
        }
    }
}
