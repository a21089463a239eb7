/*
 * Base class for controller actions. Subclasses implement perform, and callers go through launch,
 * which checks the session user first. When a user is logged in, checkPermission decides between
 * running perform and returning an ErrorForward with the localized access-violation message. When
 * no user is logged in, an action that keeps the default checkPermission runs anyway, while a
 * subclass that overrides checkPermission is refused; reflection detects the override.
 */
package net.fenlenex.cms.view.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.resource.BundleCache;

public abstract class Action {

    public Action() {
        super();
    }

    public abstract Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;

    public Forward launch(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute("user");
        if (user == null) {
            if (overridesPermissionCheck())
                return new ErrorForward(request, (new BundleCache()).getString("errors.accessviolation", null, request));
            return perform(servlet, request, response);
        }
        if (!checkPermission(user)) {
            String drill = (new BundleCache()).getString(user.getLocale(), "errors.accessviolation");
            return new ErrorForward(request, drill);
        } else {
            return perform(servlet, request, response);
        }
    }

    public boolean checkPermission(User user) {
        return true;
    }

    private boolean overridesPermissionCheck() {
        try {
            // getMethod finds public methods, including inherited ones. A declaring class other
            // than Action means some subclass overrides checkPermission.
            return getClass().getMethod("checkPermission", User.class).getDeclaringClass() != Action.class;
        } catch (NoSuchMethodException e) {
            // If the lookup fails, the action is treated as guarded, so an anonymous request is
            // refused.
            return true;
        }
    }

}
