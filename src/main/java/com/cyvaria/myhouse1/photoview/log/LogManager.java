package com.cyvaria.myhouse1.photoview.log;

public final class LogManager {

	/**
	 * Default logger
	 */
	private static Logger logger = new LoggerDefault();

	/**
	 * Set preferred logger
	 * 
	 * @param logger
	 */
	public static void setLogger(Logger logger) {
		// Stored as given, so null is returned by getLogger.
		LogManager.logger = logger;
	}

	/**
	 * Returns the logger
	 * 
	 * @return logger
	 */
	public static Logger getLogger() {
		return logger;
	}

}
