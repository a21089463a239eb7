package net.fenlenex.cms.modules.forum2.kernel.blocks;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

import net.fenlenex.cms.context.Context;
import net.fenlenex.cms.modules.forum2.kernel.Kernel;
import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;
import net.fenlenex.cms.modules.forum2.kernel.objects.Module;

/**
 * The <code>AbstractBlock</code> class is the base abstract class for all blocks.
 * A code of a custom block can implement this class for correct work with
 * the <code>Forum</code> application.
 *
 */
public abstract class AbstractBlock {
	
	/** Field type of the block. */
	private String type = "";
	
	/** Instance of the <code>Kernel</code> object. */
	private Kernel kernel = null;
	
	/** Field identifier of the module. */
	private long moduleId = 0;

	/** Field identifier of the site. */
	private long siteId = 0;
	
	/** Hash map of the parameters of the block. */
	private Map configMap = new HashMap();
	
	/**
	 * Contains the request's property-value pairs.
	 */
	protected Map reqMap;
	
	/**
	 * Creates a block.
	 * 
	 * @param kernel the instance of the <code>Kernel</code> object
	 */
	public AbstractBlock (Kernel kernel) {
		// Only the kernel is used afterwards; module and site ids are read from it on each call,
		// not from this class's fields.
		this.kernel = kernel;
	}
	
	
	/**
	 * Returns a type of the block.
	 * 
	 * @return a name of the block
	 */
	public String getType () {
		// Empty until a subclass calls setType; Kernel uses this value as the key for saved
		// configuration.
		return type;
	}
	
	/**
	 * Returns an object of the <code>ForumDataBase</code> class provides for
	 * working with the database with the forum objects.
	 * 
	 * @return an object of the <code>ForumDataBase</code> class
	 */
	public ForumDataBase getDataBase() {
		return kernel.getForumDataBase();
	}
	
	/**
	 * Returns an object of the <code>Module</code> class.
	 * 
	 * @return an object of the <code>Module</code> class
	 */
	public Module getModule () {
		return kernel.getModule();
	}
	
	/**
	 * Encodes a parameter name in the context of a block.
	 * 
	 * @param name the name of the parameter
	 * @param value the value of the parameter
	 * @return the string where a name and a value of the parameter are joined in the 'name=value' format
	 */
	public String encodeParameter (String name, String value) {
		return kernel.encodeParameter(name, value);
	}
	
	/**
	 * Encodes a parameter name in the context of a block.
	 * 
	 * @param name the name of the parameter
	 * @return the encoded name of the parameter
	 */
	public String encodeParameter (String name) {
		return kernel.encodeParameter(name);
	}
	
	/**
	 * Returns the identifier of the module.
	 * 
	 * @return the identifier of the module
	 */
	public long getModuleId () {
		// Follows any later setModuleId call on the kernel.
		return kernel.getModuleId();
	}
	
	/**
	 * Returns the identifier of the site.
	 * 
	 * @return the identifier of the site
	 */
	public long getSiteId () {
		return kernel.getSiteId();
	}
	
	/**
	 * Sets the type of the block.
	 * @param type type of the block
	 */
	protected void setType (String type) {
		this.type = type;
	}
	
	/**
	 * Sets the parameters of the block.
	 * @param map map of the parameters of the block
	 */
	protected void setConfiMap (Map map) {
		// Stores the given map itself; getConfiguration returns it and Kernel.setBlock saves it
		// under the block type.
		this.configMap = map;
	}
	
	/**
	 * Returns parameters of the block.
	 */
	public Map getConfiguration () {
		return configMap;
	}
	
	/**
	 * Initializes a block. The method is called by the framework.
	 * All the initialization of the block should be exercised in this method.
	 * 
	 * @param kernel the instance of the <code>Kernel</code> object
	 */
	public abstract void init (Kernel kernel);
	
	/**
	 * Destroys a block. The method is called by the framework.
	 */
	public abstract void destroy ();
	
	/**
	 * Returns a connection to the database.
	 * @return a connection to the database.
	 */
	protected Connection getConnection() {
		return kernel.getConnection();
	}

