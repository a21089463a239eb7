/*
 * Checked exception with no body, signalled only through its type.
 */
package net.fenlenex.cms.base.exception;

public class SiteLanguageExistsException extends Exception {

}
