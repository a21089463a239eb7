/*
 * Forwards straight to the search statistics page without reading or changing any request or
 * session state.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class SearchstatisticsAction extends Action
{

    public SearchstatisticsAction()
    {

    }

    @Override
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {

        return new Forward("/jsp/search_statistics.jsp");
    }
}
