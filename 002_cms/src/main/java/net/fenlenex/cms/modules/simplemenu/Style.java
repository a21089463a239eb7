/*
 * Holds the colours, font, padding, images and 3D border settings of one menu style, and
 * serializes them through toString into a single "name=[...]" line of comma-separated values. Each
 * value is formatted by one of the getValue overloads. These overloads put a comma in front of
 * every value, so that appending them one after another builds the list. The position of each slot
 * is fixed, and unset values leave an empty slot rather than being dropped. The siteID and
 * fullFunctionalMenu fields affect only the image URLs and the last two slots of that line.
 */
package net.fenlenex.cms.modules.simplemenu;

import net.fenlenex.cms.kernel.AbstractStyle;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Стили для меню
 *
 */
public class Style extends AbstractStyle {

	static final long serialVersionUID = 9070377630783374285L;
	
	  /**
	   * The colour defaults are six hex digits with no leading #; toString writes them inside
	   * quotes.
	   */
	  String mouseOffFontColor = "0089c9";
	  String mouseOffBgColor = "efefef";
	  String mouseOnFontColor = "8c8c8c";
	  String mouseOnBgColor = "e0e0e0";
	  String borderColor = "FFFFFF";
	  /**
	   * This is an encoded size rather than plain pixels; toString decodes it into px, mm or pt.
	   */
	  int fontSize = 10;
	  String fontStyle = "normal";
	  String fontWeight = "normal";
	  String fontName = "Verdana, Arial";
	  /**
	   * Written unquoted; a value of -1 leaves its slot empty.
	   */
	  int menuItemPadding = 4;
	  /**
	   * A resource id, or empty for no image; toString turns a non-empty id into a resource URL.
	   */
	  String subMenuImage = "";
	  String border3d = "";
	  String high3dColor = "666666";
	  String low3dColor = "3333FF";
	  String currentFontColor = "0000FF";
	  String currentBgColor = "FF1200";
	  String topBarImage = "";
	  String headerFontColor = "011001";
	  String headerBgColor = "100110";
	  
	  /**
	   * Used only inside the resource URLs for the sub-menu and top-bar images; it stays 0 until
	   * setSiteID is called.
	   */
	  private long siteID;
	  
	  //Параметры стиля меню для больших файерфоксов
	  private boolean fullFunctionalMenu = true;
	  String mouseOffTextDecorationFF = "";
	  String mouseOnTextDecorationFF = "";

	  public Style() {}

	  /**
	   * A null or empty value yields a bare comma, which keeps the slot empty but in position.
	   * Otherwise the value is quoted, so "efefef" becomes ,"efefef".
	   */
	  public String getValue(String param) {
	    if (param == null) return ",";
	    if (param.length() == 0) return ",";
	    return new StringBuffer().append(",\"").append(param).append("\"").toString();
	  }

	  /**
	   * For example, 4 becomes ,4 and -1 becomes a bare comma.
	   */
	  public String getValue(int param) {
	    if (param == -1) return ",";
	    return new StringBuffer().append(",").append(param).append("").toString();
	  }

	  /**
	   * Writes the flag as ,1 or ,0.
	   */
	  public String getValue(boolean param) {
	    return new StringBuffer().append(",").append(param ? 1 : 0).append("").
	        toString();
	  }

	  public String getBorder3d() {
	    return border3d;
	  }

	  public String getBorderColor() {
	    return borderColor;
	  }

	  public String getCurrentBgColor() {
	    return currentBgColor;
	  }

	  public String getCurrentFontColor() {
	    return currentFontColor;
	  }

	  public String getFontName() {
	    return fontName;
	  }

	  public int getFontSize() {
	    return fontSize;
	  }

	  public String getFontStyle() {
	    return fontStyle;
	  }

	  public String getFontWeight() {
	    return fontWeight;
	  }

	  public String getHeaderBgColor() {
	    return headerBgColor;
	  }

	  public String getHeaderFontColor() {
	    return headerFontColor;
	  }

	  public String getHigh3dColor() {
	    return high3dColor;
	  }

	  public String getLow3dColor() {
	    return low3dColor;
	  }

	  public int getMenuItemPadding() {
	    return menuItemPadding;
	  }

	  public String getMouseOffBgColor() {
	    return mouseOffBgColor;
	  }

	  public String getMouseOffFontColor() {
	    return mouseOffFontColor;
	  }

	  public String getMouseOnBgColor() {
	    return mouseOnBgColor;
	  }

	  public String getMouseOnFontColor() {
	    return mouseOnFontColor;
	  }

	  public String getSubMenuImage() {
	    return subMenuImage;
	  }

	  public String getTopBarImage() {
	    return topBarImage;
	  }

	  public void setBorder3d(String border3d) {
	    this.border3d = border3d;
	  }

	  public void setBorderColor(String borderColor) {
	    this.borderColor = borderColor;
	  }

	  public void setCurrentBgColor(String currentBgColor) {
	    this.currentBgColor = currentBgColor;
	  }

	  public void setCurrentFontColor(String currentFontColor) {
	    this.currentFontColor = currentFontColor;
	  }

	  public void setFontName(String fontName) {
	    this.fontName = fontName;
	  }

	  public void setFontSize(int fontSize) {
	    this.fontSize = fontSize;
	  }

	  public void setFontStyle(String fontStyle) {
	    this.fontStyle = fontStyle;
	  }

	  public void setFontWeight(String fontWeight) {
	    this.fontWeight = fontWeight;
	  }

	  public void setHeaderBgColor(String headerBgColor) {
	    this.headerBgColor = headerBgColor;
	  }

