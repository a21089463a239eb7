/*
 * Serves the subscriber data screens of the subscription module: the e-mail list and its filter,
 * the themes of one address, unsubscribing and deleting addresses, the page-tree picker, and
 * mailing a page to subscribers. perform makes sure a SubscribeFilterBean is in the session under
 * "subscribefilter", adopts the session's Subscribe module, and dispatches on the mode parameter.
 * applyFilter edits that session filter, and both showEmailList and countEmailsOnList query with
 * it, so the list view and the "emails on list" mailing see the same addresses. sendPage,
 * unsubscribe, delete and filter end by forwarding to subscribe2data.do?mode=ifr_email, which
 * rebuilds the list, and sendPage also leaves a "count" attribute there.
 */
package net.fenlenex.cms.view.actions;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.common.mail.MailService;
import net.fenlenex.cms.modules.subscribe2.Email;
import net.fenlenex.cms.modules.subscribe2.Information;
import net.fenlenex.cms.modules.subscribe2.Subscribe;
import net.fenlenex.cms.view.beans.SubscribeFilterBean;
import net.fenlenex.cms.view.beans.SubscribeInformationBean;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.LocaleNameComparator;

public class Subscribe2dataAction extends Action {
	/**
	 * Default module, used when the session holds none; perform replaces it with the session's
	 * "module".
	 */
	Subscribe module = new Subscribe();
	Engine engine = Engine.getInstance();

	/**
	 * @param servlet
	 *            servlet
	 * @param req
	 *            request
	 * @param res
	 *            response
	 * @return forward
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest req,
			HttpServletResponse res) {
		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");
		// The filter is created once per session, so each later handler can read it without
		// building its own.
		if (session.getAttribute("subscribefilter") == null) {
			session.setAttribute("subscribefilter", new SubscribeFilterBean());
		}
		if (session.getAttribute("module") != null) {
			this.module = (Subscribe) session.getAttribute("module");
		}
		String mode = "";
		if (req.getParameter("mode") != null) {
			mode = req.getParameter("mode");
		}
		if (mode.equals("ifr_email")) {
			return this.showEmailList(req);
		} else if (mode.equals("theme")) {
			return this.showEmailThemes(req);
		} else if (mode.equals("saveList")) {
			// Downloading the list goes to a separate servlet path, and nothing is prepared here.
			return new Forward("/subscribelistdownload");
		} else if (mode.equals("unsubscribe")) {
			return this.unsubscribeEmails(req);
		} else if (mode.equals("delete")) {
			return this.deleteEmails(req);
		} else if (mode.equals("filter")) {
			return this.applyFilter(req);
		} else if (mode.equals("tree")) {
			return this.showTree(req);
		} else if (mode.equals("send")) {
			// The send dialog needs the site's language versions, sorted for display with the
			// user's locale. A failed site load returns to the list page without opening the
			// dialog.
			Site site = null;
			try {
				site = engine.getSite(user.getSiteId());
			} catch (DatabaseException e) {
				Log2.logError(this.getClass(), e);
				return new Forward("/jsp/subscribe2_emaillist.jsp");
			}
			String[] languageRealizations = site.getLanguageRealizations();
			Arrays.sort(languageRealizations, new LocaleNameComparator(user.getLocale()));
			req.setAttribute("languages", languageRealizations);
			return new Forward("/jsp/subscribe2_sendpage_dialog.jsp");
		} else if (mode.equals("sendPage")) {
			return this.sendPage(req);
		}
		return new Forward("/jsp/subscribe2_emaillist.jsp");
	}

	/**
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward sendPage(HttpServletRequest req) {
		User user = (User) req.getSession().getAttribute("user");
		// -1 means both "no page given" and "nothing sent"; count stays -1 unless one of the three
		// address modes runs.
		long pageId = -1;
		String theme = "";
		String language = "";
		int count = -1;

		if (req.getParameter("language") != null) {
			language = req.getParameter("language");
		}
		// The special value "sitelanguage" is replaced by the site's own language. If loading the
		// site fails, the language becomes empty and the send below is skipped.
		if (language.equals("sitelanguage")) {
			try {
				language = engine.getSite(user.getSiteId()).getLanguage();
			} catch (DatabaseException e) {
				language = "";
				Log2.logError(this.getClass(), e);
			}
		}
		if (req.getParameter("theme") != null) {
			theme = req.getParameter("theme");
		}

		// An unparseable pageId is only logged; it leaves -1, which also skips the send.
		if (req.getParameter("pageId") != null) {
			try {
				pageId = Long.parseLong(req.getParameter("pageId"));
			} catch (Exception e) {
				Log2.logError(this.getClass(), e);
			}
		}

		if ((pageId != -1) && !language.equals("")) {
			// addressMode picks the recipients: checked ids, the filtered list, or all subscribers
			// of a theme. Any other value leaves count at -1.
			if (req.getParameter("addressMode") != null) {
				String sendUnsubscribed = req.getParameter("addressMode");
				if (sendUnsubscribed.equals("selectEmails")) {
					count = this.countSelectedEmails(req, pageId, theme,
							language);
				} else if (sendUnsubscribed.equals("emailsOnList")) {
					count = this
							.countEmailsOnList(req, pageId, theme, language);
				} else if (sendUnsubscribed.equals("emailsOfTheme")) {
					// In theme mode the theme string is replaced by the themeId parameter, which
					// countEmailsOfTheme parses as a numeric id.
					if (req.getParameter("themeId") != null) {
						theme = req.getParameter("themeId");
					}
					count = this.countEmailsOfTheme(req, pageId, theme,
							language);
				}

			}
		}
		
		// The count travels on the request to the ifr_email view, where showEmailList keeps it
		// instead of its -1 default.
		req.setAttribute("count", new Integer(count));
		return new Forward("/jsp/subscribe2data.do?mode=ifr_email");
	}

	/**
	 * send page to the subscribers of a theme
	 * 
	 * @param request
	 *            request
	 * @param pageId
	 *            id page
	 * @param themeId
	 *            id theme
	 * @param language
	 *            language
	 * @return count
	 */
	private int countEmailsOfTheme(HttpServletRequest request, long pageId,
			String themeId, String language) {
		// A non-numeric themeId stays -1 and yields 0. Otherwise the theme's name, not its id, is
		// what reaches sendMail, and the same variable is reused to hold the returned count.
		long theme = -1;
		try {
			theme = Long.parseLong(themeId);
		} catch (Exception e) {
			Log2.logError(this.getClass(), e);
		}
		if (theme != -1) {
			String[] info = this.module.getBase().getEmailsOfTheme(theme);
			theme = this.sendMail(
					request,
					pageId,
					info,
					this.module.getBase().selectTheme(theme).getThemeName(),
					language);
			return (int) theme;
		}
		return 0;
	}

