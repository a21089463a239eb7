package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.SiteArea;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * This action prepares the data required for the navigation tree.
 * 
 */
public class TreeAction extends Action {
		
	/**
	 * These codes are written as the type field of each tree entry, so the page that reads the
	 * tree must use the same numbers.
	 */
	private static final int SECTION = 1;
	private static final int PAGE = 2;
	private static final int APPLICATION = 3;
	private static final int AUDIO = 4;
	private static final int IMAGE = 5;
	private static final int TEXT = 6;
	private static final int VIDEO = 7;
	private static final int UNKNOWN = 8;
	private static final int X_WORLD = 9;
	private static final int SECURE_SECTION = 10;
	private static final int SECURE_PAGE = 11;

	/**
	 * Filled by buildAncestors and read by isAncestor for each request. buildAncestors must run
	 * before buildTreeJson.
	 */
	private Long[] ancestorIds = null;
	private long currentDirId;
	private Engine logic = Engine.getInstance();
	
	// Create bundle manager instance.
	BundleCache bundleCache = new BundleCache();
	
	/**
	 * <p>Processes a page request.</p>
	 * @param servlet The servlet handling the request.
	 * @param request The request that the servlet engine gives to the servlet.
	 * @param response The response object for this transmission.
	 */
	public Forward perform (
		HttpServlet servlet,
		HttpServletRequest request,
		HttpServletResponse response
		)
		throws IOException, ServletException {
		
    HttpSession session = request.getSession();
    User user = (User) session.getAttribute("user");
    Locale locale = user.getLocale();
		
		// Extract request parameters.
		String id = request.getParameter("id");
		String rid = request.getParameter("rid");
		
		// Extract treebean from session.
		TreeBean treeBean = (TreeBean)session.getAttribute("tree");
		
		try {
			// Determine the current tree node; any failure falls back to the site.
			try {
      // With "rid", the node to show is the page given, while the current node in the session
      // becomes the site.
      if (rid != null) {

        // Refresh the parent section of the redirect node and select the site as current node.
        this.currentDirId = new Long(rid).longValue();
        long parentId = this.logic.getData(this.currentDirId, user.getSiteId()).getParentId();
        this.logic.refreshSite(parentId);
        // currentDirId keeps the page id here, not the site id. This makes the tree expand along
        // the page's ancestors.
        session.setAttribute("curdir", this.logic.getSite(user.getSiteId()));
        
      } else {
        
        if (id != null) {

          // Refresh navigation tree browsing through sections.
          long idValue = new Long(id).longValue();
          Data data = this.logic.getData(idValue, user.getSiteId());
          if (data != null && data.isSection()) {

          	// Check access rights.
          	Section section = (Section)data;
          	boolean securityCheck = this.logic.hasPermission(section, new Long(user.getId()), 4194304L, user.getSiteId());
            if (securityCheck) {
            	
              // Set the selected section as current node.
              session.setAttribute("curdir", section);
              
            } else {
            	
            	// Not granted to access specified section so try to find an accessible one within descendant sections instead.
            	Data accessibleData = findAccessibleData(idValue, user, treeBean.getDataMask(), treeBean.getResourceMask(), false);
            	if (accessibleData != null && accessibleData.isSection()) {
            		session.setAttribute("curdir", (Section)accessibleData);
            	}
            }

          // Refresh navigation tree browsing through pages.
          } else if (data != null && data.isPage()) {
            
            session.setAttribute("curdir", data);
            
          } else {

            // Fall back to the site if the object specified is not available.
            this.currentDirId = user.getSiteId();
            session.setAttribute("curdir", this.logic.getSite(user.getSiteId()));
            
          }
        } else {
          
          // Get current node selected from session.
          Data parent = (Data)session.getAttribute("curdir");
          // A selected page is replaced by its parent, so the tree opens at the section that holds
          // it.
          if (parent != null && parent.isPage()) {
            
            // Use the parent of a selected page as current node.
            session.setAttribute("curdir", this.logic.getData(parent.getParentId(), user.getSiteId()));
          }
        }
        
        // Remember the id of the current node.
        this.currentDirId = ((Data)session.getAttribute("curdir")).getId();
        
      }
			} catch (Exception e) {
				// Any failure, including a malformed id or a missing tree bean, selects the site
				// as the current node.
				this.currentDirId = user.getSiteId();
				session.setAttribute("curdir", this.logic.getSite(user.getSiteId()));
			}
      // Must come before buildTreeJson, which decides through isAncestor which branches to expand.
      buildAncestors(currentDirId, user.getSiteId());
      Site site = this.logic.getSite(user.getSiteId());
      boolean siteAccess = this.logic.hasPermission(site, new Long(user.getId()), 4194304L, user.getSiteId());
      // Starting at the site id makes buildTreeJson wrap all entries in one root entry for the
      // site.
      treeBean.setTree(buildTreeJson(user.getSiteId(), user.getSiteId(), user, treeBean.getDataMask(),
          treeBean.getResourceMask(), siteAccess, response));
		} catch (DatabaseException de) {
			Log2.logError(this.getClass(), de);
      String error = this.bundleCache.getString(locale, "errors.databaseexception");
			return new ErrorForward(request, error);
		} catch (ResourceStoreException re) {
      String title = this.bundleCache.getString(locale, "errorbox.warning_title");
      String error = this.bundleCache.getString(locale, "errors.logicexception");
			session.setAttribute("hint", new ErrorBoxBean(title, error));
			return new Forward(session.getAttribute("returnaction").toString());
		} catch (CacheException ce) {
			// On a cache failure the tree bean keeps its previous tree, but the node id below is
			// still updated.
			Log2.logError(this.getClass(), ce);
		} catch (NumberFormatException nfe) {
			Log2.logError(this.getClass(), nfe);
		}

		// Set the calculated tree node id in treebean.
		treeBean.setNodeid(this.currentDirId);
		
		// Context used by the JSP.
		request.setAttribute("CONTEXT", FrontOffice.CONTEXT);
		
		return new Forward("/jsp/tree.jsp");
		
	}
	
