package net.fenlenex.cms.view.l10n;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.resource.BundleCache;

/**
 * Names of the page states (Page.getState) in the language of a locale, read from the
 * application bundle under "pagestatus.&lt;state&gt;"; error pages, whose state is given as
 * Integer.MIN_VALUE, under "pagestatus.errorpage".
 */
public class PageStatus {
	/**
	 * The states that Page.getState gives, in the order of the page lists' status filter.
	 */
	private static final int[] STATES = {
		Page.PAGE_DRAFT,
		Page.PAGE_WAITING_FOR_APPROVE,
		Page.PAGE_REJECTED,
		Page.PAGE_APPROVED,
		Page.PAGE_WAITING_FOR_PUBLICATION,
		Page.PAGE_PUBLISHED,
		Page.PAGE_OUT_OF_DATE,
		Page.PAGE_WAITING_FOR_PUBLICATION | Page.PAGE_CHANGED,
		Page.PAGE_PUBLISHED | Page.PAGE_CHANGED,
		Page.PAGE_OUT_OF_DATE | Page.PAGE_CHANGED
	};

	private Locale locale;
	private BundleCache cache = new BundleCache();

	public PageStatus(Locale locale) {
		this.locale = locale;
	}

	/**
	 * @param id a page state, or Integer.MIN_VALUE for an error page
	 * @return the state's name, or "" for a value that is no page state
	 */
	public String idToStatus(int id) {
		if (id == Integer.MIN_VALUE)
			return cache.getString(locale, "pagestatus.errorpage");
		for (int i = 0; i < STATES.length; i++) {
			if (STATES[i] == id)
				return cache.getString(locale, "pagestatus." + id);
		}
		return "";
	}

	/**
	 * @return the page states (Integer) mapped to their names, in filter order
	 */
	public Map getStatuses() {
		Map result = new LinkedHashMap();
		for (int i = 0; i < STATES.length; i++) {
			result.put(new Integer(STATES[i]), idToStatus(STATES[i]));
		}
		return result;
	}
}
