package net.fenlenex.cms.base.update;

/**
 * One step of an update file. UpdateLoader builds these from SQL elements or an Execute class.
 */
public interface Updater {
	
	/**
	 * Applies this update using the given context.
	 * 
	 * @param update
	 * @throws Exception
	 */
	public void update(UpdateContext update) throws Exception;

}
