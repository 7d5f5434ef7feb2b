/*
 * Inserts the file_io hook at the start of FileOutputStream's constructor taking a File and a
 * boolean, passing a fixed method name as its argument.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtConstructor;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/** Hooks the FileOutputStream(File, boolean) constructor for file I/O reporting
 */
public class FileOutputStreamTransformer extends SingleClassTransformer {
    private static final String CLASS = "java.io.FileOutputStream";

    public FileOutputStreamTransformer() {
        super(CLASS);
    }

    public String getCategory() {
        return "File I/O";
    }

    public String[] getHooks() {
        return new String[]{"file_io"};
    }

    protected void transformClass(CtClass klass) throws CannotCompileException, NotFoundException {
        Map<String, String> args = new HashMap<String, String>();
        args.put("method", "java.io.FileOutputStream.<init>");

        // The parameter types must match in order; "boolean" is resolved by the class pool to the
        // primitive type.
        CtConstructor constructor = klass.getDeclaredConstructor(new CtClass[]{
                classPool.get("java.io.File"),
                classPool.get("boolean")
        });
        insertHookBefore(constructor, "file_io", args);
    }
}
