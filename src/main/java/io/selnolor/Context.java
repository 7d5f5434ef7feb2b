package io.selnolor;

import io.selnolor.deps.org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
   A Context key is a hash used to identify a set of stack trace elements, which makes it useful as the basis for a profile.
   The more specific a context is, the potentially more data we can collect to help profile expected usage, but if the
   context is too specific, then we may never have enough samples to profile.

   The stack is broken into two variations: strict and loose. The strict stack includes line numbers and class file
   digests, so it should change if the code changes at all. The loose stack uses only file, class and method names,
   which are not likely to change unless the method signature changes.
 */
public class Context {
  private String strictStack;
  private String looseStack;
  private String strictKey;
  private String looseKey;

  /**
   * Both caches are bounded LRU maps wrapped with synchronizedMap because they are static and
   * shared across threads. Get and put are separate calls, so two threads may compute the same
   * entry, and the later put wins.
   */
  private static Map<Integer, Context> contextsCache = Collections.synchronizedMap(new LRUCache<Integer, Context>(1000));
  private static Map<String, String> classDigestsCache = Collections.synchronizedMap(new LRUCache<String, String>(10000));
  /**
   * Frames from com.sun, sun, java, javax and org.apache.tomcat.jdbc classes are left out of both
   * stacks.
   */
  private static Pattern ignoredPackagesPattern = Pattern.compile("^(com\\.sun|org\\.apache\\.tomcat\\.jdbc|sun|javax?)\\.");

  public Context(StackTraceElement[] stackElements, String additionalElement) {
    computeKeys(stackElements, additionalElement);
  }

  /**
   * Frames of Context itself are skipped so its own getCurrent frames never enter the keys.
   * additionalElement, when given, is the first line, and lines are joined with newlines. A strict
   * line is file:line:class.method:digest, as in Foo.java:42:a.Foo.run:<sha1>, and the loose line
   * drops the line number and digest, as in Foo.java:a.Foo.run.
   */
  private void computeKeys(StackTraceElement[] stackElements, String additionalElement) {
    StringBuilder strict = new StringBuilder();
    StringBuilder loose = new StringBuilder();
    String thisClassName = this.getClass().getName();
    if(additionalElement != null) {
      strict.append(additionalElement);
      loose.append(additionalElement);
    }
    for(StackTraceElement e : stackElements) {
      if(!e.getClassName().equals(thisClassName) && !ignoredPackagesPattern.matcher(e.getClassName()).find()) {
        if(strict.length() > 0) strict.append("\n");
        strict.append(e.getFileName());
        strict.append(":");
        strict.append(e.getLineNumber());
        strict.append(":");
        strict.append(e.getClassName());
        strict.append(".");
        strict.append(e.getMethodName());
        strict.append(":");
        strict.append(getClassFileDigest(e.getClassName()));
        if(loose.length() > 0) loose.append("\n");
        loose.append(e.getFileName());
        loose.append(":");
        loose.append(e.getClassName());
        loose.append(".");
        loose.append(e.getMethodName());
      }
    }
    strictStack = strict.toString();
    looseStack = loose.toString();
    strictKey = DigestUtils.sha1Hex(strictStack);
    looseKey = DigestUtils.sha1Hex(looseStack);
  }

  public String getStrictKey() {
    return this.strictKey;
  }

  public String getLooseKey() {
    return this.looseKey;
  }

  public String getStrictStack() {
    return this.strictStack;
  }

  public String getLooseStack() {
    return this.looseStack;
  }

  /**
   * True only when there is no additional element and every frame was filtered out, in which case
   * the loose stack is empty too.
   */
  public boolean isEmpty() {
    return strictStack.isEmpty();
  }

  public Map<String, String> toMap() {
    Map<String, String> map = new HashMap();
    map.put("context_key", strictKey);
    map.put("loose_context_key", looseKey);
    map.put("stack", strictStack);
    return map;
  }

  public Map<String, String> looseToMap() {
    Map<String, String> map = new HashMap();
    map.put("context_key", looseKey);
    map.put("stack", looseStack);
    return map;
  }

  /**
   * The cache key adds additionalElement's hash to the hash of the whole stack, including frames
   * that are filtered out later. A Context is built only on a miss.
   */
  public static Context getCurrent(String additionalElement) {
    StackTraceElement[] stack = new Throwable().getStackTrace();
    int hashCode = Arrays.hashCode(stack);
    if(additionalElement != null) hashCode += additionalElement.hashCode();
    Context context = contextsCache.get(hashCode);
    if(context == null) {
      context = new Context(stack, additionalElement);
      contextsCache.put(hashCode, context);
    }
    return context;
  }

  public static Context getCurrent() {
    return getCurrent(null);
  }

  /**
   * A failed lookup is cached as an empty digest, so that class file is not looked up again.
   */
  public static String getClassFileDigest(String className) {
    String digest = classDigestsCache.get(className);
    if(digest == null) {
      digest = digestClassFile(className);
      classDigestsCache.put(className, digest);
    }
    return digest;
  }

  /**
   * Nested class names keep their $, so a.B$C reads a/B$C.class. The value returned by
   * ignoreHooks() is restored in finally around the lookup only, even if the lookup throws. A
   * missing resource or a read error gives an empty digest.
   */
  private static String digestClassFile(String className) {
    String classFile = className.replaceAll("\\.", "/") + ".class";
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Request request = Request.getCurrent();
    InputStream in = null;
    boolean wasIgnoring = false;
    if(request != null) wasIgnoring = request.ignoreHooks();
    try {
      in = loader.getResourceAsStream(classFile);
    } finally {
      if(request != null) request.setIgnoreHooks(wasIgnoring);
    }
    if(in == null) {
      return "";
    } else {
      try {
        try {
          return DigestUtils.sha1Hex(in);
        } finally {
          in.close();
        }
      } catch(IOException e) {
        return "";
      }
    }
  }
}
