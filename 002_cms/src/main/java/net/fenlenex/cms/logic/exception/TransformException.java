/*
 * Checked exception that carries only a message, with no underlying cause attached.
 */
package net.fenlenex.cms.logic.exception;

public class TransformException extends Exception
{
    public TransformException(String msg)
    {
        super(msg);
    }
}
