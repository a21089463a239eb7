/*
 * Serves the configuration screens of the subscription module. perform reads the mode parameter
 * and hands the request to one handler, and each handler returns a Forward to a JSP or back to
 * this action. The Subscribe module is kept in the session under "module": perform adopts it when
 * it is present, activateModule saves it through the Engine and writes the saved instance back,
 * and the theme handlers work on its getBase() store. Themes form an ordered list whose first slot
 * is skipped by move and delete, and adding, saving, moving and deleting adjust the stored indexes
 * of the others.
 */
package net.fenlenex.cms.view.actions;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.subscribe2.Subscribe;
import net.fenlenex.cms.modules.subscribe2.Theme;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class Subscribe2configAction extends Action {
	/**
	 * Default Subscribe, used only when the session holds no "module"; perform and activateModule
	 * reassign this field, so it holds whatever the latest request put there.
	 */
	Subscribe module = new Subscribe();
	Engine engine = Engine.getInstance();

	/**
	 * @param servlet
	 *            servlet instance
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
		// Adopting the module saved by activateModule makes theme edits apply to the stored module
		// rather than to the unsaved default.
		if (session.getAttribute("module") != null) {
			this.module = (Subscribe) session.getAttribute("module");
		}
		String mode = "";
		if (req.getParameter("mode") != null) {
			mode = req.getParameter("mode");
		}

		// An absent or unknown mode falls through to the configuration page at the end.
		if (mode.equals("themes")) {
			return activateModule(req, servlet);
		} else if (mode.equals("ifr_list")) {
			return this.showThemesList(req);
		} else if (mode.equals("preview")) {
			return this.previewModule(req);
		} else if (mode.equals("addtheme")) {
			return this.addTheme(req);
		} else if (mode.equals("deletetheme")) {
			return this.deleteTheme(req);
		} else if (mode.equals("movetheme")) {
			return this.moveTheme(req);
		} else if (mode.equals("edittheme")) {
			return this.editTheme(req);
		} else if (mode.equals("savetheme")) {
			return this.saveTheme(req);
		}
		return new Forward("/jsp/subscribe2_config.jsp");
	}

	/**
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward saveTheme(HttpServletRequest req) {
		// The theme is built from request fields only; any parameter left out keeps the value new
		// Theme() gave that field.
		Theme theme = new Theme();
		if (req.getParameter("themeName") != null) {
			theme.setThemeName(req.getParameter("themeName"));
		}
		if (req.getParameter("status") != null) {
			theme.setAvailability(Boolean.valueOf(req.getParameter("status")));
		}

		if (req.getParameter("themeId") != null) {
			theme.setId(Long.valueOf(req.getParameter("themeId")));
		}
		if (req.getParameter("themeInd") != null) {
			theme.setIndex(Long.valueOf(req.getParameter("themeInd")));
		}

		Theme[] themes = this.module.getBase().selectAllTheme(false, true,
				false);
		// Id 0 means a new theme. Names are compared with String.equals, so the check is
		// case-sensitive, and a duplicate returns the form with the entered values and the
		// "themes.error" key.
		if (theme.getId() == 0) {
			for (int i = 0; i < themes.length; i++) {
				if (themes[i].getThemeName().equals(theme.getThemeName())) {
					req.setAttribute("theme", theme);
					req.setAttribute("error", "themes.error");
					return new Forward("/jsp/subscribe2_theme_param.jsp");
				}
			}
			// The new theme goes after all existing ones: with three themes returned, the first
			// slot included, it gets index 4.
			theme.setIndex(themes.length + 1);
			this.module.getBase().addTheme(theme);
		} else {
			// When editing, a name clash counts only if another theme owns the name, so saving a
			// theme under its own name succeeds.
			for (int i = 0; i < themes.length; i++) {
				if (themes[i].getThemeName().equals(theme.getThemeName())) {
					if (themes[i].getId() != theme.getId()) {
						req.setAttribute("theme", theme);
						req.setAttribute("error", "error");
						return new Forward("/jsp/subscribe2_theme_param.jsp");
					}
				}
			}
			this.module.getBase().updateTheme(theme);
		}
		return new Forward("/jsp/subscribe2_themes.jsp");
	}

	/**
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward editTheme(HttpServletRequest req) {
		// A missing themeId leaves 0 for the lookup; an unparseable one goes straight back to the
		// themes page.
		long themeId = 0;
		if (req.getParameter("themeId") != null) {
			try {
				themeId = Long.parseLong(req.getParameter("themeId"));
			} catch (Exception e) {
				return new Forward("/jsp/subscribe2_themes.jsp");
			}
		}
		Theme theme = this.module.getBase().selectTheme(themeId);
		// The empty error attribute lets the form render without a message; an unknown id lands on
		// the configuration page instead.
		if (theme != null) {
			req.setAttribute("theme", theme);
			req.setAttribute("error", "");
			return new Forward("/jsp/subscribe2_theme_param.jsp");
		}
		return new Forward("/jsp/subscribe2_config.jsp");
	}

	/**
	 * move themes
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward moveTheme(HttpServletRequest req) {
		// Id handling matches editTheme, except that a parse failure is also logged.
		long themeId = 0;
		String direction = "";
		if (req.getParameter("themeId") != null) {
			try {
				themeId = Long.parseLong(req.getParameter("themeId"));
			} catch (Exception e) {
				Log2.logError(this.getClass(), e);
				return new Forward("/jsp/subscribe2_themes.jsp");
			}
		}
		if (req.getParameter("direction") != null) {
			direction = req.getParameter("direction");
		}
		Theme[] themes = this.module.getBase().selectAllTheme(false, true,
				false);
		// Themes are addressed by array position. Position 0 holds the common theme, which is never
		// listed or moved, so "up" needs i > 1 and "down" needs a later element. The two themes swap
		// their stored indexes, e.g. indexes 3 and 4 become 4 and 3.
		for (int i = 1; i < themes.length; i++) {
			// Both swapped themes are written back with updateTheme; an id that is not found, or a
			// move past either end, changes nothing.
			if (themes[i].getId() == themeId) {
				if (direction.equals("up")) {
					if (i > 1) {
						long index = themes[i - 1].getIndex();
						themes[i - 1].setIndex(themes[i].getIndex());
						this.module.getBase().updateTheme(themes[i - 1]);
						themes[i].setIndex(index);
						this.module.getBase().updateTheme(themes[i]);
					}
				}
				if (direction.equals("down")) {
					if (i < (themes.length - 1)) {
						long index = themes[i + 1].getIndex();
						themes[i + 1].setIndex(themes[i].getIndex());
						this.module.getBase().updateTheme(themes[i + 1]);
						themes[i].setIndex(index);
						this.module.getBase().updateTheme(themes[i]);
					}
				}
			}
		}
		// The moved id goes on the request as "current", which showThemesList keeps instead of its
		// default of 1.
		req.setAttribute("current", new Long(themeId));
		return new Forward("/jsp/subscribe2config.do?mode=ifr_list");
	}

	/**
	 * delete theme
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward deleteTheme(HttpServletRequest req) {
		long themeId = 0;
		if (req.getParameter("themeId") != null) {
			try {
				themeId = Long.parseLong(req.getParameter("themeId"));
			} catch (Exception e) {
				Log2.logError(this.getClass(), e);
				return new Forward("/jsp/subscribe2_themes.jsp");
			}
		}
		// The delete runs first, then the list is reloaded and positions 1 onward are renumbered
		// 1, 2, 3 and so on, which closes the gap left by the removed theme.
		this.module.getBase().deleteTheme(themeId);
		// changeIndex
		Theme[] themes = this.module.getBase().selectAllTheme(false, true,
				false);
		for (int i = 1; i < themes.length; i++) {
			themes[i].setIndex(i);
			this.module.getBase().updateTheme(themes[i]);
		}
		return new Forward("/jsp/subscribe2config.do?mode=ifr_list");
	}

	/**
	 * add theme
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward addTheme(HttpServletRequest req) {
		// This only prepares an unsaved theme named "new_theme" for the parameter form; storing
		// happens in saveTheme.
		Theme theme = new Theme();
		theme.setThemeName("new_theme");
		req.setAttribute("theme", theme);
		req.setAttribute("error", "");
		return new Forward("/jsp/subscribe2_theme_param.jsp");
	}

	/**
	 * preview module
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward previewModule(HttpServletRequest req) {
		// The submitted parameters are applied to the current module without saving it, and its
		// rendered HTML goes to the preview page.
		module.setConfiguration(req.getParameterMap());
		req.setAttribute("previewHtml", this.module.previewModule());
		return new Forward("/jsp/subscribe2_preview.jsp");
	}

	/**
	 * show theme list
	 * 
	 * @param req
	 *            request
	 * @return forward
	 */
	private Forward showThemesList(HttpServletRequest req) {
		// The selectAllTheme flags match those used by save, move and delete, so the positions
		// shown here are the positions those handlers work on.
		req.setAttribute("themesList", this.module.getBase()
				.selectAllTheme(false, true, false));
		if (req.getAttribute("current") == null) {
			req.setAttribute("current", new Long(1));
		}
		return new Forward("/jsp/subscribe2_ifr_themeslist.jsp");
	}

	/**
	 * activate module
	 * 
	 * @param req
	 *            request
	 * @param servlet
	 *            servlet
	 * @return forward
	 */
	private Forward activateModule(HttpServletRequest req, HttpServlet servlet) {
		HttpSession session = req.getSession();
		User user = (User) session.getAttribute("user");
		// The form configuration is applied before saving. The object returned by saveModule
		// replaces the field and is given the user's site id.
		module.setConfiguration(req.getParameterMap());
		try {
			this.module = (Subscribe) this.engine.saveModule(module.getType(),
					module.getName(), module, user.getSiteId(), user.getId(),
					System.currentTimeMillis());
			this.module.setSiteId(user.getSiteId());
			Site site = this.engine.getSite(user.getSiteId());
			// Both events are queued with the same event code, and only after a successful save; a
			// DatabaseException from saving or loading the site skips them and leaves the session
			// unchanged.
			EventLog.queueModuleEvent(34, user
					.getSiteId(), this.module.getId(), user.getId(), servlet
					.getServletContext().getRealPath(""), site.getLanguage());
			EventLog.queueLoggerEvent(34, user,
					new String[] { this.module.getTypeDescription(user
							.getLanguage()), module.getName() });
		} catch (DatabaseException e) {
			Log2.logError(this.getClass(), e);
			return new Forward("/jsp/subscribe2_config.jsp");
		}
		// Storing the saved module lets later requests in this session pick it up in perform.
		session.setAttribute("module", this.module);
		return new Forward("/jsp/subscribe2_themes.jsp");
	}
}
