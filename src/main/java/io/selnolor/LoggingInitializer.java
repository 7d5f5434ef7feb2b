/*
 * Configures java.util.logging from Config. The logger of the agent's package and a separate
 * defence logger each get a single handler that writes to the console, to a file or nowhere, at
 * the configured level, and neither passes records up to parent handlers.
 */
package io.selnolor;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggingInitializer {
	private Config config;

	public LoggingInitializer(Config config) {
		this.config = config;
	}

	/**
	 * Sets up logging handlers for log and defenceLog using the
	 * initial config.
	 */
	public void initialize(Logger logger, Logger defenceLogger) throws IOException {
		Handler topHandler = createHandler(config.getLogFile(), config.getLogLevel());
		// Configures the package logger rather than the logger passed in, so loggers under that
		// package reach this handler through their parent chain.
		Logger topLogger = Logger.getLogger(Agent.class.getPackage().getName());
		topLogger.setLevel(config.getLogLevel());
		// Without this, records would also reach the root logger's handlers and could print twice.
		topLogger.setUseParentHandlers(false);
		topLogger.addHandler(topHandler);

		Handler defenceHandler = createHandler(config.getDefenceLogFile(), config.getDefenceLogLevel());
		defenceLogger.setLevel(config.getDefenceLogLevel());
		defenceLogger.setUseParentHandlers(false);
		defenceLogger.addHandler(defenceHandler);

		logger.log(Level.INFO, "Initialized agent version {0}", Agent.getVersion());
		logger.log(Level.INFO, "Loaded config from {0}", config.getSource());
		logger.log(Level.FINE, "Using config {0}", config);
	}

	private Handler createHandler(String file, Level level) throws IOException {
		Handler handler;
		// A null path yields a console handler set to OFF, which silences output. The literal
		// "STDERR" logs to the console, since ConsoleHandler writes to System.err. Any other value
		// is a file path whose parent directories are created, and the file is appended to rather
		// than truncated.
		if (file == null) {
			handler = new ConsoleHandler();
			handler.setLevel(Level.OFF);
		} else if (file.equals("STDERR")) {
			handler = new ConsoleHandler();
			handler.setLevel(level);
		} else {
			File logFile = new File(file);
			File parentDir = logFile.getParentFile();
			if (parentDir != null) {
				parentDir.mkdirs();
			}
			handler = new FileHandler(logFile.getAbsolutePath(), true);
			handler.setLevel(level);
		}
		handler.setFormatter(new SimpleFormatter());
		return handler;
	}
}
