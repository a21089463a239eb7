/*
 * Says where a controller sends the request after an action: by default an internal dispatch to
 * path through the servlet context, otherwise a client redirect to the path after
 * encodeRedirectURL. forward calls Engine.ensureBackend before either one.
 */
package net.fenlenex.cms.view.controller;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.logic.Engine;

public class Forward {

    public Forward(String path) {
        this(path, true);
    }

    public Forward(String path, boolean dispatch) {
        this.path = path;
        this.dispatch = dispatch;
    }

    public void forward(GenericServlet servlet, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Engine engine = Engine.getInstance();
        engine.ensureBackend();
        // A dispatch path is resolved against the web application root, while a redirect sends the
        // encoded path to the browser.
        if (dispatch)
            servlet.getServletContext().getRequestDispatcher(path).forward(request, response);
        else
            response.sendRedirect(response.encodeRedirectURL(path));
    }

    private final String path;
    private final boolean dispatch;
}
