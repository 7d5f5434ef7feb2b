/*
 * A template with its file and SHA set at construction, plus a helper that hashes a template
 * stream and returns null on a read failure.
 */
package io.selnolor;

import io.selnolor.deps.org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CompiledTemplate extends Template {
    /**
     * Uses Template's class name, so warnings appear under that logger.
     */
    private static final Logger logger = Logger.getLogger(Template.class.getName());

    public CompiledTemplate(String name, String file, String sha) {
        super(name);

        setFile(file);
        setSha(sha);
    }

    /**
     * The file defaults to the template name.
     */
    public CompiledTemplate(String name, String sha) {
        this(name, name, sha);
    }

    /**
     * Reads the stream to its end and returns its SHA-1 as hex. On an IOException it logs a
     * warning and returns null. The stream is closed in every case, and a failure to close is
     * ignored.
     */
    public static String computeShaOrNull(InputStream in) {
        try {
            return DigestUtils.sha1Hex(in);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Failed to compute template sha", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // noop
            }
        }
    }
}
