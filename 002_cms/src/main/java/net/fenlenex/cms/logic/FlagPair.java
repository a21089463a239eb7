package net.fenlenex.cms.logic;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * <p>Full set of the bitwise flags used in the system. All of them are available
 * </p>
 * <p>
 * Provides static methods for working with page states.
 */
public class FlagPair implements Serializable{
	/**
	 * A fixed id keeps already serialized instances readable.
	 */
	static final long serialVersionUID = -1671153485012952470l;
	/**
	 * A bit set in allowed is allowed, a bit set in denied is denied, and a bit set in neither is
	 * undefined. setAllowDeny and setMasks never leave a bit in both masks, but the two-argument
	 * constructor stores its values as given.
	 */
	private long allowed;
	private long denied;

	/** Page status flag. If set the page is archived */
	public static final long  BIT_15 = 0x00008000;
	/** Page status flag. If set the Read access is allowed */
	public static final long  BIT_1 = 0x00000002;
	/** Page status flag. If set then the page is not unpublished ie online but
  may not be approved */
	public static final long  BIT_16 = 0x00010000;
	/** Page status flag. If set the page is shadowed */
	public static final long  BIT_17 = 0x00020000;
	/** Page status flag. The page has date constraints */
	public static final long  BIT_18 = 0x00040000;
	/** Page status flag. If set the page is approved by a user */
	public static final long  BIT_19 = 0x00080000;
	/** Page status flag. If set the Edit access is allowed */
	public static final long  BIT_2 = 0x00000004;
	/** Page status flag. If set but Edit is not set then Delete is not allowed */
	public static final long  BIT_3 = 0x00000008;
	/** Page status flag. If set then Full Access is allowed*/
	public static final long  BIT_4 = 0x00000010;
	/** Page status flag. If set the Read is restricted, i.e. explicitly denied. */
	public static final long  BIT_5 = 0x00000020;
	/** Page status flag. If set the Edit is restricted, i.e. explicitly denied. */
	public static final long  BIT_0 = 0x00000001;
	/** Page status flag. If set the Editor has access control enabled */
	public static final long  BIT_7 = 0x00000080;
	/** Page status flag. If set the Editor has maximum size limit set */
	public static final long  BIT_6 = 0x00000040;
	/** Page status flag. If set the Full Access is restricted,ie explicitly denied. */
	public static final long  BIT_8 = 0x00000100;
	/** Page status flag. If this bit pair is set we have restriction for page size */
	public static final long BITS_8_9 = 0x00000300;

	/** Page status flag. If set the  page is unpublished ie offline */
	public static final long  BIT_11 = 0x00000800;
	/** Page status flag. If set the access control is on and there is no access group set */
	public static final long  BIT_13 = 0x00002000;
	/** Page status flag. If set the page cannot be used by anyone due to date constraints*/
	public static final long  BIT_14 = 0x00004000;
	/** Page status flag. If set the page can be used for syndication feed retrieval */
	public static final long  BIT_23 = 0x00800000;
	/** Page status flag. A set flag signalizes that this is shadow page. */
	public static final long  BIT_24 = 0x01000000;
	/** Page status flag. Valid only for shadow pages, through this flag is set
	 * to true reverse sync by callback is stoped.*/
	public static final long  BIT_25 = 0x02000000;
	/** Mask for getting priority value */
	public static final int MASK_LOW3 = 0x07;
	/** Mask for getting priority value */
	public static final int MASK_LOW2 = 0x03;

	/** Page status flag. Editor preferenceThis flag defines initial level in tree to display.*/
	public static int initialLevel = 1;

	/** Page status flag. Editor preference.This flag defines initial display - 1 for simple, 2 for detail. */
	public static int initialMode = 2;

	/** Page status flag. Access If set the page is shadowed */
	public static final long  BIT_24_ALIAS = 0x01000000;

	/** This combination of flags can be checked for validity of direct access criteria*/
	public static final long  MASK_PRIMARY = 0x02800081;

