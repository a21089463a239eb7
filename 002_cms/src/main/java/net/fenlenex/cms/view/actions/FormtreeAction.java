/*
 * Prepares a site tree for picking files or folders and forwards to the tree view with the id of
 * the starting node. The starting node is the node that the optional path resolves to, or the
 * user's site id. The mask parameter chooses the tree's default actions and settings, and an
 * actions parameter overrides only those default actions. The built tree bean is placed in the
 * session under tree.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Form site tree for selecting files and dirs
 */
public class FormtreeAction extends Action
{

    /**
     * The Engine singleton is obtained once per action instance and maps a path within the user's
     * site to a node.
     */
    Engine pathResolver = Engine.getInstance();

    /**
     * Process tree form request
     * @param servlet catalogue servlet
     * @param request HTTP request
     * @param response HTTP response
     * @throws IOException in case of IO error
     * @throws ServletException in case of servlet internal error
     * @return forward to tree
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        String rid = "?rid=";
        String path = request.getParameter("path");
        long parent = user.getSiteId();
        // An absolute URL is cut down to its path part before it is resolved. Any failure during
        // this, including a malformed URL or a failed lookup, leaves the start at the site id.
        if (path != null && !path.equals(""))
        {
            try
            {
                if (!path.startsWith("/"))
                {
                    path = new URL(path).getPath();
                }
                parent = pathResolver.resolveUrl(path, user.getSiteId()).getId();
            }
            catch (Exception e)
            {
                //ignore
            }
        }
        rid += parent;
        TreeBean treebean = null;
        String type = request.getParameter("mask");
        String actions = request.getParameter("actions");
        String mask = null;
        // mask must be present. An empty mask gives inner-link actions, image gives image actions,
        // and page and any other mask give empty actions.
        if (type.equals(""))
        {
            if (actions==null) actions = "innerlinkActions";
            treebean = new TreeBean(actions,1,type);
        }
        else if (type.equals("image"))
        {
            if (actions==null) actions = "imageActions";
            treebean = new TreeBean(actions,1,type);
        }
        else if (type.equals("page"))
        {
            if (actions==null) actions = "emptyActions";
            // Only page builds the tree with 5 and a null mask, while every other case passes 1
            // and the mask as given.
            treebean = new TreeBean(actions,5,null);
        }
        else
        {
            if (actions==null) actions = "emptyActions";
            treebean = new TreeBean(actions,1,type);
        }
        // This replaces any tree bean that an earlier request stored in the session.
        session.setAttribute("tree", treebean);
        return new Forward("/jsp/tree.do"+rid);
    }
}
