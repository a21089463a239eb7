package net.fenlenex.cms.logic;

/**
 * States are currently supported by the system and their hardcoded values
 */
public class StateMasks {
  /**
   * A mask which defines simple state:
   * FullAccess-DefaultPriority-DefaultSizeLimit-AllFlags1 and AllFlags0 are
   * clear so:<br>
   * Not archived, not unpublished, not shadowed, not constrained and not
   * approved. <br>No access group. Time limits: begin date 1970
   * end date never<br>
   */
  private static final long DEFAULT_MASK = 24576l; /* this is a short mask 0x6000*/

  /**
   * A basic mask which defines no access and 0 priority:
   * <OL>
   * <li>Approved and published</li>
   * <li>No access group. Read opened. Edit restricted. Full access restricted.</li>
   * <li>Time limits: begin date 1970 end date never</li>
   * </OL>
   */
  private static final long BASE_MASK = 16801824l;

  /*
   * Preconfigured STATES
   */

  /**
   * State 1: Read access Priority: default Size limit: default
   */
  public static final long STATE_1 = 8445955l;

  /**
   * State 2: Full access Priority: default Size limit: default
   */
  public static final long STATE_2 = 51080174l;

  /**
   * State 4: None access Priority: default Size limit: default
   */
  public static final long STATE_4 = 16803944l;

  /**
   * State 3: Edit access Priority: default Size limit: default
   */
  public static final long STATE_3 = 17459302l;

  /**
   * State 5: None access Priority: 0 Size limit: default
   */
  public static final long STATE_5 = 16802656l;

  /**
   * State 6: Inactive none access Priority: 0 Size limit: default
   */
  public static final long STATE_6 = 16804192l;

  /**
   * State 7: Archived none access Priority: 0 Size limit: default
   */
  public static final long STATE_7 = 16803936l;

  /**
   * State 8: Unpublished none access Priority: 0 Size limit: default
   */
  public static final long STATE_8 = 16803840l;

}
