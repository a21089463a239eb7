package net.fenlenex.cms.kernel;

import net.fenlenex.cms.logic.exception.TemplateParseException;

/**
 * Ancestor of all node types which will be directly
 * represented as XML nodes
 */
public class XMLPart extends Element {
   private long lastModified;
   private long contentId;
   private long dataId;
   private long shadowPageId = 0l; /* this is longId of page -
   directly shadowing the current one;
   if it has 0 value, there isn't such a page */   
   private String title = "";
   private String summary = "";
   private int state = 1; /* default page's state */

   private boolean status;
   private long beginDate;
   private long endDate;

 /**
  * Only the low four bits are kept, and exactly one of them must be set. For example 0x08 passes,
  * while 0x0A or 0x00 throws. The loop also tests bit 0x10, but the mask has already cleared it.
  */
 public void setState(int s) throws TemplateParseException {
    this.state = (s & 0x0F);
    int count = 0;
    for (int i = 0; i < 5; i++){
      if ((state & ((int)Math.pow(2.0, (double)i))) != 0)
        count += 1; 
    }
    if (count != 1){
      throw new TemplateParseException(
          "Illegal state: uncompatabile or none flags has been set");
    }   
    // When both 0x80 and 0x08 are set, the whole argument is stored, including its bits above
    // 0x0F. 0x80 without 0x08 is rejected.
    if ((s & 0x88) == 0x88) {
      state = s | 0x88;
    } 
    else if ((s & 0x88) == 0x80) {         
      throw new TemplateParseException(
          "Illegal state: Page cannot be unapproved and shadowed at one time!");

    }
  }

  public long getLastModified(){ return lastModified; }
  public void setLastModified(long newLM) { lastModified = newLM; }
  
  public long getContentID(){ return contentId; }
  public void setContentID(long id){ contentId = id; }

  public long getDataID(){ return dataId; }
  public void setDataID(long id){ dataId = id; }
      
  public String getSummary(){ return summary; }
  public void setSummary(String s) { summary = s; }
  
  public String getTitle(){ return title; }
  public void setTitle(String t) { title = t; }
  public long getBegin_date() {
    return beginDate;
  }

  public void setBegin_date(long beginDate) {
    this.beginDate = beginDate;
  }

  public long getEnd_date() {
    return endDate;
  }

  public void setEnd_date(long endDate) {
    this.endDate = endDate;
  }

  /**
   * The stored state is returned as is unless it has 0x20 or 0x08. Otherwise the state is derived
   * from the dates and shadowPageId, and 0x88 is added when a shadow page exists.
   */
  public int getState() {
  	// short cut if no date restrictions are made
  	if((state & 0x28) == 0)
  		return state;  	
  	
  	// Begin and end dates are compared with System.currentTimeMillis, so they are epoch
  	// milliseconds, and 0 means unset.
  	long now = System.currentTimeMillis();
  	// there is no set restrictions
  	if (0l == beginDate & 0l == endDate)
      return 0x28 | (shadowPageId != 0 ? 0x88 : 0); 
  	
  	// begin date constraint
    if (beginDate > now)  	  
      return 0x18 | (shadowPageId != 0 ? 0x88 : 0);
    
    // no end date has set
    if (0l == endDate)
      return 0x28 | (shadowPageId != 0 ? 0x88 : 0);
    
     // end date restriction    
    if (endDate < now)    	
    	return 0x48 | (shadowPageId != 0 ? 0x88 : 0);
    
    // between begin and end dates assumes published
    return 0x28 | (shadowPageId != 0 ? 0x88 : 0);    	
  }

  public boolean getStatus() {
    return status;
  }

  public void setStatus(boolean status) {
    this.status = status;
  }

  /**
   * @param longId Sets the id of the page which directly shadows this page,
   * 0 if there is no such page
   */
  public void setShadowPageId(long longId) {
    this.shadowPageId = longId;
  }

  /**
   * @return The id of the page which directly shadows this page, 0 if there is 
   * no such page
   */
  public long getShadowPageId() {
    return shadowPageId;
  }

}
