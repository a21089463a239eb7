/*
 * Prints the localized string for the key attribute. The locale first comes from a request
 * page_language attribute, but only when it is one of BundleCache's available languages. Failing
 * that, it comes from the session user or a session language. Failing that, it comes from the site
 * matched by request host or from the engine's current language. The bundle is the bundle
 * attribute, else the name recorded by an enclosing ChangeResouseBundleTag, else the default
 * bundle.
 */
package net.fenlenex.cms.view.tags;

import java.net.URL;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;

public class i18nTag extends TagSupport {

    private final static String PAGE_LANGUAGE_KEY = "page_language";

	/**
	 * Engine obtained once per tag instance when the instance is created.
	 */
	Engine logic = Engine.getInstance();

	private String key;

	private String bundle = null;

	/**
	 * @param key
	 *            internationalized string key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Set a bundle name
	 * 
	 * @param name
	 *            bundle name
	 */
	public void setBundle(String name) {
		this.bundle = name;
	}

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		try {
			HttpSession session = pageContext.getSession();
			HttpServletRequest request = (HttpServletRequest) pageContext
					.getRequest();
			User user = (User) session.getAttribute("user");
			Locale locale = null;
			if (user == null && session.getAttribute("language") != null) {
				// A placeholder user holding only the session language lets the user branch below
				// derive the locale.
				user = new User(0L, "", "", "", "", 0L);
				user.setLanguage((String) session.getAttribute("language"));
			}
			String newLang = null;
			String newCountry = null;

			if (request.getAttribute(PAGE_LANGUAGE_KEY) != null) {
				String language = (String) request.getAttribute(PAGE_LANGUAGE_KEY);
				String[] languages = BundleCache.getAvaibleLanguages();
				// An unsupported page language is ignored, leaving newLang null so the
				// session-based choice applies.
				for (int i = 0; i < languages.length; i++) {
					if (language.equals(languages[i])) {
						newLang = language;
						break;
					}
				}
			}

			if (newLang == null) {
				if (user != null) {
					locale = user.getLocale();
				} else {
					// The site is looked up by request host only when there is no user and no
					// session language.
					StringBuffer inputURL = request.getRequestURL();
					URL url = new URL(inputURL.toString());
					String siteHost = url.getHost();
					Site site = logic.findSiteByUrl(siteHost);

					if (site != null) {
						newLang = site.getLanguage();
					} else {
						newLang = Engine.currentLanguage();
					}

					locale = new Locale(newLang, newCountry != null ? newCountry
							: "");
				}
			} else {
				locale = new Locale(newLang, newCountry != null ? newCountry
						: "");
			}

			ChangeResouseBundleTag par = (ChangeResouseBundleTag) findAncestorWithClass(this, ChangeResouseBundleTag.class);
			BundleCache cache;
			
			if (par != null) {
				String name = bundle;
				// An explicit bundle attribute overrides the enclosing tag's name.
				if (name == null) {
					name = par.getValue("name").toString();
				}
				cache = new BundleCache(name);
			} else if (bundle != null) {
				cache = new BundleCache(bundle);
			} else {
				cache = new BundleCache();
			}
			String res = cache.getString(locale, key);
			
			pageContext.getOut().print(res);
		} catch (Exception e) {
			throw new JspException(e.getMessage());
		}
		return EVAL_PAGE;
	}
}
