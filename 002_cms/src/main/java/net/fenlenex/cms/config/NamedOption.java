/*
 * Describes a configuration option by its name and four flags: persistent, encoded, attributed and
 * hidden. Instances come only from the static factories, and each one sets persistent to true.
 * Equality and hashCode use the name alone, so two options with the same name but different flags
 * are equal. The setters are package-private, so only code in this package can change an option
 * after it is built.
 */
package net.fenlenex.cms.config;

public class NamedOption
  implements Comparable
{
  private String name;
  private boolean persistent = true;
  private boolean encoded = false;
  private boolean attributed = false;
  private boolean hidden = false;

  private NamedOption(String name, boolean persistent, boolean encode, boolean attributed, boolean hidden) {
    setName(name);
    setPersistent(persistent);
    setEncoded(encode);
    setAttributed(attributed);
    setHidden(hidden);
  }

  public static NamedOption create(String name)
  {
    return new NamedOption(name, true, false, false, false);
  }

  public static NamedOption createEncoded(String name)
  {
    return new NamedOption(name, true, true, false, false);
  }

  public static NamedOption createAttributed(String name)
  {
    return new NamedOption(name, true, false, true, false);
  }

  /**
   * This is the only factory that lets the caller choose the encoded flag; the hidden flag is set
   * to true.
   */
  public static NamedOption createHidden(String name, boolean encode)
  {
    return new NamedOption(name, true, encode, false, true);
  }

  String getName()
  {
    return this.name;
  }

  boolean isPersistent()
  {
    return this.persistent;
  }

  boolean isEncoded()
  {
    return this.encoded;
  }

  void setName(String name) {
    this.name = name;
  }

  void setPersistent(boolean persistent) {
    this.persistent = persistent;
  }

  void setEncoded(boolean encoded) {
    this.encoded = encoded;
  }

  boolean isAttributed()
  {
    return this.attributed;
  }

  void setAttributed(boolean attributed) {
    this.attributed = attributed;
  }

  public boolean isHidden()
  {
    return this.hidden;
  }

  void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    // Only the names are compared; the flags are ignored.
    return ((NamedOption)obj).getName().equals(this.name);
  }

  // Orders by name, compared from the other option's side
  public int compareTo(Object obj)
  {
    int result = -1;
    // Options named "a" and "b" give "b".compareTo("a"), which is positive, so "a" sorts after "b"
    // and sorting is by descending name. A null or non-NamedOption argument fails equals and
    // instanceof, and a ClassCastException is thrown.
    if (equals(obj)) result = 0; else if (obj instanceof NamedOption)
      result = ((NamedOption)obj).getName().compareTo(this.name);
    else {
      throw new ClassCastException();
    }
    return result;
  }

  public int hashCode()
  {
    return this.name.hashCode();
  }

  public String toString()
  {
    // The hidden flag is not included in this text.
    return getClass() + 
      "[name = " + getName() + 
      ", persistent = " + isPersistent() + 
      ", encode = " + isEncoded() + 
      ", attribute = " + isAttributed() + 
      "]";
  }
}
