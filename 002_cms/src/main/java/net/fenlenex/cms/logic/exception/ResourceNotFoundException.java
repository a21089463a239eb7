/*
 * Checked exception type with no message or cause; it has only the implicit no-argument
 * constructor.
 */
package net.fenlenex.cms.logic.exception;

public class ResourceNotFoundException extends Exception
{
}
