/*
 * Checked exception that carries only a message string to its caller.
 */
package net.fenlenex.cms.logic.exception;

public class LogicException extends Exception
{
    public LogicException(String msg)
    {
        super(msg);
    }

}
