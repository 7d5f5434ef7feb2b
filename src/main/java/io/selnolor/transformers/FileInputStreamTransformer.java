/*
 * Inserts the file_io hook at the start of FileInputStream's constructor that takes a File,
 * passing a fixed method name as its argument.
 */
package io.selnolor.transformers;

import io.selnolor.deps.javassist.CannotCompileException;
import io.selnolor.deps.javassist.CtClass;
import io.selnolor.deps.javassist.CtConstructor;
import io.selnolor.deps.javassist.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/** Hooks the FileInputStream(File) constructor for file I/O reporting
 */
public class FileInputStreamTransformer extends SingleClassTransformer {
    private static final String CLASS = "java.io.FileInputStream";

    public FileInputStreamTransformer() {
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
        // <init> is the JVM name for a constructor.
        args.put("method", "java.io.FileInputStream.<init>");

        // The lookup needs a constructor with exactly one File parameter and throws
        // NotFoundException if there is none.
        CtConstructor constructor = klass.getDeclaredConstructor(new CtClass[]{
                classPool.get("java.io.File")
        });
        insertHookBefore(constructor, "file_io", args);
    }
}
