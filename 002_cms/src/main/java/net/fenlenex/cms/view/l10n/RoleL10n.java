package net.fenlenex.cms.view.l10n;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.resource.BundleCache;

/**
 * Names of the user roles (User.SYSTEM_ADMIN .. User.CUSTOMIZED) in the language of a locale,
 * read from the application bundle under "role.&lt;id&gt;".
 */
public class RoleL10n {
	private Locale locale;
	private BundleCache cache = new BundleCache();

	public RoleL10n(Locale locale) {
		this.locale = locale;
	}

	/**
	 * @param id a role id; permissions that match no role (any other value) count as
	 *        User.CUSTOMIZED
	 * @return the role's name
	 */
	public String idToRole(int id) {
		if (id < User.SYSTEM_ADMIN || id > User.CUSTOMIZED)
			id = User.CUSTOMIZED;
		return cache.getString(locale, "role." + id);
	}

	/**
	 * @return the role ids (Integer) mapped to their names, in id order
	 */
	public Map getRoles() {
		Map result = new LinkedHashMap();
		for (int id = User.SYSTEM_ADMIN; id <= User.CUSTOMIZED; id++) {
			result.put(new Integer(id), idToRole(id));
		}
		return result;
	}
}