	/**
	 * Starting by the section specified use logic retrieving data recursively having its first object with access granted
	 * for the user specified returned. That means that a null value might come when the user specified has no access at all
	 * to the section specified and to any of its subsections.
	 * 
	 * @param id Id of section to be browsed deeply for accessible items.
	 * @param user Active user the access rights belong to.
	 * @param dataMask Data mask to specify types of data objects that are allowed to be returned.
	 * @param resourceMask Data mask to specify types of resource objects that are allowed to be returned.
	 * @param includeResources Flag parameter to specify if resources will be searched when no accessible data object was found.
	 * @return First object found with access granted for user specified, a new page if only resources were found, or null.
	 */
	private Data findAccessibleData(long id, User user, int dataMask, String resourceMask, boolean includeResources) {

		Data result = null;
		try {
			// Perform checking section specified.
			Data[] children = this.logic.getChildrenOfType(id, user.getSiteId(), dataMask);
			for(int i = 0; i < children.length; i++) {
				// Check access rights.
				boolean securityCheck = this.logic.hasPermission(children[i], new Long(user.getId()), 4194304L, user.getSiteId());
				if (children[i].isSection()) {
					if (securityCheck) {
						// Move up found section.
						result = (Section)children[i];
						break;
					} else {
						// Recursively seek for first accessible section within hierarchy of section specified.
						Data firstAccessibleData = findAccessibleData(children[i].getId(), user, dataMask, resourceMask, securityCheck);
						if (firstAccessibleData != null) {
							result = firstAccessibleData;
							break;
						}
					}
				} else {
					if (securityCheck) {
						// Since permissions were granted deliver found object.
						result = children[i];
						break;
					}
				}
			}
			if (result == null && includeResources) {
			    // A new page signals resources found within the section specified.
			    if (this.logic.getResourceItemsOfType(user.getSiteId(), id, 0, 0, resourceMask).length > 0) {
			      // A placeholder, not a stored page. Callers only test the result for null.
			      result = new Page();
			    }
			  } 
		} catch (Exception e) {
			Log2.logError(this.getClass(), e);
		}
		return result;
	}
	
