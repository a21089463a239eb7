/*
 * Exports the current user's site into an archive file under the web application's backup folder,
 * then forwards to the session's "returnaction".
 */
package net.fenlenex.cms.view.actions;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.util.SiteArchiver;
import net.fenlenex.cms.view.controller.Forward;

public class SitetransferAction extends net.fenlenex.cms.view.controller.Action {

    /**
     * The method is synchronized, so requests sharing this action instance export one at a time;
     * each export writes the same output file.
     */
    public synchronized Forward perform (HttpServlet servlet, HttpServletRequest request, 
            HttpServletResponse response)
        throws IOException, ServletException 
    {
        HttpSession session = request.getSession();
        User        user = (User)session.getAttribute("user");
        long        siteId = user.getSiteId();
        
        SiteArchiver sa = new SiteArchiver(siteId, true, true);
        // The archive is written into the web application's backup folder.
        java.io.File folder = new java.io.File(servlet.getServletContext().getRealPath(BackupsiteAction.BACKUP_FOLDER));
        // mkdirs creates any missing parent folders and does nothing if the folder already exists.
        folder.mkdirs();
        // The fixed name "outfile.zip" means each export overwrites the one before it.
        FileOutputStream out = new FileOutputStream(new java.io.File(folder, "outfile.zip"));
        try {
            sa.exportTo(out);
        } finally {
            // The stream is closed even when exportTo throws, and the exception still propagates.
            out.close();
        }

        // The session must hold "returnaction"; SitesAction and SitesettingsAction set it, and
        // without it this line throws a NullPointerException.
        return new Forward(session.getAttribute("returnaction").toString());                
    }

}
