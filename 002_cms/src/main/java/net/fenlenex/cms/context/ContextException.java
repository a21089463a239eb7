/*
 * Unchecked, message-free exception thrown when no context is bound to the thread.
 */
package net.fenlenex.cms.context;

public class ContextException extends RuntimeException {
}