	  public void setHeaderFontColor(String headerFontColor) {
	    this.headerFontColor = headerFontColor;
	  }

	  public void setHigh3dColor(String high3dColor) {
	    this.high3dColor = high3dColor;
	  }

	  public void setLow3dColor(String low3dColor) {
	    this.low3dColor = low3dColor;
	  }

	  public void setMenuItemPadding(int menuItemPadding) {
	    this.menuItemPadding = menuItemPadding;
	  }

	  public void setMouseOffBgColor(String mouseOffBgColor) {
	    this.mouseOffBgColor = mouseOffBgColor;
	  }

	  public void setMouseOffFontColor(String mouseOffFontColor) {
	    this.mouseOffFontColor = mouseOffFontColor;
	  }

	  public void setMouseOnBgColor(String mouseOnBgColor) {
	    this.mouseOnBgColor = mouseOnBgColor;
	  }

	  public void setMouseOnFontColor(String mouseOnFontColor) {
	    this.mouseOnFontColor = mouseOnFontColor;
	  }

	  public void setSubMenuImage(String subMenuImage) {
	    this.subMenuImage = subMenuImage;
	  }

	  public void setTopBarImage(String topBarImage) {
	    this.topBarImage = topBarImage;
	  }


	  
	  /**
	   * Writes 19 slots in a fixed order. The current and header colours are never written.
	   */
	  public String toString() {

	    StringBuffer buffer = new StringBuffer();
	    // The name is passed through TextUtils.extractWords before the opening bracket.
	    buffer.append(TextUtils.extractWords(getName(), "", false, false) +"=[");
	    // substring(1) drops the leading comma, so the list starts right after "=[". An empty
	    // colour yields an empty first slot.
	    buffer.append(getValue(mouseOffFontColor).substring(1));
	    buffer.append(getValue(mouseOffBgColor));
	    buffer.append(getValue(mouseOnFontColor));
	    buffer.append(getValue(mouseOnBgColor));
	    buffer.append(getValue(borderColor));
	    // A size below 1 is negated and written in mm, and a size above 1000 is divided by 1000
	    // and written in pt; any other size is written in px. For example, 12 gives "12px", -3
	    // gives "3mm", 0 gives "0mm", 12000 gives "12pt" and 1500 gives "1pt" because of integer
	    // division.
	    int i = fontSize;
	    String s = "px";
	    if (i < 1) {
	      s = "mm";
	      i = -i;
	    }
	    if (i > 1000) {
	      s = "pt";
	      i /= 1000;
	    }
	    buffer.append(getValue(""+i+s));
	    buffer.append(getValue(fontStyle));
	    buffer.append(getValue(fontWeight));
	    buffer.append(getValue(fontName));
	    buffer.append(getValue(menuItemPadding));
	    // For example, image id 57 with siteID 3 gives CONTEXT/resource/id57_sid3.
	    buffer.append(getValue(subMenuImage.length() == 0 ? ""
	    		: FrontOffice.CONTEXT + "/resource/id" + subMenuImage +"_sid"+ siteID));
	    buffer.append(getValue(border3d));
	    buffer.append(getValue(high3dColor));
	    buffer.append(getValue(low3dColor));
	    // These two always-empty slots keep topBarImage and the later values at fixed positions.
	    buffer.append(getValue(""));
	    buffer.append(getValue(""));
	    buffer.append(getValue(topBarImage.length() == 0 ? ""
	    	: FrontOffice.CONTEXT + "/resource/id" + topBarImage +"_sid"+ siteID));
	    // When the flag is true, the two decoration slots are written empty; otherwise they carry
	    // the stored decoration values.
	    if (fullFunctionalMenu) {
	    	buffer.append(getValue(""));
	    	buffer.append(getValue(""));
	    }
	    else {
	    	buffer.append(getValue(mouseOffTextDecorationFF));
	    	buffer.append(getValue(mouseOnTextDecorationFF));
	    }
	    // The line ends with a bracket and a newline.
	    buffer.append("]\n");
	    return buffer.toString();
	  }
	  
	  /**
	   * Call this before toString, because the image URLs include this id.
	   */
	  public void setSiteID(long id) {
		  this.siteID = id;
	  }

	  public long getSiteID() {
		  return this.siteID;
	  }

	  /**
	   * Использовать полнофункциональное меню для Firefox со специальными условиями.
	   * @return True - использовать. Иначе False.
	   */
	  public boolean isFullFunctionalMenu() {
		  return fullFunctionalMenu;
	  }

	  /**
	   * Установить настройку использования полнофункционального меню для Firefox со специальными условиями.
	   * @param fullFunctionalMenu True - использовать. Иначе False.
	   */
	  public void setFullFunctionalMenu(boolean fullFunctionalMenu) {
		  this.fullFunctionalMenu = fullFunctionalMenu;
	  }

	  public String getMouseOffTextDecorationFF() {
		  return mouseOffTextDecorationFF;
	  }

	  /**
	   * Only toString reads this value, and only when fullFunctionalMenu is false.
	   */
	  public void setMouseOffTextDecorationFF(String mouseOffTextDecorationFF) {
		  this.mouseOffTextDecorationFF = mouseOffTextDecorationFF;
	  }

	  public String getMouseOnTextDecorationFF() {
		  return mouseOnTextDecorationFF;
	  }

	  public void setMouseOnTextDecorationFF(String mouseOnTextDecorationFF) {
		  this.mouseOnTextDecorationFF = mouseOnTextDecorationFF;
	  }
	

}
