/*
 * Supplies log4j with a new BIDLogger whenever a requested name has no logger yet; the static
 * lookups in BIDLogger pass this factory in.
 */
package no.quanevan.server.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class BIDLoggerFactory implements LoggerFactory {

	/* (non-Javadoc)
	 * @see org.apache.log4j.spi.LoggerFactory#makeNewLoggerInstance(java.lang.String)
	 */
	public Logger makeNewLoggerInstance(String name) {
		return new BIDLogger(name);
	}

}
