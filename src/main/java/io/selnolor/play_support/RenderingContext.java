/*
 * Marks a rendered Play value as a template variable while keeping its type when it is unescaped
 * Html. wrapVar marks the String.valueOf form of the value; a value that is not
 * play.twirl.api.Html, or Html whose escape field is true, comes back as the plain marked String.
 * Html with escape false is rebuilt through its class's String constructor around the marked text.
 * Reflection failures are logged and fall back to escaping or to the plain String.
 */
package io.selnolor.play_support;

import io.selnolor.Template;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Play specific RenderingContext, with support for twirl's Html class */
public class RenderingContext extends io.selnolor.RenderingContext {
    private static final Logger logger = Logger.getLogger(RenderingContext.class.getName());

    public RenderingContext(Template mainTemplate) {
        super(mainTemplate);
    }

    public Object wrapVar(String code, Template template, int line, int column, Object renderedObject) {
        String wrapped = super.wrapVar(code, template, line, column, String.valueOf(renderedObject));
        if (shouldEscape(renderedObject)) {
            // Value still gets escaped, so the plain wrapped String is returned
            return wrapped;
        } else {
            // Unescaped Html: rebuild an instance of the same class around the wrapped text
            return raw(wrapped, renderedObject.getClass());
        }
    }


    private Object raw(String text, Class htmlClass) {
        try {
            // Only a public constructor taking exactly one String is found; if none exists or it
            // fails, the marked text is returned as a plain String.
            Constructor ctor = htmlClass.getConstructor(String.class);
            ctor.setAccessible(true);
            return ctor.newInstance(text);
        } catch (ReflectiveOperationException e) {
            logger.log(Level.WARNING, "Error creating an instance of " + htmlClass.getName(), e);
            return text;
        }
    }


    /**
     * The class name must equal play.twirl.api.Html exactly, so subclasses and all other types
     * count as escaped, as does a failed field read.
     */
    private boolean shouldEscape(Object object) {
        try {
            if (object.getClass().getName().equals("play.twirl.api.Html")) {
                Field escapeField = object.getClass().getDeclaredField("escape");
                escapeField.setAccessible(true);
                return escapeField.getBoolean(object);
            } else {
                return true;
            }
        } catch (ReflectiveOperationException e) {
            logger.log(Level.WARNING, "Error getting `escape` field value", e);
            return true;
        }
    }
}