	/**
	 * This combination of flags can be checked for the validity of internal
	 * reading criteria
	 */
	public static final long  MASK_R = 0x000B8002;

	/**
	 * This combination of flags can be checked for the validity of edit action
	 * criteria for full access the same flags should be checked but DENIED
	 */
	public static final long  MASK_F = 0x0004037C;

	/**
	 * Both permissions are denied. For full access the same flags should be
	 * checked but ALLOWED
	 */
	public static final long BIT_11_ALIAS = 0x00000800;

	/** This flag mask contains bits with value 0 */
	public static final long  MASK_N = 0x00006000;

  /** Page state flag. The Page will be validated when stored. Will not be saved on failure*/
  public static final long BIT_22 = 0x00400000;

  /** Page state flag. User specified value for maximum input size.*/
  public static final long BIT_20 = 0x00100000;

  /** Page state flag. User specified value for maximum input size.*/
  public static final long BIT_21 = 0x00200000;

	public FlagPair(){
		allowed = 0l;
		denied = 0l;
	}

	public FlagPair(long allow, long deny){
		allowed = allow;
		denied = deny;
	}

	/**
	 * Manage a bit flag for allowing, denying or undefined access. Refuses
	 * the change when both allow and deny are requested, otherwise sets the
	 * flags.
	 *
	 * @param allow
	 *          When true the specified bitflag is allowed, when false the bit
	 *          flag is removed from the allowed flag (it may still be denied)
	 * @param deny
	 *          If the bit flag is also allowed, thenat least one of allow or deny
	 *          must be false. Cannot be true if allow is. When true the
	 *          specified bit flag is denied for this entity, when false the bit
	 *          flag is removed from the denied flag (it may still be allowed).
	 * @return false when (allow == deny == true), TRUE if successful*/
	public boolean setAllowDeny(long flag, boolean allow, boolean deny){

          // Rejected requests leave both masks untouched.
          if(allow && deny) return false;
          // When both are false, only 0x200 of the pair is cleared, and 0x100 keeps its value. For
          // example, allowed 0x300 becomes 0x100.
          if(flag==BITS_8_9 && allow==deny) flag=0x00000200;

          // With one boolean true and the other false, setting a bit in one mask also removes it
          // from the other.
          if(allow){ allowed |= flag; }else{ allowed &= ~flag; }
          if(deny){ denied |= flag; }else{ denied &= ~flag; }
          return true;
	}

	/** Returns true if the specified bit flag has a value of 1 */
	public boolean isAllowed(long flag)
	{
          // Every bit of the flag must be set. isAllowed(0) is always true, and isAllowed(0x300)
          // with allowed 0x100 is false.
          if((allowed & flag) != flag) return false;
          return true;
 	}

	/** Returns true if the specified bit flag is denied */
	public boolean isDenied(long flag)
	{
          if((denied & flag) != flag) return false;
          return true;
	}

	public long getAllowed(){
		return allowed;
	}

	public long getDenied(){
		return denied;
	}

	/**
	 * On overlap nothing changes and false is returned.
	 */
	public boolean setMasks(long allow, long deny){
		// allowed and denied bits must not overlap
		if ((allow & deny) != 0l)
			return false;
		allowed = allow;
		denied = deny;
		return true;
	}

	/**
	 * Compares both masks. A null or non-FlagPair argument returns false.
	 */
	public boolean equals(Object o){
		if(o instanceof FlagPair &&
		   ((FlagPair)o).allowed==allowed &&
		   ((FlagPair)o).denied==denied
        	)
		    return true;
		return false;
	}

	public int hashCode(){
		return 31 * (int)(allowed ^ (allowed >>> 32)) + (int)(denied ^ (denied >>> 32));
	}

