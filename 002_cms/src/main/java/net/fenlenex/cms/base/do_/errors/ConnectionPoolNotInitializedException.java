/*
 * Checked exception carrying nothing beyond Exception; only the default constructor exists.
 */
package net.fenlenex.cms.base.do_.errors;

public class ConnectionPoolNotInitializedException extends Exception {

}
