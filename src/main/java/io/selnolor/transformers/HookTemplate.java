/*
 * Loads a named hook template and the shared "hook" layout template from the classpath, then
 * renders them to source text by replacing {{key}} placeholders. The named template is filled
 * first and the optional "after" snippet is appended. That result becomes the layout's "hook"
 * variable, and the layout is filled last.
 */
package io.selnolor.transformers;

import io.selnolor.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class HookTemplate {
    private static final String TEMPLATES_ROOT = "io/selnolor/hook_templates/";
    private static final String LAYOUT_TEMPLATE = "hook";

    private String name;
    private String template;
    private String layoutTemplate;
    private Map<String, String> defaultVars;

    public HookTemplate(String name) throws IOException {
        defaultVars = new HashMap<String,String>();
        this.name = name;
        this.template = read(name);
        this.layoutTemplate = read(LAYOUT_TEMPLATE);
    }

    public void addVar(String name, String value) {
        defaultVars.put(name, value);
    }

    public String render() {
       return render(null);
    }

    public String render(Map<String,String> vars) {
        if (vars == null) {
            vars = new HashMap<String,String>();
        }
        // Defaults are copied over the caller's entries, so a default wins on a shared key, and
        // the caller's map is changed in place: it also gains "hook".
        vars.putAll(defaultVars);

        StringBuilder code = new StringBuilder();
        code.append(interpolate(template, vars));
        // The after text is appended raw and is not interpolated, so "throw $e;" lands straight
        // after the filled template.
        if (vars.containsKey("after")) {
            code.append(vars.get("after"));
        }
        vars.put("hook", code.toString());
        return interpolate(layoutTemplate, vars);
    }

    private String read(String name) throws IOException {
        InputStream input = null;

        try {
            // The name "jsp_servlet/framework_route" resolves to
            // io/selnolor/hook_templates/jsp_servlet/framework_route.java.
            input = ClassLoader.getSystemClassLoader().getResourceAsStream(TEMPLATES_ROOT + name + ".java");
            return Util.toString(input);
        } finally {
            if (input != null) input.close();
        }
    }

    /**
     * Replaces each {{key}} with its value verbatim, and placeholders with no matching key stay as
     * written; for example, "x = {{code}};" with code=$2 becomes "x = $2;".
     */
    private String interpolate(String in, Map<String,String> vars) {
        String out = in;
        for (Map.Entry<String,String> e : vars.entrySet()) {
            out = out.replace("{{" + e.getKey() + "}}", e.getValue());
        }
        return out;
    }
}
