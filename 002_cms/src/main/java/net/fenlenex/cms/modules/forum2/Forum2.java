/*
 * Plugs a forum into the CMS module framework, handing configuration storage, page rendering and
 * database work to a Kernel created on first use. The block types and classes listed in the module
 * resource bundle are read when that Kernel is built and passed to it. Configuration merges posted
 * values over the kernel's current settings, and framework notifications either clear this
 * module's forum data or destroy the site's forum.
 */
package net.fenlenex.cms.modules.forum2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInPersonal;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.modules.forum2.kernel.Kernel;

public class Forum2 extends AbstractModule implements
        DisabledInStandard, DisabledInPersonal {

	static final long serialVersionUID = 869046142265313395L;

	private final String RESOUCE_BASE = "net.fenlenex.cms.modules.forum2.module";

	private static HashMap hiddenParameters = new HashMap ();

	private String language = Locale.getDefault().getLanguage();

	private int [] messages = {49};

	private Kernel kernel = null;

	protected ResourceBundle getResourceBundle(String languageCode) {
		ResourceBundle resourceBundle;
		resourceBundle = ResourceBundle.getBundle(RESOUCE_BASE, new Locale(languageCode, ""));
		return resourceBundle;
	}

	public Forum2() {
		super();
		this.setName("newforum2");
	}

	public void destroy() {
        this.getKernel().getForumDataBase().destroyForumModule(getSiteId());

	}

	public void init() {
	}

	public void setConfiguration(Map map) {

		// Starts empty, so a null map leaves the params map empty and the kernel untouched.
		HashMap mergedMap = new HashMap ();
		if (map!=null) {
		    mergedMap.putAll(map);

    		if ( map.containsKey("name1") ) {
    			setName(NameSanitizer.sanitize(((String[]) map.get("name1"))[0]));
    		}

		    // Merge in the kernel's current configuration
		    mergedMap.putAll( this.getKernel().getConfigMap() );
		    // Applied again after the kernel settings so posted values win for shared keys; the
		    // kernel itself then receives only the raw posted map, not the merge.
		    mergedMap.putAll(map);

		    // Set new config
		    this.getKernel().setConfigMap(map);

		}


		this.setParamsMap(mergedMap);
	}

	/**
	 * On message 49 clears the forum data of this module when the id matches,
	 * on message 55 destroys the forum of the site.
	 */
	public void notify(int message, long sender, long target,
	        String message_data) {
		switch (message) {
		case 49:
			if (sender == this.getId())
				this.getKernel().getForumDataBase().clearModule (getSiteId(), getId());
			break;
		case 55:
		    this.destroy();
		    break;
		default:
			break;
		}
	}

	/**
	 * Returns the IDs of the messages this module listens to
	 */
	public int[] getListenerMessage() {
		return messages;
	}

	/**
	 * The real executor of the module
	 */
	public String execute (Map parameters, long contextId, String contextValue) {
		return this.getKernel().getForumHtml(parameters, contextId, contextValue);
	}

	public ArrayList getAvaibleBlocks() {

	   ArrayList ret = new ArrayList (0);

	    // A missing or non-numeric blocksCount is caught below and yields an empty list; a missing
	    // entry for one index is logged and only that block is skipped, e.g. with blocksCount 3
	    // and no blockClass_1 the list holds blocks 0 and 2.
	    try {

			String buffer;
		    String [] blockData;

			ResourceBundle bundle = this.getResourceBundle("");
			buffer = bundle.getString("blocksCount");

		    int blocksCount = Integer.parseInt ( buffer );

			for (int i = 0; i < blocksCount ; i ++) {
			    // Each block is a two-element array with the type at index 0 and the class at
			    // index 1.
			    blockData = new String [2];
			    try {
	    		    buffer = this.getResourceBundle("").getString("blockType_" + i);
	    		    blockData[0] = buffer;
	    		    buffer = this.getResourceBundle("").getString("blockClass_" + i);
	    		    blockData[1] = buffer;
	    		    ret.add(blockData);
			    } catch (Exception exc) {
	    		    Log2.logError (this.getClass(), exc);
			    }
			}

	    } catch (Exception e) {
	        Log2.logError (this.getClass(), e);
	    }

	   return ret;

	}

	public Kernel getKernel () {

		if (this.kernel == null) {

	        this.kernel = new Kernel(this.getId(), this.getSiteId(), this.getAvaibleBlocks() );

		}

		// Set on every call so the kernel tracks the current module id even if it was created
		// before that id was assigned.
		this.kernel.setModuleId(this.getId());

		return this.kernel;

	}
}
