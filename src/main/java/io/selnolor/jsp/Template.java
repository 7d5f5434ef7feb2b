/*
 * Names a JSP template by file and sha, adding nothing to CompiledTemplate.
 */
package io.selnolor.jsp;

import io.selnolor.CompiledTemplate;

public class Template extends CompiledTemplate {
    public Template(String name, String sha) {
        super(name, sha);
    }
}
