package net.fenlenex.cms.logic;

/**
 * Base codes used for Actions
 */
public class Codes {
  /** Default value, not defined special purpose */
  public static final int NONE = 0;
  
  /** first value */
  public static final int FIRST = 1;
  
  /** third value */
  public static final int THIRD = 3;
  
  /** second value */
  public static final int SECOND = 2;
  
  /** fourth value */
  public static final int FOURTH = 4;
  
  /** fifth value */
  public static final int FIFTH = 5;

  /** Value used for setting a flag */
  public static final boolean ENABLED = true;

  /** Value used for clearing a flag */
  public static final boolean DISABLED = false;

  /** Value used for undefined index */
  public static final int UNSET = -1;
}