	/**
	 * Frees a connection to the database.
	 * @param conn an instance of connection
	 */
	protected void freeConnection(Connection conn) {
		kernel.freeConnection(conn);
	}

	/**
	 * Returns the Context instance object.
	 * @return the Context instance object
	 */
	protected Context getContext() {
		return kernel.getContext();
	}

	/**
	 * Returns a string format of the code for a block.
	 * @param req the parameters of the request
	 * @param urlPart the identifier passed by the framework
	 * @param state Contains the module state identifier
	 * @param isDesign Contains true if a block gets edited in the design mode, false otherwise
	 * @return the HTML code of the block
	 */
	public abstract String getHtmlCode (Map req, long urlPart, String state, boolean isDesign);
	
	/**
	 * Applies configuration saved for this block's type; Kernel.getBlock calls it after init.
	 */
	public abstract void setConfiguration (Map map);
	
	/**
	 * Throws MissingResourceException when the key is absent from the bundle.
	 */
	public String getResource (String key, String language) {
		return kernel.getResourceBundle(language).getString(key);
	}
	
	/**
	 * Returns mode id.
	 * @return the value of the "forum_mode" request parameter, or null if it is absent
	 */
	protected String getCurrentMode () {
		String mode = null;
		// reqMap must be set through setReqMap first; values are String arrays and only the first
		// element is used.
		if (reqMap.containsKey("forum_mode")) {
			mode = ((String[]) reqMap.get("forum_mode"))[0];
		}
		return mode;
	}
	
	/**
	 * Returns kernel
	 * @return kernel
	 */
	public Kernel getKernel () {
		return kernel;
	}
	
	/**
	 * Returns the request's property-value pairs.
	 * @return the request's property-value pairs
	 */
	public Map getReqMap () {
		return reqMap;
	}
	
	/**
	 * Must be called before getCurrentMode, which reads this map.
	 */
	public void setReqMap (Map map) {
		reqMap = map;
	}
	
	/**
	 * Parses forum navigation parameters from the current servlet request when constructed; ids
	 * stay -1 when absent or unparsable.
	 */
	public class LinkParser {
		private final String FORUM = "forum";
		private final String TOPIC = "topic";
		private final String CATEGORY = "category";
		private final String START = "start";
		private final String RANGE = "range";

		private Map parameters = null;
		
		public String mode = null;
		public long forumId = -1;
		public long topicId = -1;
		public long categoryId = -1;
		public long start = 0;
		
		public LinkParser() {
			// Reads the live request from the context, not reqMap.
			parameters = ((ServletRequest) AbstractBlock.this.getContext().getRequest()).getParameterMap ();
			parseParametrs ();
		}
		
		private void parseParametrs () {
			
			// Both forum and category are required; without either, every field keeps its default
			// and mode stays null.
			if (!parameters.containsKey(FORUM) || !parameters.containsKey(CATEGORY)) return;
			
			forumId = getValueOfParameter(FORUM);
			
			categoryId = getValueOfParameter(CATEGORY);
			
			if (parameters.containsKey(START)) {
				// A start value that fails to parse becomes 0 rather than -1.
				start = getValueOfParameter(START) == -1 ? 0 : getValueOfParameter(START);
			}
			
			// An unparsable forum or category leaves mode null; "forum=3&category=x" gives no
			// mode.
			if (forumId == -1 || categoryId == -1) return;
			mode = "ForumBlock_topic";
			
			// A valid topic switches to message view: "forum=3&category=1&topic=9" yields
			// "ForumBlock_message", otherwise the mode stays "ForumBlock_topic".
			if (parameters.containsKey(TOPIC)) {
				topicId = getValueOfParameter(TOPIC);
				
				if (topicId != -1) mode = "ForumBlock_message";
			}
		}
		
		/**
		 * Checks link action.
		 * @return true if mode is set, false otherwise
		 */
		public boolean isLinkAction() {
			return mode != null && !mode.equals("");
		}
		
		private long getValueOfParameter(String param) {
			long value = -1;
			
			if (parameters.containsKey(param)) {
				try {
					// Only the first value of a repeated parameter counts; a parse failure is
					// printed and -1 is kept.
					value = Long.parseLong(((String[]) parameters.get(param))[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return value;
		}
	}
}
