package net.fenlenex.cms.view.actions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.calendar.Calendar;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This Action processes the request to edit and save the stylesheet of a calendar theme
 *
 * @see net.fenlenex.cms.view.controller.Action
 */

public class CalendarthemeeditAction extends Action {

   /**
    * Processes the specified HTTP request, and creates the corresponding HTTP response (or forwards to another web
    * component that will create it). Returns an Forward instance describing where and how control should be forwarded
    *
    * @param servlet <code>servlet</code> this servlet instance.
    * @param req     <code>servlet</code> pipes the request object.
    * @param resp    <code>servlet</code> pipes the response object.
    * @return <code>Forward</code>, an instance of action <code>Forward</code> that contains the result of the request.
    * @throws IOException      <code>IOException</code> if an input/output error occurs.
    * @exception ServletException <code>ServletException</code> if a servlet error occurs.
    */
   public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp)
         throws java.io.IOException, javax.servlet.ServletException {

      HttpSession session = req.getSession();

      // ---- Get the module from the current session ----------------------------------------------------
      Calendar module = (Calendar)session.getAttribute("module");
      // ---- Put all the parameters being submitted into the module object ------------------------------
      if ( module != null )
         module.setConfiguration(req.getParameterMap());
      // ---- Put the module in the session variable module ----------------------------------------------
      session.setAttribute("module", module);

      String cssFile = null;
      try {
         cssFile = req.getParameter("theme").toString();
      } catch ( Exception ex ) { Log2.logError(getClass(), ex); }

      String mode = null;
      try {
         mode = req.getParameter("mode").toString();
      } catch ( Exception ex ) { Log2.logError(getClass(), ex); }

      String cssText = "";

      // ---- Create a new StringBuffer instance for the submitted stylesheet ----------------------------
      StringBuffer result = new StringBuffer();
      String page = "/jsp/calendar.jsp";

      if ( "edit".equals(mode) ) {
         cssText = getCssText(servlet.getServletContext().getRealPath(""), cssFile);
         page    = "/jsp/calendarthemeedit.jsp";
         req.setAttribute("cssText", cssText.toString());
         req.setAttribute("cssFile", cssFile);
      }

      if ( "cancel".equals(mode) ) {
         page = "/jsp/calendar.jsp";
      }

      if ( "save".equals(mode) ) {
         result.append(req.getParameter("cssText").toString());
         if ( !saveCssFile(servlet.getServletContext().getRealPath(""), cssFile, result.toString()) )
            req.setAttribute("errormsg", new ErrorMsgBean("The stylesheet could not be saved."));
         page = "/jsp/calendar.jsp";
      }

      return new Forward(page);

   } // perform

   public String getCssText(String realPath, String cssFile) {

      String path = realPath + "/jsp/js/jsCalendar/theme/";
      String cssText = "";

      try {

         // ---- Keep only the file name so the file stays inside the theme folder
         File cssFd = new File(path, new File(cssFile).getName());

         FileInputStream fin = null;
         ObjectInputStream ois = null;

         try {
            fin = new FileInputStream(cssFd);
            ois = new ObjectInputStream(fin);

            cssText = (String)ois.readObject();
         } catch ( IOException e ) {

            // ---- Not a serialized string, read the plain file content
            byte[] buf = new byte[(int)cssFd.length()];
            InputStream in;

            in = new FileInputStream(cssFd);
            try {
              in.read(buf);
              cssText = new String(buf);
            } catch (IOException ex) { Log2.logError(getClass(), ex); }
            finally { in.close(); }
         } finally {
            if ( ois != null ) ois.close();
            if ( fin != null ) fin.close();
         }

      } catch ( Exception ex ) { Log2.logError(getClass(), ex); }

      return net.fenlenex.cms.logic.util.NameSanitizer.sanitize(cssText);
   }

   public boolean saveCssFile(String realPath, String cssFile, String cssText){

      String path = realPath + "/jsp/js/jsCalendar/theme/";

      // ---- Keep only the file name so the file stays inside the theme folder
      File cssFd = new File(path, new File(cssFile).getName());

      FileOutputStream fOut;
      try {
         fOut = new FileOutputStream(cssFd);

         try {
            fOut.write(cssText.getBytes());
            return true;
         } catch (IOException e) { Log2.logError(getClass(), e); }
         finally { fOut.close(); }

      } catch (IOException e) { Log2.logError(getClass(), e); }
      return false;
   }


} // class CalendarthemeeditAction
