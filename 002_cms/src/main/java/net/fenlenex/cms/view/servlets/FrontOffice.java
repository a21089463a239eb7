/*
 * Serves published CMS pages and site resources for the site matching the request host. execute
 * decodes the URI, redirects the back-office shortcut, activates the engine and records the
 * context path on the first request, and finds the site. Resource URLs are forwarded to "/rsview";
 * otherwise the page id comes from a "pid" parameter, the front-office URL or the resolved URL
 * path, and the page must pass the publication check and the HTTP Basic access check. The page
 * data is transformed and rendered, written out with a timing comment, and failures end on the
 * site's error page with status 404, or a fixed 404 page when no site is known.
 */
package net.fenlenex.cms.view.servlets;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DatabaseException2;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.LogicRuntimeException;
import net.fenlenex.cms.logic.exception.ResourceNotFoundException;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.view.support.PageHtmlUtil;
import net.fenlenex.cms.view.support.RequestViewHelper;
import net.fenlenex.cms.visitor.VisitTracker;

import java.util.Base64;

public class FrontOffice extends ContextualizableServlet
{

    /**
     * Built once in the static block from the system charset.
     */
    private static final String contentType;
    private static boolean contextInitialized = false;
    public static final String dizabledExtensions[] = {
        ".jsp", ".do"
    };
    /**
     * Starts as "/" and gets the context path prefixed once by setContext, e.g. "/cms" makes it
     * "/cms/"; getPath strips it.
     */
    public static String URL_PREFIX_SIMPLE = "/";
    /**
     * Context path recorded on the first successful request; ClientChecking and Redirect read it
     * to build URLs.
     */
    public static String CONTEXT = "";
    /**
     * Set only right after activate succeeds in execute, so a failed activation is attempted again
     * on the next request.
     */
    static boolean engineStarted = false;
    public static final String URL_PREFIX_STANDARD = "../jsp/redirect.do";
    private Engine cmsEngine;
    private static final boolean enabled = true;

    public FrontOffice()
    {
        cmsEngine = Engine.getInstance();
    }

    public void init()
        throws ServletException
    {
        // super.init already sets logging and conditionally activates the engine; this block
        // repeats both with the same exception handling.
        super.init();
        try
        {
            applyConfigFlags(getConfigDir());
            AppSettings settings = new AppSettings();
            if(settings.isDatabaseConfigured() && settings.isLicensed())
            {
                Engine eng;
                eng = cmsEngine;
                eng.activate();
            }
        }
        catch(DatabaseException2 e)
        {
            Log2.logError(getClass(), e);
            throw new ServletException("Internal database init error");
        }
        catch(LogicRuntimeException e)
        {
            Log2.logRoot(e.getMessage());
        }
        catch(Exception e)
        {
            Log2.logError(getClass(), e);
        }
    }

