package net.fenlenex.cms.modules.forum2.kernel;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.context.Context;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;
import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBaseMySQL;
import net.fenlenex.cms.modules.forum2.kernel.blocks.AbstractBlock;
import net.fenlenex.cms.modules.forum2.kernel.objects.Module;

/**
 * The <code>Kernel</code> class manages modules. The object of the
 * <code>Kernel</code> class create and sets up objects of all supported
 * databases, provides the work with forum's objects, and manages the
 * <code>Framework</code> object.
 */
public class Kernel {
	/**
	 * Base name for every ResourceBundle lookup; getResourceBundle adds only a locale to it.
	 */
	private final String RESOUCE_BASE = "net.fenlenex.cms.modules.forum2.module";
	
	/**
	 * Holds framework settings merged in by setConfigMap and getConfigMap, plus each block's
	 * configuration stored under its type by setBlock and read back by getBlock.
	 */
	private HashMap configMap = new HashMap();
	
	private long siteId = 0;
	
	private long moduleId = 0;
	
	private Framework frameWork = null;
	
	private Module module = null;
	
	private ArrayList blocks = new ArrayList(0);
	
	private ForumDataBase base = null;
	
	/**
	 * Creates new <code>Kernel</code> object.
	 * 
	 * @param moduleId the id of the module
	 * @param siteId the id of the site
	 * @param blocks the array of the module's blocks objects
	 */
	public Kernel (long moduleId, long siteId, ArrayList blocks) {
		// The list is kept as passed, not copied; getListBlocks returns this same reference.
		this.blocks = blocks;
				
		// siteId must be assigned before the Module is built, because getForumDataBase passes it
		// to initForumModule on first use.
		this.siteId = siteId;
		this.moduleId = moduleId;
		
		//module initialization
		module = new Module(moduleId, siteId, getForumDataBase());
	}
	
	/**
	 * Returns the application's context.
	 * 
	 * @return application's context
	 */
	public Context getContext () {
		return Engine.getInstance().getContext();
	}
	
	/**
	 * Forms a link to the forum page.
	 * 
	 * @param pageId the id of the page
	 * @param params the parametrs
	 * @return link
	 */
	public String getPagePath (long pageId, String params) {
		// "#" is returned whenever the engine cannot build the path, so callers always get an href
		// and never see the exception.
		String path = "#";
		try {
			path = Engine.getInstance().getEntityUrl(pageId, getSiteId(), params);
		}catch(Exception e) {}
		
		return path;
	}
	
	/**
	 * Returns the list of the users (temporary stub).
	 * 
	 * @return ArrayList object with the users' objects
	 */
	public ArrayList getUserList () {
		// Always a new, empty list.
		return new ArrayList();
	}

	/**
	 * Returns <code>ForumDataBase</code> object with active database connection.
	 * 
	 * @return <code>ForumDataBase</code> object with active database connection
	 */
	public ForumDataBase getForumDataBase () {
		// Created once per Kernel; later calls reuse the same object and do not repeat
		// initForumModule.
		if (base == null) {
			// Database type 1 selects the MySQL implementation.
			switch (ConnectionPool.getDatabaseType()) {
				case 1 :
					base = new ForumDataBaseMySQL();
					break;

				default :
					throw new IllegalStateException("Unsupported database type: " + ConnectionPool.getDatabaseType());
			}
			// Runs once, on creation, for this kernel's siteId.
			base.initForumModule(siteId);
		}
		
		return base;
	}
	
	/**
	 * Sets the identifier of the current module.
	 * 
	 * @param moduleId the identifier of the module
	 */
	public void setModuleId(long moduleId) {
		this.moduleId = moduleId;
	}
	
	/**
	 * Gets the blocks' parametrs from the configuration file.
	 */
	public void getBlockConfiguration() {
	}
	
	/**
	 * Returns <code>Module</code> object.
	 * 
	 * @return <code>Module</code> object
	 */
	public Module getModule () {
		// Copies the current id into the shared Module on every call, so a change made through
		// setModuleId reaches it.
		module.setModuleId(getModuleId());
		return module;
	}
	
	/**
	 * Returns HTML code of the forum.
	 * 
	 * @param reqMap the parametrs of the request
	 * @param id the identifier of the block
	 * @param mode the identifier of the mode
	 * @return HTML code
	 */
	public String getForumHtml (Map reqMap, long id, String mode) {
		return getFrameWork().getHtmlForum(reqMap, id, mode);
	}
	
	/**
	 * Returns valid name of resource.
	 * 
	 * @param name the name of the resource
	 * @param value the value of the resource
	 * @return new name of the resource
	 */
	public String encodeParameter (String name, String value) {
		// The module id prefix keeps parameters of several forum modules apart; moduleId 7, name
		// "page" and value "2" give "m7_page=2".
		return "m" + moduleId + "_" + name + "=" + value;
	}
	
	/**
	 * Returns valid name of resource.
	 * 
	 * @param name the name of the resource
	 * @return valid name of resource
	 */
	public String encodeParameter (String name) {
		// Same prefix without a value: moduleId 7 and "page" give "m7_page".
		return "m" + moduleId + "_" + name;
	}

