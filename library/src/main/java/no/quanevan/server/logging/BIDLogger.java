/*
 * Subclasses the log4j Logger so that both static lookups pass one shared BIDLoggerFactory, which
 * makes log4j create BIDLogger instances for names that have no logger yet.
 */
package no.quanevan.server.logging;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class BIDLogger extends Logger {

	static String FQCN = BIDLogger.class.getName() + ".";
	private static BIDLoggerFactory bidLoggerFactory = new BIDLoggerFactory();

	public BIDLogger(String name) {
		super(name);
	}

	public static Category getInstance(String name) {
		return Logger.getLogger(name, bidLoggerFactory);
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name, bidLoggerFactory);
	}

}