    public void execute(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        String url = req.getRequestURI();
        // Decoded with the request's character encoding, so the path comparisons and page lookups
        // below see readable characters.
        url = TextUtils.urlDecode(url, req.getCharacterEncoding());
        // Exact match only: with context "/cms", "/cms/backoffice" redirects to
        // "/cms/jsp/backoffice", while "/cms/backoffice/" does not.
        if(url.equals((new StringBuffer()).append(req.getContextPath()).append("/backoffice").toString()))
        {
            resp.sendRedirect((new StringBuffer()).append(req.getContextPath()).append("/jsp/backoffice").toString());
            return;
        }
        if(!engineStarted)
            try
            {
                cmsEngine.activate();
                // The flag is set before the cache and context steps, so a failure in those still
                // ends as 404 but is not attempted again.
                engineStarted = true;
                EntityCache.setCapacity(cmsEngine.getSystem().getMaxCache());
                setContext(req.getContextPath());
            }
            catch(Exception e)
            {
                Log2.log(Log2.ERROR_LEVEL, getClass(), "Can not init Engine");
                sendNotFound(req, resp);
                return;
            }
        Page page = null;
        long pageID = 0L;
        long siteID = 0L;
        // Collects one "stage - milliseconds" line per stage, written out as an HTML comment after
        // the page.
        StringBuffer loadInfo = new StringBuffer(150);
        long loadStartTime = System.currentTimeMillis();
        StringBuffer fullLog = null;
        // Total time is measured from here, after the engine start-up check, not from the start of
        // execute.
        long fullTime = System.currentTimeMillis();
        String fullRequestUrl = req.getRequestURL().toString();
        URL requestUrl = new URL(req.getRequestURL().toString());
        // Only the host part is used for the site lookup, without scheme, port or path.
        String curDomain = requestUrl.getHost();
        Site site = null;
        long xmlID = 0L;
        try
        {
            // A lookup failure, including a null site whose getId then throws, gives the fixed 404
            // page because no site error page is known yet.
            site = cmsEngine.findSiteByUrl(curDomain);
            siteID = site.getId();
        }
        catch(Exception e2)
        {
            sendNotFound(req, resp);
            return;
        }
        String curLanguage = site.getLanguage();
        loadInfo.append((new StringBuffer()).append("URL parsing - ").append(System.currentTimeMillis() - loadStartTime).append("\n").toString());
        loadStartTime = System.currentTimeMillis();
        // Forwards with the parameters rebuilt as a query string, e.g. a=1 and b=2 give
        // "/rsview?a=1&b=2"; getParameter keeps only the first value of each name.
        if(url.endsWith("rsview"))
        {
            StringBuffer parmBuffer = new StringBuffer();
            Enumeration e = req.getParameterNames();
            while(e.hasMoreElements())
            {
                String name = e.nextElement().toString();
                parmBuffer.append((new StringBuffer()).append("&").append(name).append("=").append(req.getParameter(name)).toString());
            }

            // substring(1) drops the leading "&" of the first pair.
            req.getRequestDispatcher((new StringBuffer()).append("/rsview?").append(parmBuffer.length() > 0 ? parmBuffer.substring(1) : "").toString()).forward(req, resp);
            return;
        }
        // Resource URLs are mapped to a resource id for this site; the forward puts id and sid
        // first, e.g. id 42, site 7 and w=100 give "/rsview?id=42&sid=7&w=100".
        if(url.startsWith((new StringBuffer()).append(CONTEXT).append("/res/").toString()))
        {
            StringBuffer parmBuffer = new StringBuffer();
            Enumeration e = req.getParameterNames();
            long rid = 0L;
            try
            {
                rid = cmsEngine.getResourceId(url, site.getId());
            }
            catch(DatabaseException e2)
            {
                Log2.logError(getClass(), e2);
                sendNotFound(req, resp);
                return;
            }
            parmBuffer.append((new StringBuffer()).append("?id=").append(rid).toString());
            parmBuffer.append((new StringBuffer()).append("&sid=").append(site.getId()).toString());
            while(e.hasMoreElements())
            {
                String name = e.nextElement().toString();
                parmBuffer.append((new StringBuffer()).append("&").append(name).append("=").append(req.getParameter(name)).toString());
            }

            req.getRequestDispatcher((new StringBuffer()).append("/rsview").append(parmBuffer).toString()).forward(req, resp);
            return;
        }
        xmlID = 0L;
        resp.setContentType(contentType);
        // The writer is taken before the page is known; the error paths below forward on this same
        // response.
        PrintWriter out = resp.getWriter();
        String pid;
        // Parameter name is matched ignoring case, so "PID" also works.
        pid = RequestViewHelper.getParameterIgnoreCase(req, "pid");
        if(pid == null)
            try
            {
                if(url.equals((new StringBuffer()).append(CONTEXT).append("/jsp/frontoffice").toString()))
                {
                    // The front-office URL shows the site's home page; getHomePage receives the
                    // site id for both arguments.
                    pid = (new StringBuffer()).append("").append(cmsEngine.getHomePage(siteID, siteID).getId()).toString();
                } else
                {
                    if(url.equals(CONTEXT) | url.equals((new StringBuffer()).append(CONTEXT).append("/").toString()))
                    {
                        // The bare context, with or without a trailing slash, redirects to the
                        // site language folder, e.g. language "en" gives "/cms/en/".
                        resp.sendRedirect((new StringBuffer()).append(CONTEXT).append("/").append(site.getLanguage()).append("/").toString());
                        return;
                    }
                    XMLPart xml = null;
                    try
                    {
                        xml = cmsEngine.resolvePage(url, siteID);
                    }
                    catch(ResourceNotFoundException e)
                    {
                        // A path that is not found is tried again with a trailing slash; a hit
                        // redirects the client to the full request URL plus "/", and a second
                        // failure falls to the catch below.
                        xml = cmsEngine.resolvePage((new StringBuffer()).append(url).append("/").toString(), siteID);
                        if(xml != null)
                        {
                            resp.sendRedirect((new StringBuffer()).append(fullRequestUrl).append("/").toString());
                            return;
                        }
                    }
                    if(xml == null)
                    {
                        sendPageNotFound(req, resp, siteID);
                        return;
                    }
                    pid = (new Long(xml.getDataID())).toString();
                    // The page id and language come from the resolved XML part, replacing the site
                    // language.
                    curLanguage = xml.getLanguage();
                }
            }
            catch(Exception e)
            {
                Log2.log(Log2.INFO_LEVEL, getClass(), (new StringBuffer()).append("requested url is INCORRECT or index does not exist:").append(fullRequestUrl).toString());
                req.removeAttribute("url");
                try
                {
                    // A lookup failure shows the site error page; if that forward also fails, the
                    // fixed 404 page is used instead.
                    sendPageNotFound(req, resp, siteID);
                    return;
                }
                catch(Exception e2)
                {
                    sendNotFound(req, resp);
                }
                return;
            }
        if(req.getParameter("language") != null)
            curLanguage = req.getParameter("language");
        loadInfo.append((new StringBuffer()).append("Getting page - ").append(System.currentTimeMillis() - loadStartTime).append("\n").toString());
        loadStartTime = System.currentTimeMillis();
        try
        {
            Section curSection = null;
            long gpid = -1L;
            if(pid != null)
            {
                // A non-numeric pid throws NumberFormatException, which the outer catch turns into
                // the site error page.
                gpid = Long.parseLong(pid);
                page = cmsEngine.getPage(gpid, siteID, curLanguage);
                if(page != null)
                {
                    // Error pages always pass; other pages need status true and both bits of mask
                    // 0x28 (which equals 40), e.g. state 0x2A passes and 0x08 does not.
                    if(!page.isErrorPage() && (!page.getStatus() | (page.getState() & 0x28) != 40))
                    {
                        sendPageNotFound(req, resp, siteID);
                        return;
                    }
                } else
                {
                    // A page missing in the requested language is looked up again in the site's
                    // default language with the same publication checks.
                    curLanguage = site.getLanguage();
                    try
                    {
                        page = cmsEngine.getPage(gpid, siteID, curLanguage);
                        if(page != null && !page.isErrorPage())
                            if(!page.getStatus())
                            {
                                sendPageNotFound(req, resp, siteID);
                                return;
                            } else
                            if((page.getState() & 0x28) != 40)
                            {
                                sendPageNotFound(req, resp, siteID);
                                return;
                            }
                    }
                    catch(DatabaseException e)
                    {
                        Log2.logError(getClass(), e);
                        sendPageNotFound(req, resp, siteID);
                        return;
                    }
                }
            } else
            {
                if(getPath(url) == null)
                {
                    resp.sendRedirect((new StringBuffer()).append("/").append(site.getLanguage()).append("/").toString());
                    return;
                }
                XMLPart xml;
                try
                {
                    xml = cmsEngine.resolvePage(url, site.getId());
                }
                catch(ResourceNotFoundException e)
                {
                    resp.sendRedirect((new StringBuffer()).append(fullRequestUrl).append("/").toString());
                    return;
                }
                if(xml == null)
                {
                    Page indexPage = cmsEngine.getHomePage(site.getId(), site.getId());
                    if(indexPage == null)
                    {
                        sendPageNotFound(req, resp, siteID);
                        return;
                    }
                    if(indexPage.getStatus() && (indexPage.getState() & 0x28) == 40)
                    {
                        sendPageNotFound(req, resp, siteID);
                        return;
                    }
                    sendPageNotFound(req, resp, siteID);
                    return;
                }
                gpid = xml.getDataID();
                curLanguage = xml.getLanguage();
                page = cmsEngine.getPage(gpid, siteID, curLanguage);
                if(page != null)
                    gpid = page.getId();
                else
                if(gpid == -1L)
                {
                    sendPageNotFound(req, resp, siteID);
                    return;
                }
            }
            // Each timing line measures from the previous stage's reset of loadStartTime.
            loadInfo.append((new StringBuffer()).append("Finding index page - ").append(System.currentTimeMillis() - loadStartTime).append("\n").toString());
            loadStartTime = System.currentTimeMillis();
            // When access is denied, the 401 status and challenge header are already set, and the
            // response ends with no body.
            if(!checkPageAccess(page, siteID, req, resp))
            {
                if(site.isSSLRealmProtected())
                {
                    String currentUrl = fullRequestUrl;
                    if(!currentUrl.startsWith("https"))
                    {
                        // Keeps everything from the first colon and swaps the scheme, so an
                        // "http:..." URL becomes "https:...".
                        resp.sendRedirect((new StringBuffer()).append("https").append(currentUrl.substring(currentUrl.indexOf(":"))).toString());
                        return;
                    }
                }
                return;
            }
            VisitTracker trk = new VisitTracker(req, siteID, page.getId());
            loadInfo.append((new StringBuffer()).append("Statistics gathering - ").append(System.currentTimeMillis() - loadStartTime).append("\n").toString());
            loadStartTime = System.currentTimeMillis();
            TemplateTransformer handler = cmsEngine.getConvertedData(gpid, curLanguage, siteID, false);
            loadInfo.append((new StringBuffer()).append("XSLToHTMLConvertor - ").append(System.currentTimeMillis() - loadStartTime).append("\n").toString());
            loadStartTime = System.currentTimeMillis();
            if(handler == null)
            {
                Log2.logRoot("Program Error. XSLToHTMLConvertor - null");
                sendPageNotFound(req, resp, siteID);
                return;
            }
            // The full request parameter map is passed on to rendering.
            String resultPage = (new PageHtmlUtil()).renderPage(handler, page, curLanguage, null, siteID, req.getParameterMap(), true);
            loadInfo.append((new StringBuffer()).append("Page converting - ").append(System.currentTimeMillis() - loadStartTime).append("\n").toString());
            loadStartTime = System.currentTimeMillis();
            out.println(resultPage);
            // Timing details are appended to the page as an HTML comment
            if(true)
            {
                // Appended only after the page body, so the timing comment is the last thing
                // written.
                loadInfo.append((new StringBuffer()).append("Full time - ").append(System.currentTimeMillis() - fullTime).toString());
                out.print((new StringBuffer()).append("<!--").append(loadInfo.toString()).append("-->").toString());
            }
            out.flush();
            // Closing the writer commits the response.
            out.close();
        }
        catch(Exception e)
        {
            // Any failure while loading or rendering the page is logged and ends on the site error
            // page.
            Log2.logRoot("Error");
            Log2.logError(getClass(), e);
            sendPageNotFound(req, resp, siteID);
        }
    }