	/**
	 * Collects the ids of the node specified and of all its ancestors up to the site. Method {@link #isAncestor(long)} is based
	 * on the list prepared here.
	 * 
	 * @param curDirId Id of the current node.
	 * @param siteId Id of the site the node belongs to.
	 * @throws DatabaseException
	 * @throws CacheException
	 */
	private void buildAncestors(long curDirId, long siteId) throws DatabaseException, CacheException {
		
		ArrayList ancestors = new ArrayList();
		
	    // Create a list containing the node ids of all ancestors, until the root node is reached.
	    long id = curDirId;
	    ancestors.add(new Long(id));
	    // Climbs one parent per step until the site id is reached. For page 42 in section 7 on
	    // site 1, the list becomes [42, 7, 1]. A node that equals the site id gives just [1].
	    while (id != siteId) {
	      try {
	        id = this.logic.getData(id, siteId).getParentId();
	      } catch (Exception e) {
	    	  try {
	    		  // Used when findDataById fails for this id.
	    		  id = this.logic.getData(id, siteId).getParentId();
	    	  } catch (Exception e2) {
	    		  // The node cannot be found, so the path ends at the site.
	    		  id = siteId;
	    	  }
	      }
	      ancestors.add(new Long(id));
	    }
	    this.ancestorIds = (Long[])ancestors.toArray(new Long[0]);
	}
	
