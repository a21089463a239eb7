/*
 * Contract for blocks that render HTML, expose a prefix and take map-based configuration.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

import java.util.Map;

public interface Interface {	
	public String getHtmlCode();
	public String getPrefix();
	public void setConfiguration(Map config);
}