    void sendPageNotFound(HttpServletRequest req, HttpServletResponse resp, long siteID)
        throws ServletException, IOException
    {
        // The error page URL is chosen per site and resolved language; status 404 is set before
        // forwarding so the JSP output is sent with it.
        String nextJSP = RequestViewHelper.getErrorPageUrl(siteID, RequestViewHelper.resolveLanguage(req));
        resp.setStatus(404);
        // The language is also exposed as the "page_language" request attribute for the error JSP.
        req.setAttribute("page_language", RequestViewHelper.resolveLanguage(req));
        req.getRequestDispatcher(nextJSP).forward(req, resp);
    }

    void sendNotFound(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resp.setStatus(404);
        req.setAttribute("page_language", RequestViewHelper.resolveLanguage(req));
        // Used when no site-specific error page can be chosen, such as before the site is known.
        req.getRequestDispatcher("/jsp/error/404.jsp").forward(req, resp);
    }

    public String getPath(String url)
    {
        // Example: with prefix "/cms/", "/cms/en/news" gives "en/news"; a URL starting with
        // neither prefix gives null.
        if(url.toLowerCase().startsWith(URL_PREFIX_SIMPLE))
            return url.substring(URL_PREFIX_SIMPLE.length());
        // Same literal as URL_PREFIX_STANDARD.
        if(url.toLowerCase().startsWith("../jsp/redirect.do"))
            return url.substring("../jsp/redirect.do".length());
        else
            return null;
    }

