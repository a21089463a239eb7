/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package net.fenlenex.cms.base.exception;

public class GenericException extends Exception {

}
