package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.modules.calendar.Calendar;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * This Action applies the submitted configuration to the calendar module and shows
 * the source selection of the calendar.
 *
 * @see net.fenlenex.cms.view.controller.Action
 * @see net.fenlenex.cms.kernel.User
 */

public class CalendarsectionselectAction extends Action {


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
      ((User) session.getAttribute("user")).getLocale();

      // ---- This might not be the first call so we check if we have cached a module -------------------
      Calendar module = (Calendar)session.getAttribute("module");
      if ( module == null )
         module = new Calendar();

      // ---- Apply the submitted parameters to the module -----------------------------------------------
      module.setConfiguration(req.getParameterMap());

      // ---- Put the modified module into the session ---------------------------------------------------
      session.setAttribute("module", module);

      // ---- Create a copy of the module for editing ----------------------------------------------------
      Calendar editingMenu;
      editingMenu = (Calendar)module.clone();
      module.getSource();

      // ---- Put the copy into the session for editing --------------------------------------------------
      session.setAttribute("editingmenu", editingMenu);

      TreeBean tree = new TreeBean("calendarActions", 1, TreeBean.RSMASK_EMPTY);
      session.setAttribute("tree", tree);

      session.setAttribute("iframereturn", "/jsp/editcalendardatalist.do");

      return new Forward("/jsp/calendaredit_source.jsp");

   } // perform



} // class CalendarsectionselectAction