    private String getConfigDir()
    {
        String path = (new StringBuffer()).append(getServletContext().getRealPath("")).append(File.separator).append("WEB-INF").append(File.separator).append("config").append(File.separator).toString();
        File configDir = new File(path);
        if(!configDir.isDirectory())
            configDir.mkdir();
        return path;
    }

    private void applyConfigFlags(String configDir)
    {
        String logEnabled = (new AppSettings(configDir)).getString(AppSettings.systemLogging);
        Log2.configure(logEnabled != null && logEnabled.equalsIgnoreCase("true"));
    }

    // HTTP Basic authentication for secure pages and sections
    private boolean checkPageAccess(Page page, long siteID, HttpServletRequest req, HttpServletResponse resp)
    {
        // Starts true, so a page that is not secure and sits in a section that is not secure
        // passes without credentials.
        boolean result = true;
        try
        {
            Section section = cmsEngine.findSection(page.getParentId(), siteID);
            if(page.isSecure() || section.isSecure())
            {
                // The page's own protection wins; otherwise the section's id is checked for
                // permission.
                Entity e = page.isSecure() ? ((Entity) (page)) : ((Entity) (section));
                String authHeader = req.getHeader("Authorization");
                if(authHeader == null)
                {
                    sendUnauthorized(resp);
                    result = false;
                } else
                {
                    Base64.Decoder decoder = Base64.getMimeDecoder();
                    // substring(6) skips the "Basic " scheme prefix; the MIME decoder skips
                    // characters outside the base64 alphabet, and malformed input throws
                    // IllegalArgumentException, caught below as a 401.
                    String credentials = new String(decoder.decode(authHeader.substring(6).trim()));
                    // Splits at the first colon, so "ann:a:b" gives user "ann" and password "a:b".
                    int delimPos = credentials.indexOf(':');
                    String username = credentials.substring(0, delimPos);
                    String passwd = credentials.substring(delimPos + 1);
                    if(!checkCredentials(e.getId(), username, passwd, siteID))
                    {
                        sendUnauthorized(resp);
                        result = false;
                    } else
                    {
                        result = true;
                    }
                }
            }
        }
        catch(IllegalArgumentException e)
        {
            sendUnauthorized(resp);
            result = false;
        }
        catch(DatabaseException e)
        {
            Log2.logError(getClass(), e);
            sendUnauthorized(resp);
            result = false;
        }
        return result;
    }

    /**
     * Only the first call takes effect, and synchronization keeps concurrent first requests from
     * prefixing twice; a root context "" leaves the prefix as "/".
     */
    public static synchronized void setContext(String c)
    {
        if(contextInitialized)
            return;
        URL_PREFIX_SIMPLE = (new StringBuffer()).append(c).append(URL_PREFIX_SIMPLE).toString();
        CONTEXT = c;
        contextInitialized = true;
    }

    private void sendUnauthorized(HttpServletResponse resp)
    {
        resp.setStatus(401);
        // The challenge names an empty realm.
        resp.setHeader("WWW-Authenticate", "BASIC realm=\"\"");
    }

    private boolean checkCredentials(long entityID, String username, String passwd, long siteID)
    {
        boolean result = false;
        try
        {
            // The visitor is found by name and password within the site, then checked against the
            // entity; no visitor or a database error means denied.
            Visitor visitor = cmsEngine.findVisitor(username, passwd, siteID);
            if(visitor != null) {
                result = cmsEngine.isVisitorAllowed(entityID, visitor);
            }
        }
        catch(DatabaseException e) { }
        return result;
    }

    static
    {
        contentType = (new StringBuffer()).append("text/html;").append(CMSSystem.getCharset()).toString();
    }
}