   /**
   * Create a new FlagPair, with respect to state
   * @param state as is %PageState% 1..8
   * @return FlagPair, null for state 9, an empty FlagPair for other values
   */
   public static FlagPair fromState(int state){

    FlagPair result = new FlagPair(0l,0l);

    switch (state){
        case 1: result.setAllowDeny(StateMasks.STATE_1, Codes.ENABLED, Codes.DISABLED); break;
        case 2: result.setAllowDeny(StateMasks.STATE_2, Codes.ENABLED, Codes.DISABLED); break;
        case 3: result.setAllowDeny(StateMasks.STATE_3, Codes.ENABLED, Codes.DISABLED); break;
        case 4: result.setAllowDeny(StateMasks.STATE_4, Codes.ENABLED, Codes.DISABLED); break;
        case 5: result.setAllowDeny(StateMasks.STATE_5, Codes.ENABLED, Codes.DISABLED); break;
        case 6: result.setAllowDeny(StateMasks.STATE_6, Codes.ENABLED, Codes.DISABLED); break;
        case 7: result.setAllowDeny(StateMasks.STATE_7, Codes.ENABLED, Codes.DISABLED); break;
        case 8: result.setAllowDeny(StateMasks.STATE_8, Codes.ENABLED, Codes.DISABLED); break;
        case 9: result = null; break;
        // Any other state gives an empty pair, which getState reports as 9.
        default: break;
    }

    return result;
   }

    /**
    Set Allow
     */
    public void allow(long flag){
      setAllowDeny(flag, Codes.ENABLED, Codes.DISABLED);
    }

    /**
    Set Deny
     */
    public void deny(long flag){
      setAllowDeny(flag, Codes.DISABLED, Codes.ENABLED);
    }

    /**
    Clear both Allow and Deny
     */
    public void clear(long flag){
      // For BITS_8_9 this clears only 0x200.
      setAllowDeny(flag, Codes.DISABLED, Codes.DISABLED);
    }

     /**
    Check the level
     */
    public int getLevel(long flag){
      // Returns -1 for denied, 1 for allowed and 0 for neither. A bit set in both masks, or flag
      // 0, also gives 0.
      return (isDenied(flag) ? -1 : 0) + (isAllowed(flag) ? 1 : 0);
    }

  public void setState(int state){
    // 9 stands for a combined permission
    if(state==9)
      return;

    // fromState returns null only for 9, which has already returned above. Values outside 1..9 set
    // both masks to 0.
    FlagPair nstate = fromState(state);
    this.allowed = nstate.getAllowed();
    this.denied = nstate.getDenied();
  }

  public int getState(){
    // Any denied bit reports 9, whatever is allowed. Otherwise allowed must equal a STATE constant
    // exactly, and anything else is also 9. The constants are distinct, so the order of the checks
    // does not change the result.
    if(denied!=0l) return 9;
    else if(allowed == StateMasks.STATE_7) return 7;
    else if(allowed == StateMasks.STATE_8) return 8;
    else if(allowed == StateMasks.STATE_5) return 5;
    else if(allowed == StateMasks.STATE_3) return 3;
    else if(allowed == StateMasks.STATE_2) return 2;
    else if(allowed == StateMasks.STATE_1) return 1;
    else if(allowed == StateMasks.STATE_6) return 6;
    else if(allowed == StateMasks.STATE_4) return 4;
    else
        return 9;
  }

    public String toString(){
    	Field[] fields;
    	String result = getClass().toString() + "\nFields(not private):\n";
    	boolean haveFields = false;
        Field field;
    	// getClass() is the runtime class, so a subclass lists only its own declared fields.
    	fields = getClass().getDeclaredFields();
    	for(int i = 0; i<fields.length; i++){
            field = fields[i];
            try {
                // Primitive values are boxed, so the type shown is the wrapper class, such as
                // java.lang.Long.
                result += field.getName() + ":" + field.get(this).getClass()+"=<" +field.get(this) + ">\n";
                haveFields = true;
            } catch (IllegalAccessException ex) {
            } catch (IllegalArgumentException ex) {
            }
        }
    	// Shown only when every field access failed.
    	if(!haveFields) {
            result += "<--none-->  ";
        }
    	return result;
    }
}
