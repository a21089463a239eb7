/*
 * Gives admin-side code access to one forum module's kernel. The constructor looks up the module
 * through the engine by module and site id, and turns a DatabaseException into an
 * IllegalStateException. The module, parameter, resource and block methods all go through that
 * module's kernel. Resource lookups use the language fixed at construction.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.forum2.Forum2;
import net.fenlenex.cms.modules.forum2.kernel.objects.Module;

public class ForumBlockAdmin {
	private Forum2 module = null;
	Engine engine = Engine.getInstance();

	private String language = "";
	
	public ForumBlockAdmin (long moduleId, long siteId, String language) {
		this.language = language;
		try {
			// The cast fails with ClassCastException if the engine returns a module of another
			// type.
			module = (Forum2) engine.getModule(moduleId, siteId);
		} catch (DatabaseException e) {
			Log2.logError(getClass(), e);
			throw new IllegalStateException("Could not load forum module " + moduleId + " for site " + siteId, e);
		}
	}
	
	public Module getModule () {
		return module.getKernel().getModule();
	}
	
	public String encodeParameter (String name) {
		return module.getKernel().encodeParameter(name);
	}
	
	public String getResource (String key) {
		return module.getKernel().getResourceBundle(language).getString(key);
	}
	
	public AbstractBlock getBlock(String className) {
		return module.getKernel().getBlock(className);
	}

	/**
	 * Escapes line breaks and double quotes so the text can be placed in a script string.
	 */
	public String reaplaceBRForScript(String text) {
		// Line breaks are escaped first, then quotes. For example, a CRLF pair becomes the four
		// characters \r\n and " becomes \".
		return TextUtils.replaceAll(TextUtils.replaceAll(text, "\r\n", "\\r\\n"), "\"", "\\\"");
	}
	
}
