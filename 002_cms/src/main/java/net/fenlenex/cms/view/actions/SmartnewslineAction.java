/*
 * Drives the news-line module configuration page with the same session keys as the menu editor.
 * "save" and "cancel" clear the editing attributes. "resource" builds a JavaScript-array text of
 * the site's section tree and its resource items for a picker page. Any other request loads the
 * module into "editingmenu" and "module". buildTree calls itself for each subsection, and jsString
 * escapes each name so it can sit inside a double-quoted script literal.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.smartnewsline.SmartNewsLine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class SmartnewslineAction extends Action {

	public SmartnewslineAction() {
	}

	public net.fenlenex.cms.view.controller.Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		Engine logic = Engine.getInstance();
		BundleCache bc = new BundleCache();
		User user = (User) request.getSession().getAttribute("user");
		Locale locale = new Locale(user.getLanguage(), "");
		HttpSession session = request.getSession();

		if (request.getParameter("save") != null) {
			session.removeAttribute("editingmenu");
			session.removeAttribute("editingmenuforcancel");
			return new Forward("/jsp/savemoduleconfiguration.do?r=" + (Math.random()));
		}

		if (request.getParameter("cancel") != null) {
			session.removeAttribute("editingmenu");
			session.removeAttribute("editingmenuforcancel");
			return new Forward("/jsp/modules.do");
		}

		if (request.getParameter("resource") != null) {
			// The user's site id is passed as the id of the root data object to show.
			return showResourcePage(user.getSiteId(), session);
		}

		session.setAttribute("submenu", "attrmenu");
		session.removeAttribute("module");

		SmartNewsLine snl = null;

		String mid = request.getParameter("mid");
		logic = Engine.getInstance();
		if (mid != null) {
			try {
				if (mid.equals("0")) {
					snl = new SmartNewsLine();
				} else {
					if (request.getParameter("fromedit") == null) {
						snl = (SmartNewsLine) logic.getModule(Long.parseLong(mid), user.getSiteId());
					}
				}
			} catch (Exception e) {
				Log2.logError(getClass(), e);
			}
		}

		if (request.getParameter("fromedit") != null) {
			snl = (SmartNewsLine) session.getAttribute("editingmenu");
		}

		if (request.getParameter("cancelresource") != null) {
			snl = (SmartNewsLine) session.getAttribute("editingmenuforcancel");
		}

		session.setAttribute("editingmenu", snl);
		session.setAttribute("module", snl);

		return new Forward("/jsp/smartnewslineconfig.jsp");
	}

	/**
	 * Собрать дерево сайта в виде массива и передать его на страницу /jsp/smartnewslineresource.jsp
	 * 
	 * @return Пересылка на страничку /jsp/smartnewslineresource.jsp
	 */
	protected Forward showResourcePage(long siteId, HttpSession session) {
		Engine logic = Engine.getInstance();
		User user = (User) session.getAttribute("user");
		String tree = "[null]";
		try {
			// On a cache or database failure the tree stays "[null]", and the page is still shown.
			tree = buildTree((Section) logic.getData(siteId, user.getSiteId()), user.getSiteId());
		} catch (CacheException e) {
		} catch (DatabaseException e) {
		}
		session.setAttribute("tree", tree);
		session.setAttribute("icons", iconList());
		// Stored with its quotes so the page can drop it straight into script as a string literal.
		session.setAttribute("prefix", "\"" + FrontOffice.CONTEXT + "/resource/id\"");
		return new Forward("/jsp/smartnewslineresource.jsp");
	}

	/**
	 * Returns a nine-element array literal whose positions are the icon numbers that buildTree
	 * emits. Positions 4 and 5 repeat the image and text icons, and buildTree never produces them.
	 */
	protected String iconList() {
		String iconList = "[";
		iconList += "\"../skins/default/img/application.gif\"," + // 0
				"\"../skins/default/img/audio.gif\"," + // 1
				"\"../skins/default/img/image.gif\"," + // 2
				"\"../skins/default/img/text.gif\"," + // 3
				"\"../skins/default/img/image.gif\"," + // 4
				"\"../skins/default/img/text.gif\"," + // 5
				"\"../skins/default/img/video.gif\"," + // 6
				"\"../skins/default/img/x-world.gif\"," + // 7
				"\"../skins/default/img/unknown.gif\"]"; // 8
		return iconList;
	}

	/**
	 * Returns one node as text of the form [id,"name",,,\n[children,items]\n,]. When there are no
	 * subsections or items, the inner part is null, for example [5,"Home",,,\n[null]\n,]. If the
	 * subsection lookup fails, the node is just "[null]". If the item lookup fails, the text is
	 * closed with "]]" and the trailing ",]" is left off.
	 */
	protected String buildTree(Section section, long siteId) {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append(section.getId() + ",");
		sb.append("\"" + jsString(section.getName()) + "\",");
		sb.append(",,");

		// Get Subsections
		Engine logic = Engine.getInstance();
		Data[] ds = null;
		try {
			ds = logic.getChildrenOfType(section.getId(), siteId, 1); // 1 - sections
		} catch (DatabaseException e) {
			return "[null]";
		}
		sb.append("\n[");
		for (int i = 0; i < ds.length; i++) {
			sb.append(buildTree((Section) ds[i], siteId));
			if (i != ds.length - 1) {
				sb.append(",");
			}
		}

		// Get Items
		ResourceItem[] rs = null;
		try {
			rs = logic.getResourceItems(siteId, section.getId(), 0, 0);
		} catch (DatabaseException e) {
			sb.append("]]");
			return sb.toString();
		}

		// A bitwise OR of two non-negative lengths is zero only when both are zero. The
		// non-short-circuit & below is true only when both lists are non-empty, which is the only
		// case that needs a comma between the last subsection and the first item.
		if ((ds.length | rs.length) == 0) {
			sb.append("null");
		} else {
			if ((rs.length != 0 & ds.length != 0) == true) {
				sb.append(",");
			}
		}
		for (int i = 0; i < rs.length; i++) {
			sb.append("[");
			sb.append(rs[i].getId() + ",");
			sb.append("\"" + jsString(rs[i].getName()) + "\",");
			// Each item becomes [id,"name",id,siteId,null,icon]. For example, item 12 named "a"
			// with type "image/png" in site 3 gives [12,"a",12,3,null,2].
			sb.append("" + rs[i].getId() + "," + siteId + ",");
			sb.append("null");
			String url = rs[i].getType();
			String resourceType = "";
			String iconType = "";
			// The icon is chosen from the part of the MIME type before the slash. A type without a
			// slash, or with an unlisted prefix, gets the unknown icon 8.
			if (url.indexOf("/") != -1) {
				iconType = url.substring(0, url.indexOf("/"));
			}

			if (iconType.equals("application")) {
				iconType = "0";
			} else if (iconType.equals("audio")) {
				iconType = "1";
			} else if (iconType.equals("image")) {
				iconType = "2";
			} else if (iconType.equals("text")) {
				iconType = "3";
			} else if (iconType.equals("video")) {
				iconType = "6";
			} else if (iconType.equals("x-world")) {
				iconType = "7";
			} else {
				iconType = "8";
			}
			sb.append("," + iconType);
			sb.append("]");
			if (i != rs.length - 1) {
				sb.append(",");
			}
		}
		sb.append("]\n");
		sb.append(",]");
		return sb.toString();
	}

	private static String jsString(String s) {
		if (s == null) {
			return "null";
		}
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c == '/' || c < 0x20
					|| c == '\u2028' || c == '\u2029') {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

}
