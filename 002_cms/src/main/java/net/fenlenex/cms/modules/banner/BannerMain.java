/*
 * Module whose output is a configured banner-system code string. setConfiguration copies the raw
 * parameter map, takes the first element of the "name" array (sanitized) and of the
 * "codeBannerSystem" array, then stores the copied map; execute returns that stored code whatever
 * its arguments. It listens for no messages.
 */
package net.fenlenex.cms.modules.banner;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;

public class BannerMain extends AbstractModule implements DisabledInStandard {

	static final long serialVersionUID = -8610471254980370920L;
	/**
	 * Base name of the localized resource bundle read by getResourceBundle.
	 */
	private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.banner.module";
		
	/**
	 * Полное перечисление кода банерной системы.
	 */
	private String codeBannerSystem = "";	
	
	/**
	 * Until setConfiguration sets a code, execute returns the empty string.
	 */
	public BannerMain() {
		super();
		//По дефолту.
		setName("newbanner");		
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void setConfiguration(final Map map) {
		// The copy is empty when map is null.
		final HashMap<String, Object> mapping = new HashMap<String, Object>();
		if (map != null) {
			mapping.putAll(map);
			} /* if null. */
		
		try {
			// A null map or a missing key throws NullPointerException here; it is only logged and
			// the current name is kept.
			final String name0 = ((String[]) map.get("name"))[0];
			final String correctName = NameSanitizer.sanitize(name0);
			this.setName(correctName);
			} catch (final NullPointerException e) {
				Log2.logError(this.getClass(), e);
				} /* try. */
		
		try {
			// Same handling as the name: on a null map or missing key the previous code stays.
			this.setCodeBannerSystem(((String[]) map.get("codeBannerSystem"))[0]);
			} catch (final NullPointerException e) {
				Log2.logError(this.getClass(), e);
				} /* try. */		
		
		setParamsMap(mapping);
		} /* setConfiguration */

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public String execute(final Map paramMap, final long id, final String language) {
		return getCodeBannerSystem();
		} /* execute. */

	@Override
	protected ResourceBundle getResourceBundle(final String language) {
	    // Locale built from the language code with an empty country.
	    ResourceBundle rb = 
	      ResourceBundle.getBundle(
	          RESOUCE_BASE, new Locale(language, ""));
		return rb;
	    } 

	

	@Override
	public void init() {
		} /* init. */

	@Override
	public void destroy() {
		} /* destroy. */

	public void setCodeBannerSystem(final String codeBannerSystem) {
		this.codeBannerSystem = codeBannerSystem;
		} /* setCodeBannerSystem. */

	public String getCodeBannerSystem() {
		return codeBannerSystem;
		}  /* getCodeBannerSystem. */
	
	
	public void notify(final int message, final long sender, final long target, final String message_data) {
		// Nothing to do here. No messages to be received, broadcasted.	
		} /* notify */

	public int[] getListenerMessage() {
		// An empty array subscribes this module to no messages.
		return new int[0];
		} /* getListenerMessage */

} /* BannerMain */
