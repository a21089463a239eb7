/*
 * Unchecked argument exception carrying a fixed invalid-resource-type message.
 */
package net.fenlenex.cms.view.actions;

public class InvalidResousesTypeException extends IllegalArgumentException
{

  public InvalidResousesTypeException()
  {
    super("Invalid resource type");
  }

}
