/*
 * Sends the subscriber emails that match the session's filter as a zip with one text entry. The
 * Subscribe module and the SubscribeFilterBean come from the session attributes module and
 * subscribefilter, with new instances used when they are absent.
 */
package net.fenlenex.cms.view.servlets;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.subscribe2.Subscribe;
import net.fenlenex.cms.view.beans.SubscribeFilterBean;

/**
   Servlet for getting the filtered list of emails in a zip archive. Returns the file to the browser.
*/

public class SubscribeListDownload extends HttpServlet {

  public void doPost(HttpServletRequest req, HttpServletResponse res)
                          throws ServletException, IOException {

    HttpSession session = req.getSession();
    Subscribe subscribe = new Subscribe();
    String emails = "";
    SubscribeFilterBean filter = new SubscribeFilterBean();

    if(session.getAttribute("module")!=null)
      subscribe = (Subscribe) session.getAttribute("module");

    if(session.getAttribute("subscribefilter")!=null)
      filter = (SubscribeFilterBean) session.getAttribute("subscribefilter");

    try{
      emails = subscribe.getBase().getFilteringEmails(filter);
    }catch(DatabaseException dbe) {
      Log2.logError(this.getClass(), dbe);
      // On a database failure nothing has been written yet, so a 500 status can still be sent.
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    ServletOutputStream out = res.getOutputStream();
    res.setContentType("application/download");
    res.setHeader("Content-Disposition", "attachment;filename"+"=\"list_of_emails.zip\"");

    ZipOutputStream zipout = new ZipOutputStream(out);
    ZipEntry entry = new ZipEntry("list_of_emails.txt");
    // The size is set before the entry is added; the text is encoded with the platform default
    // charset both here and when written.
    entry.setSize(emails.getBytes().length);
    zipout.putNextEntry(entry);
    zipout.write(emails.getBytes());
    zipout.closeEntry();
    // Closing the zip stream finishes the archive and also closes the response stream.
    zipout.close();
  }
}