	/**
	 * Sets the map of the configuration.
	 * 
	 * @param param the map of the configuration
	 */
	public void setConfigMap(Map param) {
		// Merged, not replaced: keys absent from param keep their earlier values.
		configMap.putAll(param);
		
		// The framework receives the caller's map, not the merged configMap.
		getFrameWork().setConfiguration(param);
	}
	
	/**
	 * Returns the map of the configuration.
	 * 
	 * @return map object
	 */
	public Map getConfigMap() {
		// Framework values overwrite local entries with the same key on every read; the live field
		// is returned, so changes made by the caller persist.
		configMap.putAll(getFrameWork().getConfigMap());
		return configMap;
	}
	
	/**
	 * Returns the identifier of the module.
	 * 
	 * @return module's identifier
	 */
	public long getModuleId() {
		return moduleId;
	}
	
	/**
	 * Returns the identifier of the site.
	 * 
	 * @return site's identifier
	 */
	public long getSiteId () {
		return siteId;
	}

	/**
	 * Returns the array of the module's blocks objects.
	 * 
	 * @return ArrayList object with the module's blocks objects
	 */
	public ArrayList getListBlocks () {
		return blocks;
	}
	
	/**
	 * Returns an object of <code>Connection</code> class.
	 * 
	 * @return connection instance
	 */
	public Connection getConnection () {
		// Each connection taken here should be handed back through freeConnection.
		return getForumDataBase().getConnection();
	}
	
	/**
	 * Frees the SQL connection.
	 * 
	 * @param conn connection instance
	 */
	public void freeConnection (Connection conn) {
		getForumDataBase().freeConnection(conn);
	}
	
	/*
	 * Returns the <code>Framework</code> object.
	 * 
	 * @return the instance of the <code>Framework</code> object
	 */
	public Framework getFrameWork() {
		// Created on first use; setConfigMap, getConfigMap and getForumHtml all trigger it.
		if (frameWork == null) frameWork = new Framework(this);
		return frameWork;
	}
	
	/**
	 * Gets name of the configuration file for the corresponding block.
	 * 
	 * @param blockType the name of the block
	 * @return the name of the configuration file for the corresponding block
	 */
	public String getBlockConfigJSPPath(String blockType) {
		String path = "";
		try {
			// Reads "<blockType>_configJSPPath" from the bundle for the empty language name; a
			// missing key is logged and "" is returned.
			path = getResourceBundle("").getString(blockType + "_configJSPPath");
		} catch (Exception e) {
			Log2.logError(getClass(), e);
		}
		
		return path;
	}
	
	/**
	 * Returns an object of <code>AbstractBlock</code> class.
	 * The name of the class is defined by the <code>className</code> parameter.
	 * 
	 * @param className the name of the class
	 */
	public AbstractBlock getBlock(String className) {
		AbstractBlock block = null;
		
		try {
			// Takes the first public constructor reflection reports and passes this kernel as its
			// only argument, so a block class should declare exactly one public constructor taking
			// a Kernel.
			Constructor con = Class.forName(className).getConstructors()[0];
			block = (AbstractBlock) con.newInstance(new Object[] {this});
		} catch (Exception e) {
			Log2.logError(getClass(), e);
			return null;
		}

		
		// init runs first, then any configuration saved under the block's type is applied.
		block.init(this);
		
		// The key is the type the subclass set in its constructor, for example "FooterBlock".
		if (configMap.containsKey(block.getType())) {
			block.setConfiguration((Map)configMap.get(block.getType()));
		}
		
		return block;
	}
	
	/**
	 * Sets the object of the <code>AbstractBlock</code> class.
	 * This object will be saved.
	 * 
	 * @param block the instance of the AbstractBlock object
	 */
	public void setBlock(AbstractBlock block) {
		String type = block.getType();
		// Replaces any configuration stored earlier for the same type; all blocks of one type
		// share one entry.
		configMap.put(type, block.getConfiguration());
	}
	
	/**
	 * Returns the array of names of the events process by the custom block.
	 * 
	 * @param blockType the name of the custom block
	 * @return String[] object with names of the events
	 */
	public String[] getListEvents(String blockType) {
		ArrayList list = new ArrayList(0);
		
		try {
			// A count of "3" makes the loop read "<blockType>_event_0" through
			// "<blockType>_event_2".
			String counEvents = getResourceBundle("").getString(blockType + "_eventsCount");
			
			int cntAutoEvents = Integer.parseInt(counEvents);
			for (int i = 0; i < cntAutoEvents; i++) {
				String name = "";
				// A single missing key is logged and skipped, so the result can be shorter than
				// the count.
				try {
					name = getResourceBundle("").getString(blockType + "_event_" + i);
					list.add(name);
				} catch (Exception e) {
					Log2.logError(getClass(), e);
				}
			}
		} catch (Exception e) {
			// A missing or non-numeric count leaves the list empty.
			Log2.logError(getClass(), e);
		}
		
		// Never null; an empty array when nothing is found.
		return (String[]) list.toArray(new String[0]);
	}
	
	/**
	 * Returns the instance of the <code>ResourceBundle</code> class.
	 * Determines the <code>ResourceBundle</code> by the <code>language</code>.
	 * 
	 * @param language the name of the language
	 * @return ResourceBundle object of the corresponding language
	 */
	public ResourceBundle getResourceBundle(String language) {
		// The language becomes a locale with no country; standard ResourceBundle fallback applies
		// when no bundle matches it.
		return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(language, ""));
	}

}
