/*
 * Prints a JavaScript openHelp call for the help page that matches the current menu bookmark and
 * the session's submenu. The help language is chosen by fallback: first the session user's
 * language, then the language of the site found by request host, then the system language. Each
 * candidate is kept only if HelpFolderLister reports a help folder for it. The chosen file name
 * and language are written as quoted arguments, together with two localized texts from
 * BundleCache. When no page matches, empty file and language arguments are written with the
 * help-absent message.
 */
package net.fenlenex.cms.view.tags;

import java.net.URL;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.HelpFolderLister;

public class helpTag extends TagSupport {

	/**
	 * Menu section for which help should be opened.
	 */
	private String bookmark;

	/**
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		HttpSession ses = pageContext.getSession();
		User user = (User) ses.getAttribute("user");
		// Default bundle; its strings are looked up with the locale chosen below.
		BundleCache cache = new BundleCache();
		Locale locale = null;

		Engine engine = Engine.getInstance();

		// Without a session user the language stays empty and the locale null until the fallback
		// below changes them.
		String lang = "";
		if (user != null) {
			lang = user.getLanguage();
			locale = user.getLocale();
		}

		String realPath = pageContext.getServletContext().getRealPath("");
		// The fallback runs only when the user's language, or the empty language when no user is
		// logged in, has no help folder.
		if (HelpFolderLister.hasHelpFolder(realPath, lang) == false) {
			// If there is no help page to specified session lang,
			// then check for site and system lang.
			try {
				HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
				StringBuffer inputURL = request.getRequestURL();
				// The host part of the request URL selects the site, so each site's domain can
				// supply its own help language.
				URL url = new URL(inputURL.toString());
				String siteHost = url.getHost();
				Site site = engine.findSiteByUrl(siteHost);
				if (site != null) {
					lang = site.getLanguage();
					if (HelpFolderLister.hasHelpFolder(realPath, lang) == false) {
						lang = engine.getSystem().getLanguage();
					}
				} else {
					lang = engine.getSystem().getLanguage();
				}
				// The locale follows the fallback language even if the check below clears lang, so
				// the title and messages are still localized.
				locale = new Locale(lang);
				
				if (HelpFolderLister.hasHelpFolder(realPath, lang) == false) {
					// An empty lang skips the file lookup and produces the help-absent call.
					lang = "";
				}
			} catch (Exception e) {
				throw new JspException(e.getMessage());
			}
		}

		String helpFileName = null;

		// Help file selection happens only when some help language was found; otherwise
		// helpFileName stays null.
		if (lang.equals("") == false) {
			String submenu = "";
			// A missing submenu attribute is treated as an empty string, which matches only the
			// bookmark-only cases further down.
			if (ses.getAttribute("submenu") != null) {
				submenu = ses.getAttribute("submenu").toString();
			}
			// The first matching bookmark and submenu pair wins, and every branch compares
			// bookmark, so it must be set whenever a help language is found. Example: bookmark
			// "site" with submenu "templates" selects h5_1.htm.
			if (bookmark.equals("administration")
					&& submenu.equals("systemsettings")) {
				helpFileName = "h2_2_1.htm";
			} else if (bookmark.equals("administration")
					&& submenu.equals("sitesettings")) {
				helpFileName = "h2_2_3.htm";
			} else if (bookmark.equals("administration")
					&& submenu.equals("statistic")) {
				helpFileName = "h2_3.htm";
			} else if (bookmark.equals("administration")
					&& submenu.equals("systemstate")) {
				helpFileName = "h2_2_2.htm";
			} else if (bookmark.equals("administration")
					&& submenu.equals("sites")) {
				helpFileName = "h2_1a.htm";
			} else if (bookmark.equals("administration")
					&& submenu.equals("errorpage")) {
				helpFileName = "h2_2_4.htm";
			} else if (bookmark.equals("administration")
					&& submenu.equals("history")) {
				helpFileName = "h2_5.htm";
			}

			else if (bookmark.equals("messages") && submenu.equals("inbox")) {
				helpFileName = "h8_3.htm";
			} else if (bookmark.equals("messages") && submenu.equals("outbox")) {
				helpFileName = "h8_3.htm";
			} else if (bookmark.equals("messages")
					&& submenu.equals("createMessage")) {
				helpFileName = "h8_3.htm";
			}

			else if (bookmark.equals("site") && submenu.equals("edit")) {
				helpFileName = "h6_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("tempattr")) {
				helpFileName = "h5_2.htm";
			} else if (bookmark.equals("site") && submenu.equals("sitetree")) {
				helpFileName = "h6_3.htm";
			} else if (bookmark.equals("site") && submenu.equals("newpage")) {
				helpFileName = "h6_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("pages")) {
				helpFileName = "h6_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("sections")) {
				helpFileName = "h3_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("templates")) {
				helpFileName = "h5_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("modules")) {
				helpFileName = "h7_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("export")) {
				helpFileName = "h6_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("search")) {
				helpFileName = "h6_4.htm";
			} else if (bookmark.equals("site") && submenu.equals("copymove")) {
				helpFileName = "h3_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("pageattrib")) {
				helpFileName = "h6_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("vcs")) {
				helpFileName = "h6_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("createlink")) {
				helpFileName = "h7_2.htm";
			}

			else if (bookmark.equals("site") && submenu.equals("permission")) {
				helpFileName = "h3_1.htm";
			} else if (bookmark.equals("site")
					&& submenu.equals("createsection")) {
				helpFileName = "h3_1.htm";
			} else if (bookmark.equals("site")
					&& submenu.equals("sectionattr")) {
				helpFileName = "h3_2.htm";
			} else if (bookmark.equals("site")
					&& submenu.equals("newtemplate")) {
				helpFileName = "h5_1.htm";
			} else if (bookmark.equals("site") && submenu.equals("attrmenu")) {
				helpFileName = "h7_2.htm";
			}

			else if (bookmark.equals("users") && submenu.equals("groups")) {
				helpFileName = "h4_3.htm";
			} else if (bookmark.equals("users") && submenu.equals("users")) {
				helpFileName = "h4_1.htm";
			} else if (bookmark.equals("users") && submenu.equals("guests")) {
				helpFileName = "h4_4.htm";
			} else if (bookmark.equals("users")
					&& submenu.equals("membership")) {
				helpFileName = "h4_2.htm";
			} else if (bookmark.equals("users") && submenu.equals("newuser")) {
				helpFileName = "h4_1.htm";
			} else if (bookmark.equals("users") && submenu.equals("edituser")) {
				helpFileName = "h4_2.htm";
			} else if (bookmark.equals("users") && submenu.equals("userright")) {
				helpFileName = "h9_1.htm";
			} else if (bookmark.equals("users") && submenu.equals("attrgroup")) {
				helpFileName = "h4_3.htm";
			} else if (bookmark.equals("users") && submenu.equals("groupright")) {
				helpFileName = "h4_3.htm";
			} else if (bookmark.equals("users")
					&& submenu.equals("adduserstogroup")) {
				helpFileName = "h4_3.htm";
			} else if (bookmark.equals("users") && submenu.equals("roles")) {
				helpFileName = "h9_2.htm";
			}

			else if (bookmark.equals("resources")
					&& submenu.equals("resourcesattr")) {
				helpFileName = "h8_1.htm";
			} else if (bookmark.equals("resources")) {
				helpFileName = "h8_1.htm";
			} else if (bookmark.equals("profile")) {
				helpFileName = "h2_4.htm";
			} else if (bookmark.equals("help")) {
				helpFileName = "h1_1.htm";
			} else if (bookmark.equals("authentication")) {
				helpFileName = "h2_1.htm";
			} else if (bookmark.equals("jseditor")) {
				helpFileName = "h6_2_2.htm";
			}
		}

		try {
			String result;
			JspWriter out = pageContext.getOut();
			// A null file name, from no language or no matching menu pair, gives the help-absent
			// call instead.
			if (helpFileName != null) {
				String title = cache.getString(locale, "helppage.title");
				String message = cache.getString(locale, "helppage.message");

				// Example output: openHelp('h5_1.htm', 'en', 'title', 'message'), with the title
				// and message taken from the bundle.
				result = (new StringBuffer()).append("openHelp('").append(
						helpFileName).append("', '").append(lang).append("', '")
						.append(title).append("', '").append(message).append(
								"')").toString();
			} else {
				String title = cache.getString(locale, "helppage.title");
				String message = cache.getString(locale,
						"helppage.helpabsent");

				// Empty file and language arguments come first, followed by the title and the
				// helppage.helpabsent text.
				result = (new StringBuffer()).append("openHelp('', '',")
						.append(" '").append(title).append("', '").append(
								message).append("')").toString();
			}
			out.print(result);
		} catch (Exception e) {
			throw new JspException(e.getMessage());
		}
		return EVAL_PAGE;
	}

	/**
	 * Compared against fixed section names in doEndTag; any other value yields the help-absent
	 * call.
	 */
	public void setBookmark(String bookmark) {
		this.bookmark = bookmark;
	}
}
