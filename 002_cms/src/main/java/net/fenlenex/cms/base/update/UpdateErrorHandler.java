/*
 * Sends SAX parse warnings, errors and fatal errors to the log at matching levels.
 */
package net.fenlenex.cms.base.update;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import net.fenlenex.cms.base.UpdateBase;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Error handler for parsing update xml files, logs every problem for the UpdateBase class.
 */
class UpdateErrorHandler implements ErrorHandler {

	public void warning(SAXParseException exception) throws SAXException {
		Log2.log(Log2.WARN_LEVEL, UpdateBase.class, exception);
	}

	/**
	 * Returning without throwing lets the parser continue after a validation error, so invalid
	 * update files still load.
	 */
	public void error(SAXParseException exception) throws SAXException {
		Log2.log(Log2.ERROR_LEVEL, UpdateBase.class, exception);
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		Log2.log(Log2.FATAL_LEVEL, UpdateBase.class, exception);
	}

}
