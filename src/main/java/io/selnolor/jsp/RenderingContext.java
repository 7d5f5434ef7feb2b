package io.selnolor.jsp;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** JSP rendering context. The static methods receive the current page
    context object (or JspContextWrapper), and each PageContext keeps a reference to its RenderingContext.
 */
public class RenderingContext extends io.selnolor.RenderingContext {
    /**
     * Set by setVarLocation and read by markVarStart and wrapVar. It is never reset, so it applies
     * to later variables until changed.
     */
    private String nextVarFile = null;
    private int nextVarLine = 0;

    /**
     * Keyed by file name. The first template registered for a file wins, and later ones with
     * another sha are ignored.
     */
    private Map<String, Template> knownTemplates = new HashMap<String, Template>();

    public RenderingContext(Template mainTemplate) {
        super(mainTemplate);
        // Registers the main template so its own file resolves in getTemplate.
        registerTemplate(mainTemplate);
    }


    /** Get RenderingContext from current JspContext */
    public static RenderingContext getFromPageContext(Object jspContext) {
        // Proxied page contexts implement PageContext.
        if (jspContext instanceof PageContext) {
            PageContext pageContext = (PageContext) jspContext;
            return pageContext.__immunio_getRenderingContext();
        } else if (jspContext.getClass().getName().equals("org.apache.jasper.runtime.JspContextWrapper")) {
            // The wrapper keeps the invoking page context in a field
            try {
                // Recursion follows nested wrappers until a proxied PageContext is reached. A null
                // field value throws NullPointerException at getClass.
                Field wrappedContextField = jspContext.getClass().getDeclaredField("invokingJspCtxt");
                wrappedContextField.setAccessible(true);
                return getFromPageContext(wrappedContextField.get(jspContext));
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("Can't get template from " + jspContext + ", invokingJspCtxt field not found");
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Can't get template from " + jspContext + ", can't access field");
            }
        } else {
            // Any other context type is rejected.
            throw new IllegalArgumentException("Can't get template from " + jspContext);
        }
    }

    /** Sets the variable location on the rendering context of the given JSP context */
    public static void setVarLocation(Object jspContext, String file, int line) {
        RenderingContext renderingContext = getFromPageContext(jspContext);
        renderingContext.setVarLocation(file, line);
    }


    /** Registers a template on the rendering context of the given JSP context */
    public static void registerTemplate(Object jspContext, String file, String sha) {
        RenderingContext renderingContext = getFromPageContext(jspContext);
        renderingContext.registerTemplate(new Template(file, sha));
    }

    /** Adds template of `file` to list of known templates for current page context
     */
    public void registerTemplate(Template template) {
        if (!knownTemplates.containsKey(template.getFile())) {
            knownTemplates.put(template.getFile(), template);
        }
    }

    /**
     * Returns null for a file name never registered.
     */
    private Template getTemplate(String name) {
        return knownTemplates.get(name);
    }


    /** Set file and line used for next variable call. */
    public void setVarLocation(String file, int line) {
        this.nextVarFile = file;
        this.nextVarLine = line;
    }


    /**
     * Mark the begin of a new variable at the current variable location.
     */
    public String markVarStart(String code, int templateId) {
        // Uses the location from the last setVarLocation call.
        return super.markVarStart(code, getTemplate(nextVarFile), nextVarLine, templateId);
    }


    /** Wraps code & var with variable marks and registers with supplied data */
    public String wrapVar(String code, Object rendered, int templateId) {
        // rendered becomes text through String.valueOf, so null is recorded as "null"; a char[] gives its chars.
        String text = rendered instanceof char[] ? new String((char[]) rendered) : String.valueOf(rendered);
        return super.wrapVar(code, getTemplate(nextVarFile), nextVarLine, templateId, text);
    }


    /**
     * Line is ignored; e.g. column 7 gives "7".
     */
    protected String makeTemplateId(int line, int column) {
        // Column carries the template id here
        return String.valueOf(column);
    }
}
