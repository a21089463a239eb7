/*
 * Renders a site page for editing. PageHtmlUtil produces the page from its template, and a script
 * tag is inserted at the head position. Links in the head-to-body section are rewritten through
 * Engine.encodeLinks, and the editpanel.jsp include is placed before the closing body tag. The
 * user must be in the session under user. Every error path reads the session attribute
 * returnaction to send the user back, either through error_drill.jsp or by forwarding to that
 * action with a hint box.
 */
package net.fenlenex.cms.view.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerException;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.PageShadowing;
import net.fenlenex.cms.logic.exception.ProcessingException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.EditPanelBean;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMessageBean;
import net.fenlenex.cms.view.support.PageHtmlUtil;

/** Builds the full HTML page from its template and parts and adds the edit panel to it.
 */
public class SurfView extends ContextualizableServlet {

  /** Content type of the generated HTML page, with the system charset */
  private static final String CONTENT_TYPE= "text/html;" + CMSSystem.getCharset();
  private Engine logic= Engine.getInstance();

	/**
	 * Localized error texts, looked up by the user's locale.
	 */
	BundleCache bundles = new BundleCache();

  public void execute(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {

    response.setContentType(SurfView.CONTENT_TYPE);
    PrintWriter out= response.getWriter();

    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Pragma", "no-cache");

    String stringPid= request.getParameter("pid");
    
    HttpSession session= request.getSession();
    // Records this view as the current mode in the session before any processing.
    session.setAttribute("mode", "surfview.do");
    long pageId= 0;	
    User currentUser = (User)session.getAttribute("user");
    // The session must already hold a user; without one this line throws before any output.
    Locale locale = currentUser.getLocale();
	String skin = ((User)session.getAttribute("user")).getSkin();
    String language= request.getParameter("site_language");

    if(language == null)
      language= request.getParameter("language");

    try {
      Site site= logic.getSite(currentUser.getSiteId());

      // The site_language parameter wins, then language, then the site's default language.
      if(language == null) language= site.getLanguage();

      if (stringPid != null) {
        pageId= Long.parseLong(stringPid);
      } else {
        // Without pid the response ends with headers set and an empty body.
        return;
      }

      Page page= logic.getPage(pageId, currentUser.getSiteId(), language);
      TemplateTransformer tt= logic.getConvertedData(pageId, language, currentUser.getSiteId(), true);

      // A null transformer means there is nothing to render and leads to the nopage error screen.
      if(tt != null) {
        PageHtmlUtil phu= new PageHtmlUtil();
        String html= phu.renderPage(tt, page, language, currentUser, currentUser.getSiteId(), request.getParameterMap(), false);

        try {
          // The insertion point comes from the closing head tag, falling back to the opening head
          // tag and finally to 0; the body end falls back to the full length, so a page without
          // these tags gets the script first and the panel last.
          int headPos= TextUtils.findGroupPosition(html, "<\\s*/\\s*head\\W", 0, 0, "i", true);

          if(headPos == -1) {
            headPos= TextUtils.findGroupPosition(html, "<\\s*head[^>]*?>", 0, 0, "i", false);
          }

          int bodyPos= TextUtils.findGroupPosition(html, "<\\s*/\\s*body[^>]*?>", 0, 0, "i", false);

          if(headPos == -1) headPos= 0;
          if(bodyPos == -1) bodyPos= html.length();

          out.print(html.substring(0, headPos));
          out.print("<script language=\"JavaScript1.2\" src=\"js/lib.js\"></script>");
          // Only the part between the two positions passes through encodeLinks; the head prefix
          // and the tail after the body close are printed unchanged.
          out.print(logic.encodeLinks(response, html.substring(headPos, bodyPos), site.getId()));

          // The edit panel uses the XML part of the page's shadow id, resolved for this site and
          // language, together with the page lock state.
          long partStringId= PageShadowing.resolveShadowId(page.getId(), currentUser.getSiteId(), language);
          XMLPart xp= logic.getXmlPart(partStringId, currentUser.getSiteId());

          request.setAttribute("ep", new EditPanelBean(xp, page, session, 1, logic.isEntityLocked(page)));
          // The JSP writes into the same response, so it must run after the middle part and before
          // the tail to land inside the body.
          getServletContext().getRequestDispatcher(response.encodeURL("/jsp/editpanel.jsp")).include(request, response);
  
          out.print(html.substring(bodyPos));
        } catch (Exception ex) {
          // A failure here is only logged, so the client gets whatever was printed up to that
          // point.
          Log2.logError(this.getClass(), ex);
        }

      } else {
        String errorlabel = this.bundles.getString(locale, "surfedit.nopage");
        // Error screens need returnaction in the session; it goes into the ErrorMessageBean as the
        // way back.
        session.setAttribute("globalerror", new ErrorMessageBean(errorlabel, session.getAttribute("returnaction").toString(), currentUser.getId()));
        getServletContext().getRequestDispatcher(response.encodeURL("/jsp/error_drill.jsp")).forward(request, response);
      }

    } catch (DatabaseException dbex) {
      String errorlabel = this.bundles.getString(locale, "errors.databaseexception");
      session.setAttribute("globalerror", new ErrorMessageBean(errorlabel, session.getAttribute("returnaction").toString(), currentUser.getSiteId()));
      getServletContext().getRequestDispatcher(response.encodeURL("/jsp/error_drill.jsp")).forward(request, response);
    } catch (TransformerException tex) {
			String warning = this.bundles.getString(locale, "errorbox.warning_title");
			String details = this.bundles.getString(locale, "errors.transformerexception");
			// Transformer, resource-store, cache and language errors instead forward back to
			// returnaction with an ErrorBoxBean under the hint attribute.
			session.setAttribute("hint", new ErrorBoxBean(warning, details));
			request.getRequestDispatcher(session.getAttribute("returnaction").toString()).forward(request, response);
    } catch (ResourceStoreException rex) {
			String warning = this.bundles.getString(locale, "errorbox.warning_title");
			String details = this.bundles.getString(locale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(warning, details));
			request.getRequestDispatcher(session.getAttribute("returnaction").toString()).forward(request, response);
    } catch (CacheException ex) {
			String warning = this.bundles.getString(locale, "errorbox.warning_title");
			String details = this.bundles.getString(locale, "errors.entitynotfoundexception");
			session.setAttribute("hint", new ErrorBoxBean(warning, details));
			getServletContext().getRequestDispatcher(session.getAttribute("returnaction").toString()).forward(request, response);
    } catch (ProcessingException ex) {
			String warning = this.bundles.getString(locale, "errorbox.warning_title");
			String details = this.bundles.getString(locale, "errors.nolanguageexception");
			session.setAttribute("hint", new ErrorBoxBean(warning, details));
			getServletContext().getRequestDispatcher(session.getAttribute("returnaction").toString()).forward(request, response);

    } catch (NumberFormatException nfex) {
      // A pid that is not a number is reported the same way as a missing page.
      String errorlabel = this.bundles.getString(locale, "surfedit.nopage");
      session.setAttribute("globalerror", new ErrorMessageBean(errorlabel, session.getAttribute("returnaction").toString(), currentUser.getId()));
      getServletContext().getRequestDispatcher(response.encodeURL("/jsp/error_drill.jsp")).forward(request, response);
    }
  }
}
