/*
 * Checks how Config takes its settings: a properties file, prefixed system properties and
 * environment variables are loaded in turn, later loads overriding earlier ones, and each value is
 * converted to the type of the setting it names. It also covers unknown names being skipped, bad
 * values refused with IOException, and how the active, disabled and enabled plugin lists combine.
 */
package io.selnolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.junit.Test;

public class ConfigTest {
    /**
     * Builds Properties from alternating name and value arguments; an odd count throws on the last
     * name.
     */
    private static Properties properties(String... pairs) {
        Properties properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.setProperty(pairs[i], pairs[i + 1]);
        }
        return properties;
    }

    @Test
    public void laterSourcesWinAndValuesTakeTheirFieldTypes() throws IOException {
        Config config = new Config();
        config.load(properties("key", "file", "secret", "file-secret", "httpTimeout", "5", "readyTimeout", "1500",
                "devMode", "TRUE", "debugMode", "yes", "logLevel", "fine", "helloUrl", "https://localhost:1/",
                "pluginsEnabled", "a, b,c", "vmData.limits.max", "10", "vmData.flag", "true", "vmData.name", "x"));
        // Second source: only names carrying the io.selnolor. prefix are expected to apply, with
        // it stripped, so vmData.name becomes y.
        config.load(properties("io.selnolor.key", "system", "io.selnolor.vmData.name", "y", "other.key", "z",
                "io.selnolor.config.file", "ignored"), "io.selnolor.");
        Map<String, String> env = new HashMap<String, String>();
        // Variables after the prefix match either as upper snake case, KEY and HTTP_PROXY_HOST, or
        // by the setting's own name, maxReportSize; HOME has no prefix.
        env.put("IMMUNIO_KEY", "env");
        env.put("IMMUNIO_HTTP_PROXY_HOST", "proxy");
        env.put("IMMUNIO_maxReportSize", "7");
        env.put("HOME", "/root");
        config.loadFromEnv(env);

        // key was set by all three loads; the environment, loaded last, wins.
        assertEquals("env", config.getKey());
        assertEquals("file-secret", config.getSecret());
        assertEquals("proxy", config.getHTTPProxyHost());
        assertEquals(7, config.getMaxReportSize());
        assertEquals(5, config.getHTTPTimeout());
        assertEquals(1500L, config.getReadyTimeout());
        assertTrue(config.isDevMode());
        // devMode TRUE reads as true but debugMode yes reads as false, so case is ignored and yes
        // is not taken as true.
        assertEquals(false, config.isDebugMode());
        assertEquals(Level.FINE, config.getLogLevel());
        assertEquals(new URL("https://localhost:1/"), config.getHelloURL());
        // The comma list a, b,c is split and trimmed.
        assertEquals(Arrays.asList("a", "b", "c"), config.getPluginsEnabled());
        assertEquals("y", config.getVMData().get("name"));
        // Dotted vmData names build nested maps with typed values: limits.max becomes Integer 10
        // inside the limits map, flag a Boolean.
        assertEquals(Integer.valueOf(10), ((Map<?, ?>) config.getVMData().get("limits")).get("max"));
        assertEquals(Boolean.TRUE, config.getVMData().get("flag"));
    }

    @Test
    public void unknownNamesAreSkippedAndBadValuesRefused() throws IOException {
        Config config = new Config();
        // noSuchSetting and logger are passed over without an error, and key in the same load
        // still applies.
        config.load(properties("noSuchSetting", "1", "logger", "x", "key", "kept"));
        assertEquals("kept", config.getKey());

        // A malformed URL and a bare vmData value each make load throw IOException.
        for (String[] bad : new String[][] {{"helloUrl", "not a url"}, {"vmData", "1"}}) {
            try {
                config.load(properties(bad));
                fail("accepted " + bad[0]);
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void pluginsNeedCodeProtectionAndEnabledWinsOverDisabled() throws IOException {
        Config config = new Config();
        config.load(properties("pluginsActive", "a, b", "pluginsDisabled", "b", "pluginsEnabled", "b, c"));
        // Until code protection plugins are switched on, no plugin is enabled at all.
        assertTrue(config.compileEnabledPlugins().isEmpty());

        config.setCodeProtectionPluginsEnabled(true);
        // Active a, b less disabled b, plus enabled b, c gives a, b, c: b stays because enabled
        // wins over disabled.
        assertEquals(Arrays.asList("a", "b", "c"), config.compileEnabledPlugins());
    }
}
