/*
 * Unchecked exception carrying a message, so callers need not declare or catch it.
 */
package net.fenlenex.cms.logic.exception;

public class LogicRuntimeException extends RuntimeException
{
    public LogicRuntimeException(String msg){ super(msg);
    }
}
