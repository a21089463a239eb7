/*
 * Checked exception with only the implicit no-argument constructor and no message.
 */
package net.fenlenex.cms.base.do_.errors;

public class CoreException extends Exception {

}