	/**
	 * send page to selected emails
	 * 
	 * @param req
	 *            request
	 * @param pageId
	 *            id page
	 * @param themeId
	 *            id theme
	 * @param language
	 *            language
	 * @return count
	 */
	private int countSelectedEmails(HttpServletRequest req, long pageId,
			String themeId, String language) {
		if (req.getParameter("userIds") != null) {
			long uId = 0;
			ArrayList<String> emailList = new ArrayList<String>();
			// userIds is a comma-separated list of e-mail record ids. An unparseable id is logged
			// and an unknown one is skipped, so "4,x,7" reaches at most two addresses.
			String[] users = TextUtils.splitCommas(req
					.getParameter("userIds"));
			for (int i = 0; i < users.length; i++) {
				try {
					uId = Long.parseLong(users[i]);
					Email e = this.module.getBase().selectEmail(uId);
					if (e != null) {
						emailList.add(e.getEmail());
					}
				} catch (Exception e) {
					Log2.logError(this.getClass(), e);
				}
			}

			// Unlike theme mode, the raw theme parameter string is passed on as it is.
			uId = this.sendMail(req, pageId, emailList.toArray(new String[0]),
					themeId, language);
			return (int) uId;
		}
		return 0;
	}

	/**
	 * send page to emails on list
	 * 
	 * @param req
	 *            request
	 * @param pageId
	 *            id page
	 * @param themeId
	 *            id theme
	 * @param language
	 *            language
	 * @return count
	 */
	private int countEmailsOnList(HttpServletRequest req, long pageId,
			String themeId, String language) {
		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");
		long uId = 0;
		ArrayList<String> emailList = new ArrayList<String>();
		// Using the session filter makes the recipients the rows the list view would show; a
		// DatabaseException leaves the recipient array empty.
		SubscribeFilterBean filter = new SubscribeFilterBean();
		if (session.getAttribute("subscribefilter") != null) {
			filter = (SubscribeFilterBean) session.getAttribute("subscribefilter");
		}
		SubscribeInformationBean[] list = new SubscribeInformationBean[0];
		try {
			// The language is set on the bean class before the query, in the same order
			// showEmailList uses.
			SubscribeInformationBean.setLanguage(user.getLanguage());
			list = this.module.getBase().getFilteringListOfInformation(filter);
		} catch (DatabaseException e) {
			Log2.logError(this.getClass(), e);
		}
		for (int i = 0; i < list.length; i++) {
			emailList.add(list[i].getEmail());
		}
		uId = this.sendMail(req, pageId, emailList.toArray(new String[0]),
				themeId, language);
		return (int) uId;
	}

