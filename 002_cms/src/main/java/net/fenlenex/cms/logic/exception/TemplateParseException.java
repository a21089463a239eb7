/*
 * Checked exception that carries only a message, with no underlying cause attached.
 */
package net.fenlenex.cms.logic.exception;

public class TemplateParseException extends Exception
{
  public TemplateParseException(String msg)
  {
    super(msg);
  }
}
