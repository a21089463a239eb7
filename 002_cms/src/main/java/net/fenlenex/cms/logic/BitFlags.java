package net.fenlenex.cms.logic;

/**
 *
 * Container for bits. Supports setting and getting bit flag
 */

public  class BitFlags implements java.io.Serializable{

    long bits;
    /**
     * A fixed id keeps already serialized instances readable; changing it breaks their
     * deserialization.
     */
    static final long serialVersionUID = 5272333853207055702L;


    public BitFlags(long bits){
      this.bits=bits;
    }

    /** Set the specified bit flags to true or false

      @param bitFlag the bit to set
      @param value true to set the bit, false to unset it
    */
    public void setFlag(long bitFlag, boolean value)
    {
      if(value){
        // Sets every bit in the mask.
        bits = bits | bitFlag;
      }else{
        bits = bits & ~bitFlag;
      }
    }

    /** Retrieves the status of a bit flag
      @param bitFlag the bit to test
      @return <b>true</b> if the bit flag is SET
   */
    public boolean hasFlag(long bitFlag)
    {
      // True when any bit of the mask is set. For example, with bits 0x5, hasFlag(0x6) is true.
      if((bits & bitFlag) == 0){
        return false;
      }else{
        return true;
      }
    }

    public long getBits(){
        return bits;
    }

    public int getFlagValue(long bitFlag){
      return hasFlag(bitFlag) ? 1 : 0;
    }

    public void setBits(long value){
      bits = value;
    }
  }
