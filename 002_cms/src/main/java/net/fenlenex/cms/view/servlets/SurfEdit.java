/*
 * Serves in-page editing, choosing one branch by which request parameters are present. It can
 * serialize a section, image or resource tree for a client applet, or build a JavaScript page tree
 * for the link dialog. It can write an edited region back into a page's stored markup by saving,
 * previewing or exiting, or hand one region to the applet or WYSIWYG editor. Otherwise it renders
 * the page with an edit button around each editable region. Every branch returns once its response
 * is written, so the checks run in order: tree, jstree, images, resources, applet, edit, then
 * plain render. Rendering locks the page for the session, and most error handlers release that
 * lock.
 */
package net.fenlenex.cms.view.servlets;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.transform.TransformerException;

import net.fenlenex.cms.base.StringEscaper;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.ErrorDetail;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.PageShadowing;
import net.fenlenex.cms.logic.exception.ProcessingException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.exception.ValidationException;
import net.fenlenex.cms.logic.exception.WrappedImportException;
import net.fenlenex.cms.logic.naming.PlainXslBuilder;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.ModuleTagProcessor;
import net.fenlenex.cms.logic.util.Pair;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.EditPanelBean;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMessageBean;
import net.fenlenex.cms.view.beans.ResourceType;
import net.fenlenex.cms.view.beans.UserTreeNode;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.PageHtmlUtil;
import net.fenlenex.cms.view.support.RequestViewHelper;

/**
 * This servlet is the entry point to editing the content on a page.
 * From here the Visual Editor or the HTML WYsiWYg editor are called
 * and initialised.
 * <p>
 * This servlet is associated by the path <code>/surfedit</code>.
 * </p>
 */
public class SurfEdit extends ContextualizableServlet {
	
	/**
	 * Obtained once per servlet instance, so every request this instance serves goes through the
	 * same facade for pages, tokens, locks and permissions.
	 */
	private Engine cmsFacade = Engine.getInstance();

	/**
	 * Supplies the localized texts for error pages, hint boxes and save status messages, always
	 * looked up with the session user's locale.
	 */
	private BundleCache bundleCache = new BundleCache();
	
