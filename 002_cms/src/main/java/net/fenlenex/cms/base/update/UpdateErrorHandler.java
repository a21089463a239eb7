package net.fenlenex.cms.base.update;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import net.fenlenex.cms.logic.util.Log2;

/**
 * Error handler for parsing update xml files, logs every problem for the UpdateBase class.
 */
class UpdateErrorHandler implements ErrorHandler {

	/**
	 * Resolved on first use and then cached. Every problem is logged under UpdateBase, not this
	 * class.
	 */
	static Class updateBaseClass;
	
	public void warning(SAXParseException exception) throws SAXException {
		// No handler method rethrows, so validation problems are only logged.
		Log2.log(Log2.WARN_LEVEL, updateBaseClass == null? updateBaseClass = classForName("net.fenlenex.cms.base.UpdateBase") : updateBaseClass, exception);
	}

	public void error(SAXParseException exception) throws SAXException {
		Log2.log(Log2.ERROR_LEVEL, updateBaseClass == null? updateBaseClass = classForName("net.fenlenex.cms.base.UpdateBase") : updateBaseClass, exception);
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		Log2.log(Log2.FATAL_LEVEL, updateBaseClass == null? updateBaseClass = classForName("net.fenlenex.cms.base.UpdateBase") : updateBaseClass, exception);
	}
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// Turns a missing UpdateBase into an unchecked Error.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
