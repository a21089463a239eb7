package net.fenlenex.cms.kernel;

/**
 * Base entity for site styles
 */
public abstract class AbstractStyle extends Entity {
	/**
	 * Every style starts with the name "style".
	 */
	public AbstractStyle() {
		this.setName("style");
	}
	
}
