/*
 * Wraps one string value on an Element; setValue stores a new copy of any non-null string, and
 * both comparisons delegate to String.equals.
 */
package net.fenlenex.cms.kernel;

/** Container for System Tokens Access Tokens*/

public class Token extends Element {

  private String value;

  public Token(){
    this(null);
  }

  public Token(String value){
    this.setValue(value);
  }

  public String getValue(){
    return value;
  }

  public void setValue(String value){
    if(value==null)
      this.value = null;

    else
      this.value = new String(value);
  }

  /**
   * Throws NullPointerException when this token's value is null.
   */
  public boolean sameValueAs(Token token){
    return value.equals(token.getValue());
  }

  public boolean equalsValue(String _value){
    return value.equals(_value);
  }

}