	/**
	 * send page
	 * 
	 * @param request
	 *            request
	 * @param pageId
	 *            id page
	 * @param emails
	 *            emails
	 * @param themeId
	 *            id theme
	 * @param language
	 *            language
	 * @return count
	 */
	private int sendMail(HttpServletRequest request, long pageId,
			String[] emails, String themeId, String language) {
		User user = (User) request.getSession().getAttribute("user");
		// All three address modes end here. The site comes from the session user and the sender
		// address from getReturnAddress(false), and the int from sendPageMail becomes the count
		// put on the request.
		return new MailService().sendPageMail(pageId, user.getSiteId(),
				language, emails, themeId, this.module.getReturnAddress(false));
	}

	/**
	 * show list of emails
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward showEmailList(HttpServletRequest req) {
		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");
		// filter
		SubscribeFilterBean filter = new SubscribeFilterBean();
		if (session.getAttribute("subscribefilter") != null) {
			filter = (SubscribeFilterBean) session.getAttribute("subscribefilter");
		}
		SubscribeInformationBean[] list = new SubscribeInformationBean[0];
		try {
			SubscribeInformationBean.setLanguage(user.getLanguage());
			list = this.module.getBase().getFilteringListOfInformation(filter);
		} catch (DatabaseException e) {
			Log2.logError(this.getClass(), e);
		}
		req.setAttribute("list", list);
		// A count already on the request is kept; otherwise -1 is set.
		if (req.getAttribute("count") == null) {
			req.setAttribute("count", new Integer(-1));
		}
		return new Forward("/jsp/subscribe2_ifr_emaillist.jsp");
	}

	/**
	 * show email themes
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward showEmailThemes(HttpServletRequest req) {
		User user = (User) req.getSession().getAttribute("user");
		// An absent or unparseable emailId stays 0, and an address that is not found shows as an
		// empty string.
		long emailId = 0;
		if (req.getParameter("emailId") != null) {
			try {
				emailId = Long.parseLong(req.getParameter("emailId"));
			} catch (Exception e) {
				Log2.logError(this.getClass(), e);
			}
		}
		Information[] list = new Information[0];
		// The language is set on the Information class before its entries are loaded.
		Information.setLanguage(user.getLanguage());
		list = this.module.getBase().getInformation(emailId);
		req.setAttribute("list", list);
		Email email = this.module.getBase().selectEmail(emailId);
		req.setAttribute("email", email != null ? email.getEmail() : "");
		return new Forward("/jsp/subscribe2_emaillist_themes.jsp");
	}

	/**
	 * unsubscribe user
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward unsubscribeEmails(HttpServletRequest req) {
		long uId = 0;
		Email email;
		if (req.getParameter("userIds") != null) {
			String[] ids = TextUtils.splitCommas(req.getParameter("userIds"));
			for (int i = 0; i < ids.length; i++) {
				try {
					uId = Long.parseLong(ids[i]);
				} catch (Exception e) {
					Log2.logError(this.getClass(), e);
					continue;
				}
				// Every theme entry of the address goes to changeStatus with false; the e-mail
				// record is looked up first, and ids without one are ignored.
				email = this.module.getBase().selectEmail(uId);
				if (email != null) {
					Information[] list = this.module.getBase().getInformation(
							email.getId());
					this.module.getBase().changeStatus(email.getId(), list,
							false);
				}
			}
		}
		return new Forward("/jsp/subscribe2data.do?mode=ifr_email");
	}

	/**
	 * delete emails
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward deleteEmails(HttpServletRequest req) {
		long uId = 0;
		Email email;
		if (req.getParameter("userIds") != null) {
			String[] ids = TextUtils.splitCommas(req.getParameter("userIds"));
			for (int i = 0; i < ids.length; i++) {
				try {
					uId = Long.parseLong(ids[i]);
				} catch (Exception e) {
					Log2.logError(this.getClass(), e);
					continue;
				}
				// Unlike unsubscribeEmails, this calls deleteInformation on the address id.
				// Unparseable ids are logged and skipped, and unknown ids are ignored.
				email = this.module.getBase().selectEmail(uId);
				if (email != null) {
					this.module.getBase().deleteInformation(email.getId());
				}
			}
		}
		return new Forward("/jsp/subscribe2data.do?mode=ifr_email");
	}

	/**
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward showTree(HttpServletRequest req) {
		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");

		String params = req.getParameter("rid");
		// The tree opens at the rid parameter when one is given, otherwise at the user's site id.
		String urlParams = "?rid=" + user.getSiteId();
		if (params != null && !params.equals("")) {
			urlParams = "?rid=" + params;
		}

		String[] actions = null;

		// A fresh TreeBean is put in the session under "tree" before forwarding to tree.do.
		session.setAttribute("tree", new TreeBean("emptyActions"
				, 5, null));
		return new Forward("/jsp/tree.do" + urlParams);
	}

	/**
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward applyFilter(HttpServletRequest req) {
		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");
		// filter
		SubscribeFilterBean filter = new SubscribeFilterBean();
		if (session.getAttribute("subscribefilter") != null) {
			filter = (SubscribeFilterBean) session.getAttribute("subscribefilter");
		}
		// Every filter request records the user's language on the filter.
		filter.setLang(user.getLanguage());
		// A "col" parameter marks a sort request: only the order column changes, and all other
		// criteria keep their stored values.
		if (req.getParameter("col") != null) {
			filter.setOrderBy(req.getParameter("col"));
		} else {
			if (req.getParameter("emailFilter") != null) {
				filter.setEmail(req.getParameter("emailFilter"));
			}
			if (req.getParameter("themeFilter") != null) {
			}
			// The theme criterion is overwritten on each filter submit, with null when themeFilter
			// is absent.
			filter.setThemeId(req.getParameter("themeFilter"));
			String str;
			// The unsubscribed option is read by presence only: present means true, absent means
			// false.
			if (req.getParameter("filterUnsubs") != null) {
				filter.setDateOut(true);
			} else {
				filter.setDateOut(false);
			}
			str = "";
			if (req.getParameter("datebegFilter") != null) {
				str = req.getParameter("datebegFilter");
			}
			try {
				if (str == null) {
					str = "";
				}
				// Dates are parsed in the user's language with the MEDIUM date style. An empty or
				// unparseable field raises ParseException and stores -1 for that bound.
				Date dBeg_date = DateFormat.getDateInstance(DateFormat.MEDIUM,
						new Locale(user.getLanguage())).parse(str);
				Calendar dBeg = Calendar.getInstance(new Locale(user
						.getLanguage()));
				dBeg.setTime(dBeg_date);
				filter.setDateBeg(dBeg.getTime().getTime());
			} catch (ParseException e) {
				filter.setDateBeg(-1);
			}

			str = "";
			if (req.getParameter("dateendFilter") != null) {
				str = req.getParameter("dateendFilter");
			}
			try {
				if (str == null) {
					str = "";
				}
				Date dEnd_date = DateFormat.getDateInstance(DateFormat.MEDIUM,
						new Locale(user.getLanguage())).parse(str);
				Calendar dEnd = Calendar.getInstance(new Locale(user
						.getLanguage()));
				dEnd.setTime(dEnd_date);
				// end date is inclusive, so filter up to the start of the next day
				dEnd.add(Calendar.DAY_OF_MONTH, 1);
				filter.setDateEnd(dEnd.getTime().getTime());
			} catch (ParseException e) {
				filter.setDateEnd(-1);
			}

			str = "";
			if (req.getParameter("statusFilter") != null) {
				filter.setStatus(req.getParameter("statusFilter"));
			}
			// Without a "status" parameter the active flag is inverted, so each such submit
			// toggles it rather than setting it.
			if (req.getParameter("status") == null) {
				filter.setActive(!filter.isActive());
			}
		}
		// The filter is stored back under the key that showEmailList and countEmailsOnList read.
		session.setAttribute("subscribefilter", filter);
		return new Forward("/jsp/subscribe2data.do?mode=ifr_email");
	}
}
