/*
 * Serves a resource picker page in two modes chosen by the mode parameter. In image mode it
 * applies the request parameters to the Search module kept in the session under "module", creating
 * one if absent, and shows search_resource.jsp. In resource mode it builds a JavaScript array
 * literal describing the site's section tree and its resource items, plus a matching icon list,
 * and stores both in the session for the same page. buildTreeJson recurses through sections via
 * Engine, and jsonString escapes the names placed inside quoted strings.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.search.Search;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SearchresourceAction extends Action
{

    public SearchresourceAction()
    {
    }

    @Override
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        Engine contentService = Engine.getInstance();
        User user = (User)session.getAttribute("user");
        long siteId = user.getSiteId();
        Forward forward = null;
        Search mod = new Search();
       Map map = request.getParameterMap();

       // The request must carry mode; any value other than image or resource falls back to
       // search.jsp.
       String view_mode = request.getParameter("mode");
       if(view_mode.equals("image"))
       {
           // An existing module is reused so configuration from earlier requests carries over;
           // otherwise the fresh Search is configured and stored.
           if(session.getAttribute("module") != null)
               mod = (Search)session.getAttribute("module");
           mod.setConfiguration(map);
           session.setAttribute("module", mod);
           forward = new Forward("/jsp/search_resource.jsp");
       }else if(view_mode.equals("resource"))
       {
           forward = openResourceView(siteId, session);
       } else
       {
           forward = new Forward("/jsp/search.jsp");
       }
       return forward;
    }

    protected Forward openResourceView(long siteId, HttpSession session)
    {
        // Stays "[null]" when the root section cannot be loaded.
        String tree = "[null]";
        Engine contentService = Engine.getInstance();
        User user = (User)session.getAttribute("user");
        try
        {
            Section root = (Section)contentService.getData(siteId, user.getSiteId());
            tree = buildTreeJson(root, user.getSiteId());
        }
        catch(CacheException e) { }
        catch(DatabaseException e) { }
        String icons = iconsJson();
        session.setAttribute("tree", tree);
        session.setAttribute("icons", icons);
        // Stored with its quotes so the page can insert it directly as a JavaScript string.
        session.setAttribute("prefix", "\"../rsview\"");
        return new Forward("/jsp/search_resource.jsp");
    }

    /**
     * Array positions match the imgNo values chosen in buildTreeJson: 0 application, 1 audio, 2
     * image, 3 text, 6 video, 7 x-world, 8 unknown; buildTreeJson never picks positions 4 and 5.
     */
    protected String iconsJson()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append("\"../skins/default/img/application.gif\",");
        buffer.append("\"../skins/default/img/audio.gif\",");
        buffer.append("\"../skins/default/img/image.gif\",");
        buffer.append("\"../skins/default/img/text.gif\",");
        buffer.append("\"../skins/default/img/image.gif\",");
        buffer.append("\"../skins/default/img/text.gif\",");
        buffer.append("\"../skins/default/img/video.gif\",");
        buffer.append("\"../skins/default/img/x-world.gif\",");
        buffer.append("\"../skins/default/img/unknown.gif\"]");
        return buffer.toString();
    }

    /**
     * Builds one node as [id,"name",,,\n[children and resources]\n,], so the literal has empty
     * slots and is not strict JSON; a section with neither children nor resources yields
     * [5,"Root",,,\n[null]\n,] for id 5 named Root.
     */
    protected String buildTreeJson(Section root, long siteId)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("[");
        buffer.append((new StringBuffer()).append(root.getId()).append(",").toString());
        buffer.append((new StringBuffer()).append("\"").append(jsonString(root.getName())).append("\",").toString());
        buffer.append(",,");
        Engine contentService = Engine.getInstance();
        Data subsections[] = null;
        ResourceItem resources[] = null;
        try
        {
            // Children of type 1 are treated as sections and recursed into; if this lookup fails,
            // the whole node collapses to "[null]".
            subsections = contentService.getChildrenOfType(root.getId(), siteId, 1L);
        }
        catch(DatabaseException e)
        {
            return "[null]";
        }
        buffer.append("\n[");
        for(int i = 0; i < subsections.length; i++)
        {
            buffer.append(buildTreeJson((Section)subsections[i], siteId));
            if(i != subsections.length - 1)
                buffer.append(",");
        }

        try
        {
            resources = contentService.getResourceItems(siteId, root.getId(), 0, 0);
        }
        catch(DatabaseException e)
        {
            // If the resource lookup fails, the child list and the node are closed with "]]" and
            // the trailing ",]" is omitted.
            return (new StringBuffer()).append(buffer.toString()).append("]]").toString();
        }
        // The OR is zero only when both counts are zero, which puts null in the list; a comma is
        // needed only when both kinds are present, between the last section and the first
        // resource.
        if((subsections.length | resources.length) == 0)
            buffer.append("null");
        else
        if((resources.length != 0) & (subsections.length != 0))
            buffer.append(",");
        for(int i = 0; i < resources.length; i++)
        {
            // Each resource becomes [id,"name",id,siteId,null,icon]; resource 42 named logo.png of
            // type image/png on site 3 gives [42,"logo.png",42,3,null,2].
            buffer.append("[");
            buffer.append((new StringBuffer()).append(resources[i].getId()).append(",").toString());
            buffer.append((new StringBuffer()).append("\"").append(jsonString(resources[i].getName())).append("\",").toString());
            buffer.append((new StringBuffer()).append("").append(resources[i].getId()).append(",").append(siteId).append(",").toString());
            buffer.append("null");
            String imgNo = "8";
            String type = resources[i].getType();
            String main = "";
            // Only the part of the type before "/" is matched. A type without "/" or an unlisted
            // type gets index 8.
            if(type.indexOf("/") != -1)
                main = type.substring(0, type.indexOf("/"));
            if(main.equals("application"))
                imgNo = "0";
            else
            if(main.equals("audio"))
                imgNo = "1";
            else
            if(main.equals("image"))
                imgNo = "2";
            else
            if(main.equals("text"))
                imgNo = "3";
            else
            if(main.equals("video"))
                imgNo = "6";
            else
            if(main.equals("x-world"))
                imgNo = "7";
            buffer.append((new StringBuffer()).append(",").append(imgNo).toString());
            buffer.append("]");
            if(i != resources.length - 1)
                buffer.append(",");
        }

        buffer.append("]\n");
        buffer.append(",]");
        return buffer.toString();
    }

    private static String jsonString(String value)
    {
        // Returns "null"; callers wrap it in quotes, so a missing name shows as the text null.
        if(value == null)
            return String.valueOf(value);
        StringBuffer out = new StringBuffer(value.length());
        for(int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch(c)
            {
            case '"':
                out.append("\\\"");
                break;
            case '\\':
                out.append("\\\\");
                break;
            case '\n':
                out.append("\\n");
                break;
            case '\r':
                out.append("\\r");
                break;
            case '\t':
                out.append("\\t");
                break;
            default:
                if(c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\''
                   || c == '\u2028' || c == '\u2029')
                    out.append(String.format("\\u%04x", (int)c));
                else
                    out.append(c);
            }
        }
        return out.toString();
    }
}
