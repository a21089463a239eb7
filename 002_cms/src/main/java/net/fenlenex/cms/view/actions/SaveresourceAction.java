/*
 * Saves a resource's content from the posted form. When the "rid" parameter is -1, a new resource
 * is built from the posted name, filename, type and content, placed in the session's current
 * directory "curdir", and saved for the user's site. For any other id, the stored resource's
 * content is replaced, the lock is released for this session, and the resource is updated.
 * Failures in either branch are logged and not reported. Every request returns to the resource
 * list.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SaveresourceAction extends Action {
    /**
     * Shared engine instance, set in the constructor.
     */
    private Engine resourceService;

    public SaveresourceAction() {
        resourceService = Engine.getInstance();
    }

    public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        String name = request.getParameter("name");
        String filename = request.getParameter("filename");
        String resourceType = request.getParameter("resourcetype");
        String content = request.getParameter("content");
        String rid = request.getParameter("rid");
        // Example: no "rid" gives 0, which is not -1, so the update branch loads resource 0.
        // "rid=-1" creates a new resource, and "rid=42" updates resource 42.
        long resourceId = 0L;
        if (rid != null) {
            // A non-numeric "rid" throws NumberFormatException here, outside the try blocks below.
            resourceId = Long.valueOf(new Long(rid)).longValue();
        }
        // an id of -1 marks a new resource
        if (resourceId != -1L) {
            Resource resource = null;
            try {
                resource = resourceService.getResource(resourceId, user.getSiteId());
                // Content is stored as its UTF-8 bytes, the same encoding the create branch uses.
                resource.setContent(content.getBytes("UTF-8"));
                // The lock held under this session id is released before the update, which is also
                // made under the same session id.
                resourceService.unlock(resourceId, session.getId());
                resourceService.updateResource(resource, user.getSiteId(), user.getId(), session.getId());
            } catch (Exception s) {
                Log2.logError(getClass(), s);
            }
        } else {
            Resource resource = new Resource();
            resource.setContent(content.getBytes("UTF-8"));
            resource.setFilename(filename);
            resource.setName(name);
            resource.setType(resourceType);
            // The creation date is the current time in milliseconds.
            resource.setDate((new Date()).getTime());
            // The parent is the Section stored in the session as "curdir".
            resource.setParentId(((Section)session.getAttribute("curdir")).getId());
            resource.setAuthorId(user.getId());
            try {
                resourceService.saveResource(resource, user.getSiteId());
            } catch (Exception e) {
                Log2.logError(getClass(), e);
            }
        }
        return new Forward("/jsp/resources.do");
    }
}
