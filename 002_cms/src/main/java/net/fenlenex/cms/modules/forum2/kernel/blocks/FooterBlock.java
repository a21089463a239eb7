package net.fenlenex.cms.modules.forum2.kernel.blocks;

import java.util.HashMap;
import java.util.Map;

import net.fenlenex.cms.modules.forum2.kernel.Kernel;

/**
 * The FooterBlock class sets attributes of an object of the forum block.
 */
public class FooterBlock extends AbstractBlock {
	/**
	 * Default text, shown until a "footer_text" configuration value replaces it.
	 */
	String text = "Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer Footer";
	   
	public FooterBlock(Kernel kernel) {
		super(kernel);
		setType("FooterBlock");
	}
	
	/*
	 * Returns the HTML code of the forum block.
	 * 
	 * @return the HTML code of the forum block.
	 */
	public String getHtmlCode(Map reqMap, long urlPart, String state, boolean isDesign) {
		return getText();
	}
	
	/**
	 * Sets text for the forum block.
	 * 
	 * @param text forum block's text
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Returns forum block's text
	 * 
	 * @return forum block's text
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Sets field values from the <code>map</code> parameter.
	 * 
	 * @param map map with static custom block parameters
	 */
	public void setConfiguration(Map map) {
		// A copy of the given map becomes this block's configuration; a null map yields an empty
		// one.
		HashMap hashMap = new HashMap();
		
		if (map != null) {
			hashMap.putAll(map);
		}
		
		if (map != null && map.containsKey("footer_text")) {
			try {
				// The value is expected as a String array, as in a request parameter map; only its
				// first element is used, and any other shape keeps the current text.
				setText(((String[])map.get("footer_text"))[0]);
			} catch (Exception e) {}
		}
			
		setConfiMap(hashMap);
	}
	
	public void init(Kernel kernel) {
	}
	
	public void destroy() {	
	}

}