	/**
	 * Executes the SurfEdit servlet method.
	 * 
	 * @param request  The servlet request object.
	 * @param response The servlet responce object.
	 * 
	 * @throws IOException Thrown in case of a problem writing to an
	 *         output stream.
	 * @throws ServletException Thrown in case of a problem in a servlet
	 *         or some other error in the servlet container context.
	 */
	public void execute(HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {

		// Becomes true only when the user may edit but another session holds the page lock; it is
		// passed to the edit panel bean.
		boolean readOnly = false;

		//Setting the session.
		HttpSession session = request.getSession();
		// Removes the editor hand-off attributes that an earlier request may have left, so a
		// redirect target never reads a stale pid, number or tree. This happens before any
		// parameter is read from the session.
		clearSessionAttributes(session);
		
		//Initialize some helper variables
		User user = (User) session.getAttribute("user");
		// The session must already hold a logged-in user; the skin names the directory of the
		// border and button images used when framing regions.
		String skin = user.getSkin();
		Locale locale = user.getLocale();

		//Set the http responce object
		request.setCharacterEncoding("UTF-8");
		// The charset comes from the system setting, while request parameters are always decoded
		// as UTF-8.
		response.setContentType("text/html;" + CMSSystem.getCharset());

		// Stays null until a branch loads the page; the no-transformer branch and the
		// DatabaseException handler unlock only when it has been set.
		Page p = null;

		String result;
		String pid = null;

		// Records that the user is in surf-edit mode for later requests in this session.
		session.setAttribute("mode", "surfedit.do");

		//Process the parameters from the request.
		String language = request.getParameter("language");
		// The language is taken from the "language" parameter, then "site_language", then the
		// session. A value found in the request is stored back in the session; if all three are
		// absent, the site default is used further down.
		if (language == null) {
			language = request.getParameter("site_language");
		}
		if (language == null) {
			language = (String) session.getAttribute("site_language");
		} else {
			session.setAttribute("site_language", language);
		}
		// The page id falls back to the session when the request has none.
		pid = request.getParameter("pid");
		if (pid == null) {
			pid = (String) session.getAttribute("pid");
		}
		// Except for number and data, each flag is tested only for presence, so any value, even an
		// empty one, turns it on.
		String edit = request.getParameter("edit");
		String numberParam = request.getParameter("number");
		String applet = request.getParameter("applet");
		String tree = request.getParameter("tree");
		String jstree = request.getParameter("jstree");
		String imagesParam = request.getParameter("images");
		String resourcesParam = request.getParameter("resources");
		String preview = request.getParameter("preview");
		String command = request.getParameter("command");

		// These two flags are set only through the command parameter, while preview can arrive
		// either as its own parameter or as a command.
		String exit = null;
		String save = null;
		try {
			// The user's site supplies the fallback language and is the root of every tree built
			// below.
			Site aSite = cmsFacade.getSite(user.getSiteId());
			if (language == null) {
				language = aSite.getLanguage();
			}
			// Maps the single command value onto flags. "exit", "preview" and "save" each set
			// their own flag; any other value sets none of them.
			if (command != null) {
				if (command.equals("exit")) {
					exit = "true";
				}
				if (command.equals("preview")) {
					preview = "true";
				}
				if (command.equals("save")) {
					save = "true";
				}
			}
			// Sends the site's section tree as a serialized Swing tree node whose root carries the
			// site name and id. A pid that is not numeric or is missing ends in the
			// NumberFormatException handler.
			if (tree != null) {
				long id = Long.parseLong(pid);
				p = cmsFacade.getPage(id, user.getSiteId(), language);
				String siteName = aSite.getName();
				DefaultMutableTreeNode top = new DefaultMutableTreeNode(new  
					UserTreeNode(siteName, user.getSiteId(), false));
				long siteId = user.getSiteId();
				RequestViewHelper.buildSectionTree(top, siteId, siteId, language);
				// Marks the body as a Java serialized object, so the client must read it with
				// ObjectInputStream into matching classes.
				response.setContentType("application/x-java-serialized-object"); 
		        ObjectOutputStream out = new  
		                ObjectOutputStream(response.getOutputStream());
		        out.writeObject(top); 
		        out.flush();				
				return;
			}
			// Builds a nested JavaScript array literal of the form [id,'name',url,children] and
			// stores it in the session for the inner-link form. For example, a site 5 named Main
			// with no qualifying children yields [5,'Main',null,[null]].
			if (jstree != null) {
				long siteId = aSite.getId();
				String dataTree = buildDataTree(siteId, siteId, language);
				if (dataTree == null) {
					dataTree = "[" + siteId + ",'" + escapeJs(aSite.getName()) +
							"',null,[null]]";
				} else {
					dataTree = "[" + siteId + ",'" + escapeJs(aSite.getName()) +
							"',null,[" + dataTree + "]]";
				}
				session.setAttribute("tree", dataTree);
				// The random r value makes each redirect URL distinct. The tree reaches the page
				// only through the session, because a redirect carries no request attributes.
				response.sendRedirect(response.encodeRedirectURL(
						"./wysiwyg/forminnerlink.jsp?r=" + Math.random()));
				return;
			}
			// Collects every image resource, by MIME type prefix "image", across all sections the
			// user can write to. Each one maps from its resource id to a Pair of its URL and name;
			// a repeated id keeps only the last entry.
			if (imagesParam != null){
				Map<Long, Pair> images = new HashMap<Long, Pair>();
		        Section[] sects = cmsFacade.getWritableSections(user);
		        for (int i = 0; i < sects.length; i++)  { 
		        	ResourceItem[] resources = cmsFacade.getResourceItems(
					user.getSiteId(), sects[i].getId(), 0, 0);
			        for (int j = 0; j < resources.length; j++) {
			        	if (resources[j].getType().startsWith("image")) {
			        		images.put(new Long(resources[j].getId()),
			        				new Pair(cmsFacade.getEntityUrl(
											resources[j].getId(),
											aSite.getId(), null),
											resources[j].getName()));
			        	}
			        }
		        } 
				response.setContentType("application/x-java-serialized-object"); 
		        ObjectOutputStream out = new  
		                ObjectOutputStream(response.getOutputStream());
		        out.writeObject(images); 
		        out.flush();

		        return;
			}
			// Sends the resource tree, rooted at a section-type node for the site and filled by
			// the view helper according to what this user may access.
			if(resourcesParam != null){
		        ResourceType rt = null;
		        rt = new ResourceType();
		        rt.setId(aSite.getId());
		        rt.setName(aSite.getName());
		        rt.setType("section");
				DefaultMutableTreeNode top = new DefaultMutableTreeNode(rt);
				RequestViewHelper.buildResourceTree(top, aSite.getId(), user);

				response.setContentType("application/x-java-serialized-object"); 
		        ObjectOutputStream out = new  
		                ObjectOutputStream(response.getOutputStream());
		        out.writeObject(top); 
		        out.flush();				
				return;
			}

			// Without a page id the remaining branches have nothing to act on, so the response is
			// left empty.
			if (pid == null) {
				return;
			}
			// From here on, the page id must be numeric; otherwise the NumberFormatException
			// handler shows the no-page error.
			long id = Long.parseLong(pid);
			p = cmsFacade.getPage(id, user.getSiteId(), language);

			// The applet posts the edited text of one region in "data" and the region's index in
			// "number". A missing or non-numeric number also ends in the NumberFormatException
			// handler.
			if (applet != null) {
				String data = request.getParameter("data");

				int regionIndex = Integer.parseInt(numberParam);
				TemplateTransformer aTT =
						cmsFacade.getConvertedData(id, language,
						user.getSiteId(), true);
				// A null transformer means the page cannot be converted. The user gets the no-page
				// error page, with the session's return action as the way back.
				if (aTT == null) {
					String errorStr =
							bundleCache.getString(locale, "surfedit.nopage");
					session.setAttribute("globalerror",
							new ErrorMessageBean(errorStr,
							session.getAttribute("returnaction").toString(),
							user.getSiteId()));
					getServletContext().getRequestDispatcher(
					response.encodeURL("/jsp/error_drill.jsp")).forward(request, response);
					return;

				}
				Vector details = aTT.getEditableRegions();
				String tempXml = aTT.render(user.getSiteId(), false);
				// Store the current text between each region's start and end markers.
				for (int i = 0; i < details.size(); i++) {
					ErrorDetail region = (ErrorDetail) details.get(i);
					// The end marker is searched from the start marker's position onward. For
					// example, with markup "a<S>hi<E>b", code "<S>" and source "<E>", pos is 1,
					// newlen is 3, the end index is 6 and the stored message is "hi".
					int pos = tempXml.indexOf(region.getCode());
					int newlen = region.getCode().length();
					region.setMessage(tempXml.substring(pos + newlen, tempXml.indexOf(region.getSource(), pos)));
				}
				// Depends on the messages just stored, because their lengths define the span that
				// is replaced.
				tempXml = replaceTagContent(regionIndex,data,details,tempXml);
				// The edited markup is rebuilt into template form; this result is what gets
				// compared with and written into the page's token.
				PlainXslBuilder px = new PlainXslBuilder(tempXml,"");
				tempXml = px.getTemplate();
				// A preview never touches the real page. It creates a new page on the same
				// template, with its own XML part and token holding the edited markup.
				if (preview != null) {
					long templateId = p.getTemplateID();
					Page thePage =	new Page("",
							cmsFacade.getSite(user.getSiteId()).getId(),
							user.getId(), templateId, 1);
					net.fenlenex.cms.kernel.Template templatePage = cmsFacade.getTemplate(
					templateId, user.getSiteId(), language);
					thePage.setLanguage(templatePage.getLanguage());
					XMLPart prevXML = new XMLPart();
					// The XML part is saved first so it has an id. The token is then attached and
					// the page created with that XML id, and the part is updated once more with
					// the new page's id and language. The page and its XML part refer to each
					// other, so this order is needed.
					prevXML = cmsFacade.saveXmlPart(prevXML,user.getSiteId());

					ModuleTagProcessor mtp = new ModuleTagProcessor();
					// Module tags in the edited markup are expanded using the current request
					// parameters before the markup is stored in the preview token.
					String tempStr = mtp.replaceModules(tempXml,
							request.getParameterMap(), user.getSiteId(),
							thePage.getId(),language);
					Token token = new Token(tempStr);
					token = cmsFacade.saveToken(token, user.getSiteId());
					prevXML.setContentID(token.getId());
					cmsFacade.updateXmlPart(prevXML, user.getSiteId(),
							user.getId(), session.getId());
					thePage.setXMLID(prevXML.getId());
					thePage = (Page) cmsFacade.createData(thePage, user.getSiteId(),
							user.getId(), session.getId());
					prevXML.setDataID(thePage.getId());
					prevXML.setLanguage(thePage.getLanguage());
					cmsFacade.updateXmlPart(prevXML, user.getSiteId(),
							user.getId(), session.getId());
					// When the applet calls directly with no command, only the preview page's id
					// is written as plain text. With a command, the preview HTML is rendered
					// straight into the response.
					if (command == null) {
						ServletOutputStream out = response.getOutputStream();
						out.println(thePage.getId());
						out.flush();
						return;
					}
					TemplateTransformer transformator = cmsFacade.getConvertedData(
							thePage.getId(), language, user.getSiteId(), true);

					PageHtmlUtil util = new PageHtmlUtil();
					String html = util.renderPage(transformator, thePage, language, user,
							user.getSiteId(), request.getParameterMap(), false);
					response.getWriter().print(html);
					cmsFacade.updateData((Data) cmsFacade.getPage(
							thePage.getId(),
							user.getSiteId(), language),
							user.getSiteId(), user.getId(), session.getId());
					return;

				}
				// The XML part is looked up through the shadow-resolved id, so the content of the
				// page that actually holds it is read and written.
				XMLPart xmlp = null;
				try {
					xmlp = cmsFacade.getXmlPart(
					PageShadowing.resolveShadowId(p.getId(), user.getSiteId(),
					language), user.getSiteId());
				} catch (WrappedImportException wie_) {
					// Rethrown to the outer handler, which unlocks the page and shows the error
					// page.
					throw wie_;
				}
				// The token holding the page's currently stored markup; comparing its value with
				// the new markup avoids a backup and a publish when nothing changed.
				Token tc = cmsFacade.getToken(xmlp.getContentID(),
						user.getSiteId());
				// A plain applet save. It changes the token value only when the markup differs,
				// but for an unpublished page it writes the token back on every call, and it
				// always logs the event.
				if (command == null) {
					if (!tc.equalsValue(tempXml)) {
						Token template_html_tc = null;
						// Pages with state bit 8 are published, the others are updated in place.
						if ((p.getState() & 8) == 0) {
							// The backup is taken before setValue overwrites the old markup, so it
							// keeps the previous content.
							cmsFacade.createBackup(user.getSiteId(), p,
									tc, template_html_tc, user.getId());
						}
						tc.setValue(tempXml);
						// Publish failures are only logged, so the request still finishes normally
						// and no error reaches the user.
						if ((p.getState() & 8) != 0) {
							try {
								PageShadowing.publishPage(p,
										tc, user.getSiteId(), user.getId(),
										false,session.getId(),language);
							} catch (WrappedImportException wie_) {
								Log2.logError(this.getClass(), wie_);
							} catch (ValidationException ve_) {
								Log2.logError(this.getClass(), ve_);
							}
						}
					}
					if ((p.getState() & 8) == 0) {
						cmsFacade.updateToken(tc, user.getSiteId(),
								user.getId(),id);
					}
					// Records a data event for the page and language after each direct applet
					// save.
					EventLog.logDataEvent(
							14, user, p, language);
					return;
				}
				// Exit runs the same save steps only when the "saved" parameter is "true", then
				// redirects back to the view-edit page with fromapplet=true.
				if (exit != null) {
					if (request.getParameter("saved").equals("true")) {
						if (!tc.equalsValue(tempXml)) {
							Token template_html_tc = null;
							if ((p.getState() & 8) == 0) {
								cmsFacade.createBackup(user.getSiteId(), p,
										tc, template_html_tc, user.getId());
							}
							tc.setValue(tempXml);
							if ((p.getState() & 8) != 0) {
								try {
									PageShadowing.publishPage(p,
											tc, user.getSiteId(), user.getId(),
											false,session.getId(),language);
								} catch (WrappedImportException wie_) {
									Log2.logError(this.getClass(), wie_);
								} catch (ValidationException ve_) {
									Log2.logError(this.getClass(), ve_);
								}
							}
						}
						if ((p.getState() & 8) == 0) {
							cmsFacade.updateToken(tc, user.getSiteId(),
									user.getId(), id);
						}
					}
					response.sendRedirect(response.encodeRedirectURL("../jsp/viewedit.do?pid=" +
							p.getId() + "&fromapplet=true&language=" +
							language));
					return;
				}
				// Save runs the same steps and answers with a small HTML page whose onload sets
				// the parent window's status line to the localized result.
				if (save != null) {
					try {
						if (!tc.equalsValue(tempXml)) {
							Token template_html_tc = null;
							if ((p.getState() & 8) == 0) {
								cmsFacade.createBackup(user.getSiteId(), p,
										tc, template_html_tc, user.getId());
							}
							tc.setValue(tempXml);
							if ((p.getState() & 8) != 0) {
								try {
									PageShadowing.publishPage(p,
											tc, user.getSiteId(), user.getId(),
											false,session.getId(),language);
								} catch (WrappedImportException wie_) {
									Log2.logError(this.getClass(), wie_);
								} catch (ValidationException ve_) {
									Log2.logError(this.getClass(), ve_);
								}
							}
						}
						if ((p.getState() & 8) == 0) {
							cmsFacade.updateToken(tc, user.getSiteId(),
									user.getId(), id);
						}
						response.getWriter().print(
								"<html><body onload=\"window.parent.status = '" +
								bundleCache.getString(locale, "js.savedok") + "'\">");
						response.getWriter().print("</body></html>");
						return;
					} catch (IOException ioe_) {
						response.getWriter().print(
								"<html><body onload=\"window.parent.status = '" +
								bundleCache.getString(locale, "js.savedok") + "'\">");
						response.getWriter().print("</body></html>");
						return;
					} catch (DatabaseException dbe_) {
						result = bundleCache.getString(locale, "errors.databaseexception");
						response.getWriter().print(
								"<html><body onload=\"window.parent.status = '" +
								result + "'\"></body></html>");
						return;
					} catch (CacheException ce_) {
						result = bundleCache.getString(locale, "errors.entitynotfoundexception");
						response.getWriter().print(
								"<html><body onload=\"window.parent.status = '" +
								result + "'\"></body></html>");
						return;
					} catch (ResourceStoreException rse_) {
						result = bundleCache.getString(locale, "errors.logicexception");
						response.getWriter().print(
								"<html><body onload=\"window.parent.status = '" +
								result + "'\">");
						response.getWriter().print("</body></html>");
						return;
					}
				}
				// A command other than exit, save or preview does nothing and leaves the response
				// empty.
				return;
			}
			// Hands one region to an editor. Without a number parameter the response is left
			// empty.
			if (edit != null) {
				if (numberParam != null) {
					int number = Integer.parseInt(numberParam);
					String tempPath = request.getRequestURL().toString();
					TemplateTransformer aTT =
							cmsFacade.getConvertedData(id, language,
							user.getSiteId(), true);
					if (aTT == null) {
						String errorStr =
								bundleCache.getString(locale, "surfedit.nopage");
						session.setAttribute("globalerror",
								new ErrorMessageBean(errorStr,
								session.getAttribute("returnaction").toString(),
								user.getSiteId()));
						getServletContext().getRequestDispatcher(
						response.encodeURL("/jsp/error_drill.jsp")).forward(request, response);
						return;

					}
					String tempXml = aTT.render(user.getSiteId(), false);
					Vector details = aTT.getEditableRegions();
					for (int i = 0; i < details.size(); i++) {
						ErrorDetail region = (ErrorDetail) details.get(i);
						int pos = tempXml.indexOf(region.getCode());
						int newlen = region.getCode().length();
						region.setMessage(tempXml.substring(pos + newlen, tempXml.indexOf(region.getSource(), pos)));
					}
					// An editor setting of 0 selects the applet. A locale-specific jar is used
					// when one exists: locale "de" looks for applet/VisualEditor_de.jar and
					// otherwise falls back to VisualEditor.jar.
					if (user.getEditor() == 0) {
						String appletName = "VisualEditor.jar";
						String realPath = "applet";
						realPath = getServletContext().getRealPath(realPath);
						File jarFile = new File(realPath + "/" + "VisualEditor_" +
								locale.getLanguage() + ".jar");
						if (jarFile.exists()) {
							appletName = jarFile.getName();
						}
						// The number must be a valid index into the region list; the region's text
						// has its hex entities decoded before it goes to the editor.
						String data = TextUtils.decodeHexEntities(
								((ErrorDetail) details.get(number)).getMessage());
						request.setAttribute("appletName", appletName);
						request.setAttribute("codeBase", request.getContextPath() + "/applet");
						request.setAttribute("name", p.getName());
						request.setAttribute("path", tempPath.substring(0,tempPath.lastIndexOf("/")) + "/jsp/");
						request.setAttribute("number", Integer.valueOf(number));
						request.setAttribute("pid", new Long(id));
						request.setAttribute("siteId", new Long(user.getSiteId()));
						request.setAttribute("locale", user.getLanguage());
						request.setAttribute("language", language);
						// The region text is URL-encoded as UTF-8 so it can travel as an applet
						// parameter.
						request.setAttribute("content", URLEncoder.encode(data,"UTF-8"));
						request.setAttribute("encoding", "UTF-8");
						// Include rather than forward keeps this servlet's response active while
						// the JSP writes the applet page.
						getServletContext().getRequestDispatcher(
						"/jsp/visualeditor.jsp").include(request, response);
						return;
					}
					// The WYSIWYG editor is reached by redirect, so its inputs go into the
					// session, which the next request clears again. The region text is escaped
					// before it is stored.
					String data = TextUtils.decodeHexEntities(
							((ErrorDetail) details.get(number)).getMessage());
					StringEscaper escaper = new StringEscaper();
					session.setAttribute("data", escaper.escape(data));
					session.setAttribute("name", p.getName());
					session.setAttribute("number", String.valueOf(number));
					session.setAttribute("pid", String.valueOf(id));
					session.setAttribute("siteId", String.valueOf(user.getSiteId()));
					session.setAttribute("locale", user.getLanguage());
					session.setAttribute("language", language);
					session.setAttribute("baseURL", tempPath.substring(0,tempPath.lastIndexOf("/")) + "/wysiwyg/");
					response.sendRedirect(response.encodeRedirectURL(
							"wysiwyg/index.jsp?r=" + Math.random()));
					return;
				}
				return;
			}
			if (pid == null) {
				return;
			}
			// The writer is taken up front, because the edit panel JSP included below writes into
			// the same response between the two page halves.
			PrintWriter out = response.getWriter();
			id = Long.parseLong(pid);
			// A null transformer goes to the else branch, which releases the lock and sends the
			// user back with a transformer hint.
			TemplateTransformer transformator = cmsFacade.getConvertedData(id, language, user.getSiteId(), true);
			if (transformator != null) {
				PageHtmlUtil util = new PageHtmlUtil();
				String html = util.renderPage(transformator, p, language, user,
						user.getSiteId(), request.getParameterMap(), false);
				Vector<ErrorDetail> vd = transformator.getEditableRegions();
				// Without this permission flag, the user gets a warning hint and is forwarded to
				// the session's return action instead of seeing the page.
				if (cmsFacade.hasPermission(p, user.getId(),
						1048576L, user.getSiteId())) {
					// A successful lock registers the page id in the session listener's list, and
					// only then are edit buttons added. If another session holds the lock, the
					// page is shown read-only with no buttons.
					if (cmsFacade.lock(id, session.getId())) {
						readOnly = false;
						((ActiveSessionListener) session.getAttribute("userlistener")).getList().add(new Long(p.getId()));
						// Wrap every editable region in a framed table with an edit button.
						for (int i = 0; i < vd.size(); i++) {
							ErrorDetail region = vd.get(i);
							// Region text is taken again from the fully rendered HTML, because
							// markup positions there differ from those in the stored XML.
							int pos = html.indexOf(region.getCode());
							int newlen = region.getCode().length();
							region.setMessage(html.substring(pos + newlen, html.indexOf(region.getSource(), pos)));
							// Opens a three-row table: the left and right cells and the top row
							// are one-pixel borders drawn with the skin's d.gif background and
							// t.gif spacer, and the middle row holds the region.
							result = new StringBuffer()
									.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td width=\"1\" rowspan=\"3\" background=\"")
									.append(FrontOffice.CONTEXT).append("/").append("skins").append("/")
									.append(skin).append("/img/d.gif\"><img src=\"").append(FrontOffice.CONTEXT)
									.append("/").append("skins").append("/").append(skin)
									.append("/img/t.gif\" width=1 height=1></td><td background=\"")
									.append(FrontOffice.CONTEXT).append("/").append("skins").append("/")
									.append(skin).append("/img/d.gif\" height=1><img src=\"")
									.append(FrontOffice.CONTEXT).append("/").append("skins").append("/")
									.append(skin).append("/img/t.gif\" width=1 height=1></td>")
									.append("<td width=1 rowspan=3 background=\"").append(FrontOffice.CONTEXT)
									.append("/").append("skins").append("/").append(skin)
									.append("/img/d.gif\"><img src=\"").append(FrontOffice.CONTEXT)
									.append("/").append("skins").append("/").append(skin)
									.append("/img/t.gif\" width=1 height=1></td></tr><tr><td>").toString();
							// The button reloads this servlet in edit mode, and i, the region's
							// position in this list, is the number the edit branch uses to pick
							// the region.
							result += "<input type='image' src='" + FrontOffice.CONTEXT + "/" +
								"skins" + "/" + skin + "/img/editbutton.gif' " +
								"width=\"36\" height=\"18\" onClick=\"window.location='" + 
								response.encodeURL(FrontOffice.CONTEXT + "/surfedit") +
								"?edit=true&" + "pid=" + p.getId() + "&language=" +
								URLEncoder.encode(language, "UTF-8") + "&number=" + 
								i + "'\"><br>";
							// The frame and button are inserted just before the region's start
							// marker, so the marker and its text end up inside the middle cell.
							String newStr = html.substring(0, pos);
							newStr = newStr + result;
							newStr = newStr + html.substring(pos);
							// Moves pos past the inserted prefix, start marker, region text and
							// end marker. For example, pos 100, code 3, message 20, source 3 and
							// prefix 500 give 626, which is where the closing rows go.
							pos = pos + region.getCode().length() + region.getMessage().length() +
									region.getSource().length() + result.length();
							html = newStr.substring(0, pos);
							html = new StringBuffer(html)
									.append("</td></tr><tr><td background=\"").append(FrontOffice.CONTEXT)
									.append("/").append("skins").append("/").append(skin)
									.append("/img/d.gif\" height=1><img src=\"").append(FrontOffice.CONTEXT)
									.append("/").append("skins").append("/").append(skin)
									.append("/img/t.gif\" width=1 height=1></td></tr></table>").toString();
							// The rebuilt HTML replaces the old one, so the next region's indexOf
							// searches the already framed page.
							html = html + newStr.substring(pos);
						}
					} else {
						// The page is still rendered, but the edit panel receives read-only mode.
						readOnly = true;
					}
				} else {
					String warningStr =
							bundleCache.getString(locale, "errorbox.warning_title");
					String errorStr =
							bundleCache.getString(locale, "errors.not_can_edit");
					session.setAttribute("hint",
								new ErrorBoxBean(warningStr, errorStr));
						request.getRequestDispatcher(
						session.getAttribute("returnaction").toString()).forward(
								request, response);
						return;
				}
				// The edit panel script goes before the closing head tag if there is one,
				// otherwise after the opening head tag, otherwise at position 0.
				int headPos = TextUtils.findGroupPosition(
					html,"<\\s*/\\s*head\\W", 0, 0, "i", true);
				if (headPos == -1) {
					headPos = TextUtils.findGroupPosition(
					html,"<\\s*head[^>]*?>", 0, 0, "i", false);
				}
				// Without a closing body tag, the edit panel is written at the very end of the
				// page.
				int bodyPos = TextUtils.findGroupPosition(
					html,"<\\s*/\\s*body[^>]*?>", 0, 0, "i", false);
				if (headPos == -1) headPos = 0;
				if (bodyPos == -1) bodyPos = html.length();
				// The output is assembled in order: everything before headPos, the lib.js script,
				// the head-to-body span with its links encoded for the session, the included edit
				// panel, and the remainder from the closing body tag.
				out.print(html.substring(0, headPos));
				out.print("<script language=\"JavaScript1.2\" src=\"js/lib.js\"></script>");
				out.print(cmsFacade.encodeLinks(response,
						html.substring(headPos,bodyPos), aSite.getId()));
				XMLPart temp;
				temp = cmsFacade.getXmlPart(
					PageShadowing.resolveShadowId(p.getId(), user.getSiteId(),
						language),
						user.getSiteId());
				// The edit panel gets the shadow-resolved XML part, the page, the session, mode 2
				// and the read-only flag.
				request.setAttribute("ep", new EditPanelBean(temp, p, session, 2, readOnly));
				getServletContext().getRequestDispatcher(
				response.encodeURL("/jsp/editpanel.jsp")).include(request, response);
				out.print(html.substring(bodyPos));
				return;
			} else {
				// Releases the lock and the session listener's entry before sending the user back
				// with a transformer hint.
				if (p != null) {
					cmsFacade.unlockEntity(p, session.getId());
					((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(p.getId()));
				}
				String warningStr =
						bundleCache.getString(locale, "errorbox.warning_title");
				String errorStr =
						bundleCache.getString(locale, "errors.transformerexception");
				session.setAttribute("hint",
							new ErrorBoxBean(warningStr, errorStr));
					getServletContext().getRequestDispatcher(
					session.getAttribute("returnaction").toString()).forward(
							request, response);
				return;
			}
		} catch (DatabaseException dbe_) {
			Log2.logError(this.getClass(), dbe_);
			if (p != null) {
				cmsFacade.unlockEntity(p, session.getId());
				((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(p.getId()));
			}
			session.setAttribute("globalerror",
					new ErrorMessageBean(dbe_.toString(),
					session.getAttribute("returnaction").toString(),
					user.getSiteId()));
			getServletContext().getRequestDispatcher(
			response.encodeURL("/jsp/error_drill.jsp")).forward(request, response);
			return;
		} catch (WrappedImportException wie_) {
			Log2.logError(this.getClass(), wie_);
			cmsFacade.unlockEntity(p, session.getId());
			((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(p.getId()));
			session.setAttribute("globalerror",
					new ErrorMessageBean(wie_.toString(),
					(String) session.getAttribute("returnaction"), user.getSiteId()));
			getServletContext().getRequestDispatcher(
			response.encodeURL("/jsp/error_drill.jsp")).forward(request, response);
			return;
		} catch (ResourceStoreException rse_) {
			Log2.logError(this.getClass(), rse_);
			cmsFacade.unlockEntity(p, session.getId());
			((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(p.getId()));
			String warningStr =
					bundleCache.getString(locale, "errorbox.warning_title");
			String errorStr =
					bundleCache.getString(locale, "errors.logicexception");
			session.setAttribute("hint",
						new ErrorBoxBean(warningStr, errorStr));
				getServletContext().getRequestDispatcher(
				session.getAttribute("returnaction").toString()).forward(
						request, response);
			return;
		} catch (CacheException ce_) {
			String warningStr =
					bundleCache.getString(locale, "errorbox.warning_title");
			String errorStr =
					bundleCache.getString(locale, "errors.entitynotfoundexception");
			session.setAttribute("hint",
						new ErrorBoxBean(warningStr, errorStr));
			getServletContext().getRequestDispatcher(
				session.getAttribute("returnaction").toString()).forward(
						request, response);
			return;
		} catch (ProcessingException pe_) {
			String warningStr =
					bundleCache.getString(locale, "errorbox.warning_title");
			String errorStr =
					bundleCache.getString(locale, "errors.nolanguageexception");
			session.setAttribute("hint",
						new ErrorBoxBean(warningStr, errorStr));
			getServletContext().getRequestDispatcher(
				session.getAttribute("returnaction").toString()).forward(
						request, response);
			return;
		} catch (TransformerException te_) {
			Log2.logError(this.getClass(), te_);
			cmsFacade.unlockEntity(p, session.getId());
			((ActiveSessionListener) session.getAttribute("userlistener")).getList().remove(new Long(p.getId()));
			String warningStr =
					bundleCache.getString(locale, "errorbox.warning_title");
			String errorStr =
					bundleCache.getString(locale, "errors.transformerexception");
			session.setAttribute("hint",
						new ErrorBoxBean(warningStr, errorStr));
				getServletContext().getRequestDispatcher(
					session.getAttribute("returnaction").toString()).forward(
							request, response);
			return;
		} catch (NumberFormatException nfe_) {
			String errorStr = bundleCache.getString(locale, "surfedit.nopage");
			session.setAttribute("globalerror", new ErrorMessageBean(errorStr,
					session.getAttribute("returnaction").toString(), user.getSiteId()));
			getServletContext().getRequestDispatcher(
			response.encodeURL("/jsp/error_drill.jsp")).forward(request, response);
			return;
		}
	}
	
	/**
	 * Removes only the editor hand-off keys; site_language and the user stay in the session across
	 * requests.
	 */
	private void clearSessionAttributes(HttpSession session) {
		session.removeAttribute("tree");
		session.removeAttribute("data");
		session.removeAttribute("name");
		session.removeAttribute("sessionid");
		session.removeAttribute("number");
		session.removeAttribute("pid");
		session.removeAttribute("siteId");
		session.removeAttribute("locale");
		session.removeAttribute("language");
		session.removeAttribute("baseURL");
	}
	
	/**
	 * Finds a part of the xml based on the tag content and replaces that
	 * part with the actual content.
	 * 
	 * @param index    The index integer of the part which is being replaced.
	 * @param data     The String data to replace.
	 * @param vector   The vector containing the token to be worked on.
	 * @param xmlToken The token xml.
	 * @return The xml with the replaced part.
	 */
	private String replaceTagContent(int index, String data, Vector vector,
									String xmlToken){
		// The span to replace is the start marker's end plus the length of the region's stored
		// text, so that text must come from this same markup. For example, "a<S>hi<E>b" with data
		// "bye" becomes "a<S>bye<E>b".
		ErrorDetail region = (ErrorDetail) vector.get(index);
		String content = region.getMessage();
		
		int openTagPos = xmlToken.indexOf(region.getCode());
		int openTagLen = region.getCode().length();
		int start = openTagPos + openTagLen;
		int end = start + content.length();
		
		StringBuffer newXml = new StringBuffer();
		newXml.append(xmlToken.substring(0, start));
		newXml.append(data);
		newXml.append(xmlToken.substring(end));
		return newXml.toString();
	}

	/**
	 * Lists each writable section as an array-like entry followed by its resources with embedded
	 * HTML. A database error for one section is logged and that section's entry is still closed
	 * with "]". A top-level failure returns whatever was built so far.
	 */
	private String buildSectionTree(long id,User user) {
		StringBuffer sb = new StringBuffer();

		try {
			Section[] sects = cmsFacade.getWritableSections(user);
			ResourceItem[] resources = null;
			Entity v = null;
			for (int i = 0; i < sects.length; i++) {
				v = sects[i];
				sb.append("[").append(v.getId()).append(", \"").append(v.getName()).append("\", null, ");
				try {
					resources = cmsFacade.getResourceItems(user.getSiteId(), sects[i].getId(),0,0);
					// A section with no resources gets the literal null in place of a resource
					// list.
					if (resources == null || resources.length == 0){
						sb.append( "null");
					} else {
						ResourceItem ri = null;
						for (int j = 0; j < resources.length; j++){
							sb.append(", [");
							ri = resources[j];
							sb.append(ri.getId()).append(", \"").append(ri.getName()).append("\", ");
							sb.append(buildResourceHtml(ri,cmsFacade.getEntityUrl(ri.getId(), user.getSiteId(), null)));
							sb.append("null]");
						}
					}
				} catch (DatabaseException dbe_) {
					Log2.logError(this.getClass(), dbe_);
				}
				sb.append("]");
			}
		} catch (CacheException ce_) {
			Log2.logError(this.getClass(), ce_);
		} catch (DatabaseException dbe_) {
			Log2.logError(this.getClass(), dbe_);
		}

		return sb.toString();
	}


	/**
	 *  Creates the suitable UI element that is a link to a resource
	 *  depending on the type of tha resource.
	 * @param _item The resource object
	 * @param _resourceURL The URL of the resource
	 * @return The suitable UI element that is a link to a resource
	 *  depending on the type of tha resource, as a string.
	 */
	private String buildResourceHtml(ResourceItem _item, String _resourceURL){
		// Chooses markup by MIME type: images become img tags, CSS a stylesheet link, JavaScript a
		// script tag, Flash an object and embed pair, and anything else a download link labeled
		// with the resource name.
		StringBuffer sb = new StringBuffer();
		String type = _item.getType();
	    if (type.startsWith("image")){
	    	sb.append("<img border=\"0\" src=\""); sb.append(_resourceURL); sb.append("\">");
	    } else if (type.equals("text/css")){
	    	sb.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
	    	sb.append(_resourceURL); sb.append("\">");
	    } else if (type.equals("text/javascript")){
	    	sb.append("<script src=\""); sb.append(_resourceURL); sb.append("\"></script>");
	    } else if (type.equals("application/x-shockwave-flash")){
	    	sb.append("<object classid=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\"");
	    	sb.append(" codebase=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,29,0\">");
	    	sb.append("<param name=\"movie\" value=\""); sb.append(_resourceURL);
	    	sb.append("\"><param name=\"quality\" value=\"high\"><embed src=\"");
	    	sb.append(_resourceURL);
	    	sb.append("\" quality=\"high\" pluginspage=\"http://www.macromedia.com/shockwave/download/index.cgi?P1_Prod_Version=ShockwaveFlash\" type=\"application/x-shockwave-flash\"></embed></object>");
	    } else{
	    	sb.append("<a href=\""); sb.append(_resourceURL);
	    	// "&type=download" is appended directly after the URL, so it is meant to join a query
	    	// string that the URL already has.
	    	sb.append("&type=download\">");
	    	sb.append(_item.getName());
	    	sb.append("</a>");
	    }
		return sb.toString();
	}

	/**
	 * Builds the JavaScript array entries for the pages and sections
	 * below the given data, recursively.
	 *
	 * @param id     The id of the parent data.
	 * @param siteId The id of the site.
	 * @return The array entries, or null if there are none.
	 */
	private String buildDataTree(long id, long siteId, String language) {
		// Returns null rather than an empty string when nothing qualifies, so the caller and the
		// parent recursion can leave an empty section out entirely.
		StringBuffer sb = new StringBuffer();
		try {
			Data[] childData = cmsFacade.getChildren(id, siteId);

			for (int i = 0; i<childData.length; i++) {
				String name = null;

				if (childData[i].isPage()) {
					Page page = (Page)childData[i];
					// 0x28 is 40, so both bit 8 and bit 32 must be set. The page's status must
					// also be true, and the page needs a real name in this language before it is
					// listed.
					if ((page.getState() & 0x28) == 40) {
						if (page.getStatus()) {
							try {
								name = cmsFacade.getPageRealName(siteId, page.getId(), language);
							} catch (DatabaseException dbe_) {
								Log2.logError(this.getClass(), dbe_);
							}
							if (name != null) {
								// Overwrites the parameter id, which is not read again after
								// getChildren.
								id = page.getId();
								String uri = null;
								try {
									// Each page entry has the form [id,'name','url',null]. Only
									// the name is escaped, and a failed URL lookup leaves uri
									// null, so the page is skipped.
									uri = "[" + id + ",'" + escapeJs(name) + "','" + cmsFacade.getEntityUrl(id, siteId, language) + "',null]";
								} catch (CacheException ce_) {
									Log2.logError(this.getClass(), ce_);
								} catch (DatabaseException dbe_) {
									Log2.logError(this.getClass(), dbe_);
								}
								
								if (uri != null) {
									// A comma is added only between entries, never before the
									// first one.
									if (sb.length() != 0) {
										sb.append(',');
									}
									sb.append(uri);
								}
								uri = null;
							}
						}
					}
				} else if (childData[i].isSection()) {
					Section section = (Section) childData[i];
					// The section name in the requested language is used when present, otherwise
					// the default name.
					name = section.getNameOnLanguage(language);
					if (name == null) {
						name = section.getName();
					}
					id = childData[i].getId();
					// Recurses into the section, and the section is listed only if something below
					// it qualifies. For example, it can produce
					// [3,'News',null,[[7,'Home','url',null]]].
					String uri = buildDataTree(id, siteId, language);
					if (uri != null) {
						if (sb.length() != 0) {
							sb.append(',');
						}
						sb.append("[");
						sb.append(id);
						sb.append(",'");
						sb.append(escapeJs(name));
						sb.append("',null,[");
						sb.append(uri);
						sb.append("]]");
					}
				}
			}
		} catch (DatabaseException dbe_) {
			Log2.logError(this.getClass(), dbe_);
		}
		
		return (sb.length() != 0) ? sb.toString() : null;
	}

	/**
	 * Escapes text for a single-quoted JavaScript string inside HTML. Quotes and backslashes get a
	 * backslash, newlines become \n and \r, and <, > and & become hex escapes, so the text cannot
	 * end a script block. For example, O'Neil becomes O\'Neil.
	 */
	private String escapeJs(String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '<': sb.append("\\x3c"); break;
				case '>': sb.append("\\x3e"); break;
				case '&': sb.append("\\x26"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