	/**
	 * Checks whether the id specified is on the path from the site to the current node as prepared by {@link #buildAncestors}.
	 * 
	 * @param id Id to be inspected for being an ancestor of the currently browsed object.
	 * @return Flag signalling if the objects' id given is an ancestor (<code>true</code>) or not (<code>false</code>).
	 */
	private boolean isAncestor(long id) {
		
		boolean result = false;
		// Linear scan; the list is short because it only holds one path to the site.
		for (int i = 0; i < this.ancestorIds.length; i++) {
			if (this.ancestorIds[i].longValue() == id) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Builds the hierarchy of sections, pages and resources below the data item specified in JavaScript array notation.
	 * 
	 * @param curDirId Id of the data item the tree is to be created for.
	 * @param curSiteId Id of the site data belongs to.
	 * @param user Current user's account data.
	 * @param dataMask Defines allowed data objects for this mode.
	 * @param resourceMask Defines allowed resources for this mode.
	 * @param permissionFromParent Flag telling if the user has access to the data item specified; resources are only listed then.
	 * @param response The response object for this transmission.
	 * @return Tree entries of the data item specified.
	 * @throws DatabaseException
	 * @throws ResourceStoreException
	 * @throws CacheException
	 */
	private String buildTreeJson(long curDirId, long curSiteId, User user, int dataMask, String resourceMask, boolean permissionFromParent, HttpServletResponse response)
	    throws DatabaseException, ResourceStoreException, CacheException {
		
	    // Each entry is [id,'name',type,sec,'path',flag] followed by its children. For example, a
	    // section with one page: [7,'News',1,0,'/news',1,[42,'Item',2,0,'/news/item',0]].
	    Site site = logic.getSite(curSiteId);
		String result = "";

	    // Collect all children of selected data.
	    Data[] items = logic.getChildrenOfType(curDirId, curSiteId, dataMask);
	    
	    // Resources are appended after the sections and pages of this level.
	    ResourceItem[] resources = new ResourceItem[]{};
	    // A null resource mask means no resources are listed at this level.
	    if (resourceMask != null) {
	      resources = logic.getResourceItemsOfType(curSiteId, curDirId, 0, 0, resourceMask);
	    }
	    
	    // For all the items collected.
	    for (int i = 0; i < items.length; i++) {
	      Data branch = items[i];
	      long nid = branch.getId();
	      boolean securityCheck = logic.hasPermission(branch, new Long(user.getId()), 4194304L, curSiteId);
	      
	      // Check for content below sections containing accessible data.
	      boolean branchBased = false;
	      boolean pageBased = false;
	      // The content flag is only worked out for sections that hold something the user may
	      // reach.
	      if (branch.isSection() && findAccessibleData(branch.getId(), user, dataMask, resourceMask, securityCheck) != null) {
	      	// Check if branch specified contains data matching the data mask.
	      	branchBased = logic.checkRelation(curSiteId, nid, dataMask);
	      	// Check if branch specified contains resources matching the resource mask.
	      	pageBased = logic.hasResourceOfType(curSiteId, nid, resourceMask);
	      }

	      boolean isAncestor = isAncestor(nid);
	      
	      // Flag items the user has no access to.
	      int sec = 0;
	      // 1 marks an entry the user has no access to. Such entries are still listed.
	      if (!securityCheck) sec = 1;

	      String branchChildren = "";
	      // Only branches on the path to the current node get their children built. Other entries
	      // only carry the content flag.
	      if (isAncestor) {
	    	  branchChildren = buildTreeJson(nid, curSiteId, user, dataMask, resourceMask, securityCheck, response);
	      }

	      int dtype = 0;
	      if (branch.isSection()) {
	        dtype = SECTION;
	        
	        // Flag secure sections.
	        if (((SiteArea)branch).isSecure()) {
	        	dtype = SECURE_SECTION;
	        }
	      } else if (branch.isPage()) {
	        dtype = PAGE;
	        
	        // Flag secure pages.
	        if (((SiteArea)branch).isSecure()) {
	        	dtype = SECURE_PAGE;
	        }
	      }
	      
	      // Get path of the item in the site's language.
	      String path = logic.getEntityUrl(nid, curSiteId, site.getLanguage());
	      
	      // Divide children by comma in front of all but first entry.
	      if (i > 0) {
	    	  result += ",";
	      }
	      result += new StringBuffer().append("[").append(nid).append(",'").append(escapeJs(branch.getName())).append("',").append(dtype).append(",")
	      	.append(sec).append(",'").append(escapeJs(path)).append("',").append((branchBased | pageBased) ? "1" : "0").append(branchChildren).append("]").toString();
	    }

	    // Resources are listed only when the user has access to the parent item.
	    if (permissionFromParent) {
	    for (int i = 0; i < resources.length; i++) {

    		ResourceItem resource = resources[i];
    		long nid = resource.getId();
	    	int dtype = UNKNOWN;
	      	String type = resource.getType();
	      	// Matched by MIME type prefix, so "application/pdf" gives APPLICATION. Types with no
	      	// matching prefix give UNKNOWN.
	      	if (type.startsWith("application")) {
	      		dtype = APPLICATION;
	      	} else if (type.startsWith("audio")) {
	      		dtype = AUDIO;
	      	} else if (type.startsWith("image")) {
	      		dtype = IMAGE;
	      	} else if (type.startsWith("text")) {
	      		dtype = TEXT;
	      	} else if (type.startsWith("video")) {
	      		dtype = VIDEO;
	      	} else if (type.startsWith("unknown")) {
	      		dtype = UNKNOWN;
	      	} else if (type.startsWith("x-world")) {
	      		dtype = X_WORLD;
	      	}

			// Get path of the resource in the site's language.
			String path = this.logic.getEntityUrl(nid, curSiteId, site.getLanguage());

			// Unlike the loop above, this checks the text built so far, because sections and pages
			// may already be in it.
			if (!result.equals("")) result += ",";
			// Resources always have access flag 0 and content flag 0, and never have children.
			result += new StringBuffer().append("[").append(nid).append(",'").append(escapeJs(resource.getName())).append("',").append(dtype).append(",")
		      	.append("0").append(",'").append(escapeJs(path)).append("',").append("0").append("]").toString();

	    }
	    }

	    
		if (! result.equals("")) {
			// The leading comma lets the caller append this text directly after the parent's
			// content flag.
			result = new StringBuffer().append(",").append(result).toString();
		}
		
	    // Only at the top level: all entries are wrapped in a root entry for the site. It has type
	    // 0 and the site URL as its path.
	    if (curDirId == curSiteId) {
	    	
	      String url = "http://" + site.getURL();
	      result = new StringBuffer().append("[").append(curSiteId).append(",'").append(escapeJs(site.getName())).append("',")
		      .append(0).append(",").append(0).append(",'").append(escapeJs(url)).append("',").append("1").append(result).append("]").toString();
	    }

	    return result;
	}
	
	/**
	 * Escapes text for use inside a single quoted JavaScript string.
	 * 
	 * @param text Text to be escaped, may be null.
	 * @return Escaped text, or null if the text was null.
	 */
	private static String escapeJs(String text) {
		// A null result appended to a StringBuffer shows up as the text "null".
		if (text == null) {
			return null;
		}
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': escaped.append("\\\\"); break;
			// Only single quotes are escaped because the tree strings are single-quoted. Double
			// quotes pass through unchanged.
			case '\'': escaped.append("\\'"); break;
			case '\n': escaped.append("\\n"); break;
			case '\r': escaped.append("\\r"); break;
			// Written as \x3C so that text like "</script>" in a name cannot end an enclosing
			// script element.
			case '<': escaped.append("\\x3C"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
}
