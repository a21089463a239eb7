package net.fenlenex.cms.view.support;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.swing.tree.DefaultMutableTreeNode;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.view.beans.ResourceType;
import net.fenlenex.cms.view.beans.UserTreeNode;

/**
 * Utility class for session and request parameter resolving
 *  
 */
public class RequestViewHelper {
  
  /**
   * Only static helpers live here, so the class is never instantiated.
   */
  private RequestViewHelper() {
  }

  /**
   * Searching for request parameter by its name. The name can be any
   * combination of upper and lower case and will be matched independent of the case.
   * If parameter was found its first value will be returned, otherwise <code>null</code> will be returned.
   * 
   * @param request <code>ServletRequest</code> instance
   * @param name name of parameter to search
   * @return first found value of parameter or null
   */
  public static String getParameterIgnoreCase(ServletRequest request, String name) {
    // name must not be null. Matching follows the container's enumeration order, so if names
    // differ only in case, whichever comes first wins.
    String parameterName = null;
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); ) {
      parameterName = (String)names.nextElement();
      if (name.equalsIgnoreCase(parameterName)) {
        String values[] = request.getParameterValues(parameterName);
        // Only the first value is returned; use getParameterValuesIgnoreCase for all of them.
        if (values != null)
          return values[0];
        else
          return null;
      }
    }
    return null;
  }

  /**
   * Searching for request parameter values by its name. The name can be any
   * combination of upper and lower case and will be matched independent of the case.
   * If parameter was found its array of values (String) will be returned, otherwise <code>null</code> will be returned.
   * 
   * @param request <code>ServletRequest</code> instance
   * @param name name of parameter to search
   * @return parameter values or null
   */
  public static String[] getParameterValuesIgnoreCase(ServletRequest request, String name) {
    // Same matching rule as getParameterIgnoreCase: the first case-insensitive match in
    // enumeration order wins.
    String parameterName = null;
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); ) {
      parameterName = (String)names.nextElement();
      if (name.equalsIgnoreCase(parameterName))
        return request.getParameterValues(parameterName);
    }
    return null;
  }
  
  /**
   * Falls back to the static 404 JSP unless the site has an error page configured. With
   * errorPageId 12, siteId 3 and language "en" available, the result is
   * "/jsp/frontoffice?pid=12&sid=3&language=en".
   */
  public static String getErrorPageUrl(long siteId, String language) {
    StringBuffer addr = new StringBuffer("/jsp/error/404.jsp");
    try {
      Engine engine = Engine.getInstance();
      Site site = engine.getSite(siteId);
      long errorPageId;
      if (site != null) {
        errorPageId = site.getErrorPageId();
        // An id of 0 means no error page is configured, so the default address is kept.
        if (errorPageId != 0l) {
          Page firstPage = (Page)engine.getEntity(errorPageId, siteId);
          // A CacheException or DatabaseException up to here leaves addr at the 404 JSP default.
          Page[] pages = engine.getPageRealizations(firstPage, siteId);
          
          // append page id and site id
          addr = new StringBuffer("/jsp/frontoffice?pid=" + errorPageId + "&sid=" + siteId);
          
          // append proper langauge
          for (int i = 0; i < pages.length; i++) {
            // Language is appended only if one of the site's pages for the error page has that
            // language. A null language never matches and yields a URL without it.
            if (pages[i].getLanguage().equals(language)) {
              addr.append("&language=" + language);
              break;
            }
          }
        }
      }
    } catch (CacheException ce) {
      Log2.logError(RequestViewHelper.class, ce);
    } catch (DatabaseException e1) {
      Log2.logError(RequestViewHelper.class, e1); 
    }
    return addr.toString();
  }
  
  /**
   * Resolves the language of the current request. It first checks the request parameters
   * "language" and "site_language", then the request attributes "language" and "site_language",
   * then the path of the request URL.
   * 
   * If none of them gives a language, the path and host of the request attribute "url" are used,
   * then the language of the site of the session's user, or, without a user, the language of the
   * site addressed by the request host. A language found this way is stored in the session
   * attribute "site_language".
   * 
   * @param request <code>HttpServletRequest</code> instance  
   * @return a language string, e.g. "en", or null
   */
  public static String resolveLanguage(HttpServletRequest request) {
    // The order of the lookups sets the precedence. Parameters beat attributes, which beat the
    // request path.
    String language = null;
    Engine engine = Engine.getInstance();
    
    // at first try to get parameter language or site_language otherwise null
    language = RequestViewHelper.getParameterIgnoreCase(request, "language");
    
    if (language == null)
      language = RequestViewHelper.getParameterIgnoreCase(request, "site_language");

    // try get attribute language or site_language otherwise null
    if (language == null)
      language = (String)request.getAttribute("language");
    if (language == null)
      language = (String)request.getAttribute("site_language");
    
    // Failures while parsing the request URL are swallowed so the later fallbacks still run.
    if (language == null) {
      try {
        URL loc = new URL(request.getRequestURL().toString());
        String path = loc.getPath();
        language = TextUtils.extractRedirectUrl(path);
      } catch (Exception e) {
        // do nothing
      }
    }
    
    // if language is still null, try get attribute 'url'
    if (language == null) {
      // Everything below runs only when the first five sources gave nothing. Only a language found
      // here reaches the session.
      String url = (String)request.getAttribute("url");
      if (url != null) {
        try {
          // try get the language also from path
          URL loc = new URL(url);
          String path = loc.getPath();
          language = TextUtils.extractRedirectUrl(path);
        } catch (Exception e) {
          // ignore it
        }
        
        // Host-based lookup is tried only when the path of "url" yielded no language.
        if (language == null) {
          // Try to get language of site, if url has host address
          URL loc;
          try {
            loc = new URL(url);
            Site site = engine.findSiteByUrl(loc.getHost());
            if (site != null) 
              language = site.getLanguage();
          } catch (MalformedURLException e) {
            Log2.logError(RequestViewHelper.class, e);
          } catch (DatabaseException e1) {
            Log2.logError(RequestViewHelper.class, e1);
          }          
        }
      }
    
      // getSession() creates a session if none exists. The value stored below may still be null if
      // every lookup failed.
      HttpSession session = request.getSession();
      
      if (language == null) {
        User user = (User)session.getAttribute("user");
        if (user == null) {
          // no user in session, use the language of the site addressed by the request host
          try {
            URL requestUrl = new URL(request.getRequestURL().toString());
            Site site = engine.findSiteByUrl(requestUrl.getHost());
            if (site != null) {
              language = site.getLanguage();
            } else {
              // last resort
              language = Engine.currentLanguage();
            }
          } catch (Exception e) {
            Log2.logError(RequestViewHelper.class, e);
          }
        } else {
          // assign user's site's language to session
          try {
            Site site = engine.getSite(user.getSiteId());
            language = site.getLanguage();
          } catch (DatabaseException e) {
            Log2.logError(RequestViewHelper.class, e);
          }
        }
      }
      
      // assign language to session
      session.setAttribute("site_language", language);
    }
    // May be null; callers must handle a missing language.
    return language;
  }
  
  /**
   * Recursively adds visible pages as leaves and sections as inner nodes. A DatabaseException
   * stops this level but keeps nodes already added.
   */
  public static void buildSectionTree(DefaultMutableTreeNode sectionNode, long sectionId, long siteId,  String language) {
    try {
      Engine engine = Engine.getInstance();
      long permId = 0;
      
      Data[] sectionData = engine.getChildren(sectionId, siteId);
      Page page;
      Section section;
      String pageName;
      DefaultMutableTreeNode pageNode;
      for (int i = 0; i < sectionData.length; i++) {
        if (sectionData[i].isPage()) {
          page = (Page)sectionData[i];
          // both state flags 8 and 32 must be set
          if ((page.getState() & 40) == 40) {
            // Only pages with a true status are listed, in addition to the state flags.
            if (page.getStatus()) {
              pageName = engine.getPageRealName(siteId, page.getId(), language);
              // Pages without a name in the requested language are left out entirely.
              if (pageName != null) {
                permId = page.getId();
                try {
                  String link = engine.getEntityUrl(permId, siteId, language);
                  UserTreeNode pageTreeNode = new UserTreeNode(pageName, link, true);
                  pageNode = new DefaultMutableTreeNode(pageTreeNode);
                } catch (CacheException e1) {
                  Log2.logError(RequestViewHelper.class, e1);
                  // A page whose link cannot be built is skipped, not added without a link.
                  continue;
                }
                pageNode.setAllowsChildren(false);
                sectionNode.add(pageNode);
              }
            }
          }
        }
        if (sectionData[i].isSection()) {
          section = (Section)sectionData[i];
          // Falls back to the section's default name when no translation exists.
          pageName = section.getNameOnLanguage(language);
          if (pageName == null) 
            pageName = section.getName();

          permId = section.getId();
          // Section nodes carry the section id, while page nodes carry a link.
          UserTreeNode pageTreeNode = new UserTreeNode(pageName, permId, false);
          pageNode = new DefaultMutableTreeNode(pageTreeNode);
          buildSectionTree(pageNode, permId, siteId, language);
          
          // Empty sections are pruned, so a branch with no visible page never appears.
          if (pageNode.getChildCount() > 0) {
            pageNode.setAllowsChildren(true);
            sectionNode.add(pageNode);
          }
        }
      }
    } catch (DatabaseException e) {
      Log2.logError(RequestViewHelper.class, e);
      
    }
  }
  
  /**
   * Reads the request with {@link FileUploadReader} 
   * and returns the resulting InputStream.
   */
  public static InputStream readRequestBody(HttpServletRequest req) throws IllegalArgumentException, IOException {
    FileUploadReader loader = new FileUploadReader();
    return loader.readStream(req);
  }
  
  /**
   * Child sections are added first and resources after them, so sections always precede resources
   * within a node.
   */
  public static void buildResourceTree(DefaultMutableTreeNode sectionNode, long sectionId, User user) {
    Engine engine = Engine.getInstance();
    long siteId = user.getSiteId();
    try {
      Data[] sectionData = engine.getChildrenOfType(sectionId, siteId, 1L);
      Data data;
      DefaultMutableTreeNode pageNode;
      
      ResourceType resourceType;
      
      for (int i = 0; i < sectionData.length; i++) {
        data = sectionData[i];
        try {
          // Sections without this permission are dropped together with their whole subtree. Errors
          // while checking also skip just that section.
          if (engine.hasPermission(data, user.getId(), 4194304L, siteId)) { 
            resourceType = new ResourceType();
            resourceType.setId(data.getId());
            resourceType.setName(data.getName());
            resourceType.setType("section");
          } else {
            continue;
          }
        } catch (CacheException e) {
          Log2.logError(RequestViewHelper.class, e);
          continue;
        } catch (ResourceStoreException e) {
          Log2.logError(RequestViewHelper.class, e);
          continue;
        } catch (DatabaseException e) {
          Log2.logError(RequestViewHelper.class, e);
          continue;
        }
        
        pageNode = new DefaultMutableTreeNode(resourceType);
        buildResourceTree(pageNode, data.getId(),  user);
        
        // A section whose subtree holds no sections or resources is not added.
        if (pageNode.getChildCount() > 0) {
          pageNode.setAllowsChildren(true);
          sectionNode.add(pageNode);
        }
      }
    } catch (DatabaseException e) {
      Log2.logError(RequestViewHelper.class, e);
      
    }
    
    // Runs in its own try block, so resources are still listed even if loading child sections
    // failed.
    try {
      Resource[] sectionData = engine.getResources(siteId, sectionId);
      Resource resource;
      DefaultMutableTreeNode pageNode;
      
      ResourceType resourceType;
      String resourceLink;
      
      for (int i = 0; i < sectionData.length; i++) {
        resourceType = new ResourceType();
        resource = sectionData[i];
        try {
          // If the link cannot be resolved, the resource is omitted rather than shown without a
          // link.
          resourceLink = engine.getEntityUrl(resource.getId(), siteId, null);
          resourceType.setLink(resourceLink);
        } catch (CacheException e) {
          Log2.logError(RequestViewHelper.class, e);
          continue;
        }
  
        resourceType.setId(resource.getId());
        resourceType.setName(resource.getName());
        resourceType.setType(resource.getType());
        pageNode = new DefaultMutableTreeNode(resourceType);
        // Resources are always leaves.
        pageNode.setAllowsChildren(false);
        sectionNode.add(pageNode);
      }
    } catch (DatabaseException e) {
      Log2.logError(RequestViewHelper.class, e);
    }
  }
}
