/*
 * Renders a preview of a posting module from the submitted form. The site's language is read for
 * the user's site; if that lookup throws, the error is logged and the language stays empty. When
 * the request has any parameters, a new PostingMain is configured with them and executed for the
 * site. Its HTML goes to previewposting.jsp, and a request with no parameters gets an empty
 * string.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.posting.PostingMain;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class PreviewAction extends Action {
    public Forward perform(HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {

        User user = (User)request.getSession().getAttribute("user");
        long siteId = user.getSiteId();
        PostingMain postingModule = new PostingMain();
        Map map = request.getParameterMap();
        String siteLanguage = "";
        try {
            siteLanguage = Engine.getInstance().getSite(siteId).getLanguage();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        }
        String html = "";
        if (!map.isEmpty()) {
            // The configuration must be set before execute. The same parameter map is also passed
            // to execute.
            postingModule.setConfiguration(map);
            html = postingModule.execute(map, user.getSiteId(), siteLanguage);
        }
        request.setAttribute("html",html);
        return new Forward("/jsp/previewposting.jsp");
    }
}
