/*
 * Base for pluggable modules that get their description, version, type and URLs from a resource
 * bundle in the default locale's language. Each module has an id, a site id, a name and a
 * parameter map that configuration values are merged into. Subclasses supply the message handling,
 * lifecycle, configuration and rendering methods.
 */
package net.fenlenex.cms.modules;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import net.fenlenex.cms.context.Context;
import net.fenlenex.cms.context.ContextFactory;
import net.fenlenex.cms.logic.Engine;

public abstract class AbstractModule implements Serializable {
	
	static final long serialVersionUID = -1740259775432957403L;
	
	private long id = 0;
	private long siteId = 0;
	private String name = "";
	/**
	 * Returned as-is by getConfiguration, so changes a caller makes to that map change this
	 * module's parameters.
	 */
	private HashMap parameters = new HashMap();
	
	public static final String INCREMENT_DATA_ID = "increment_id";

	public String getConfigurationURL(){
		// ResourceBundle.getString throws MissingResourceException when the key is absent, and
		// unlike getVisualizationURL this is not caught.
		return getResourceBundle(Locale.getDefault().getLanguage()).getString("configurationURL");
	}
	
	public String getVisualizationURL(){
		try{
			return getResourceBundle(Locale.getDefault().getLanguage()).getString("visualizationURL");
		}catch(MissingResourceException e){
			return null;
		}
	}
	
	public Context getContext(){
		return ContextFactory.getFactory().getContext();
	}
	
	public String getDescription(){
		return(getDescription(Locale.getDefault().getLanguage()));
	}

	public String getDescription(String lang){
		return getResourceBundle(lang).getString("description");
	}
	
	public String getVersion(){
		return getResourceBundle(Locale.getDefault().getLanguage()).getString("version");
	}
	
	public String getType(){
		return getResourceBundle(Locale.getDefault().getLanguage()).getString("type");
	}
	
	public String getTypeDescription(){
		return(getTypeDescription(Locale.getDefault().getLanguage()));
	}
	
	public String getTypeDescription(String lang){
		return getResourceBundle(lang).getString("type_description");
	}
	
	public void setId(long id){
		this.id = id;
	}

	public long getId(){
		return this.id;
	}
	
	/**
	 * init runs each time the site id is set, so any state init needs, such as id or name, must be
	 * set first.
	 */
	public void setSiteId(long siteId){
		this.siteId = siteId;		
		this.init();
	}
	
	public long getSiteId(){
		return(this.siteId);
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return(this.name);
	}
	
	/**
	 * Prefixes the key with this module's id so several modules can share one query; id 7, key
	 * "page" and value "3" give "m7_page=3", and before setId the prefix is "m0_".
	 */
	protected final String encodeParameter(String key,String value){
		return("m" + id + "_" + key + "=" + value);
	}
	
	protected final String encodeParameter(String key){
		return("m" + id + "_" + key);
	}

	public abstract void notify(int message,long sender,long target,String message_data);
	public abstract int[] getListenerMessage();
	public abstract void init();
	public abstract void destroy();
	protected abstract ResourceBundle getResourceBundle(String lang);
	public abstract void setConfiguration(Map conf);
	public Map getConfiguration(){
		return(parameters);
	}
	public void setParamsMap(Map m){
		// Merges rather than replaces: existing keys are overwritten and other keys are kept.
		this.parameters.putAll(m);
	}
	public abstract String execute(Map params,long pageId,String templatePath);
	public void updateData(Map params){
		//DO nothing by default
	}
        
        protected String getPagePath(long pid,String templatePath){
            try{
                final String p = Engine.getInstance().getEntityUrl(pid, getSiteId(),templatePath);
                return(p);
            }catch(Exception e){
                // Any failure while building the URL falls back to "#", so callers always get a
                // usable link value.
                return("#");
            }
        }
}
