// Stand-in for the platform's log factory: java.util.logging, info at FINE, errors at SEVERE.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		Logger logger = Logger.getLogger(type.getName());
		return new Log() {
			@Override
			public void info(String message) {
				// Info messages go to FINE, which java.util.logging hides by default, unlike the
				// platform log.
				logger.fine(message);
			}

			@Override
			public void info(String format, Object... args) {
				if (logger.isLoggable(Level.FINE)) {
					String text = format;
					for (Object arg : args) {
						text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
					}
					logger.fine(text);
				}
			}

			@Override
			public void error(String message, Throwable t) {
				logger.log(Level.SEVERE, message, t);
			}
		};
	}
}
