package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.SiteArea;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.kernel.VisitorsGroup;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.LongArrays;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.TreeBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Action class for the different visitor list modes.<br>
 * There are 2 possible modes:<ul>
 * <li><u>in</u>: Which returns the visitors assigned to this area.</li>
 * <li><u>out</u>: Which returns the visitors looked up for this area by the engine.</li></ul>
 */
public class VisitorstreeAction extends Action
{
	/**
	 * Shared by buildTree for the localized root label.
	 */
	BundleCache bundleCache = new BundleCache();
    /**
     * Set from the session user on every perform call and read later by buildTree, so buildTree
     * must only run after perform has set it.
     */
    Locale locale = null;
    
	/**
	 * Builds the tree definition for the area in the "areaId" parameter and stores it in the
	 * session's TreeBean. Any treeMode other than "in" uses the engine lookup. If the area id or
	 * the mode is missing, an empty tree with selected node "0" is stored.
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
        TreeBean treeBean = (TreeBean) session.getAttribute("tree");
        // A missing "user" or "tree" session attribute throws NullPointerException here or further
        // down.
        locale = user.getLocale();
        
		try
		{
            // Get the containing area ID
			String areaIdText = request.getParameter("areaId");
            
            String treeMode = request.getParameter("treeMode");
            // The request parameter wins over a request attribute of the same name.
            if (treeMode == null) treeMode = (String) request.getAttribute("treeMode");
            
            // Get the area id and tree mode to build the tree
            long areaId = -1;
            try
            {
                 // A null or non-numeric text leaves areaId at -1, which is treated as "no area".
                 // The session "areaId" is only overwritten when parsing succeeds.
                 areaId = Long.parseLong(areaIdText);
                 session.setAttribute("areaId", areaIdText);
            }
            catch (Exception ex) {/* Do nothing. */}
            
            String tree = "";
            if (areaId != -1 && treeMode != null)
            {
				if (treeMode.equals("in"))
                {
					// Records which mode produced the current tree.
					session.setAttribute("in_", new Boolean(true));
					tree = buildAreaTree(areaId, user.getSiteId());
				}
                else
                {
					session.setAttribute("in_", new Boolean(false));
					tree = buildVisitorsTree(areaId, user.getSiteId());
				}
			}

			// finding the selected node
			treeBean.setNode(findSelectedNode(tree));
			treeBean.setTree(tree);
		}
		catch (DatabaseException dbException)
		{
            Log2.logError(this.getClass(), dbException);
            String message = new BundleCache().getString(user.getLocale(), "errors.databaseexception");
            return new ErrorForward(request, message);
		}

        request.setAttribute("CONTEXT", FrontOffice.CONTEXT);
		return new Forward("/jsp/tree.jsp");
	}
    
    /**
     * Builds the tree of all visitor groups and visitors of a site.
     */
	private String buildSiteTree(long siteId) throws DatabaseException
	{
        Engine engine = Engine.getInstance();
		long[] gids = this.extractIds(engine.getVisitorsGroups(siteId));
		long[] vids = this.extractIds(engine.getVisitors(siteId));
		return buildTree(gids, vids, siteId);
	}

    /**
     * Builds the tree to display all visitors in a given area.
     *  
     * @throws DatabaseException Something went wrong with the database. 
     */
	private String buildAreaTree(long areaId, long siteId) throws DatabaseException
	{
        Engine engine = Engine.getInstance();
		SiteArea area = null;
        // A CacheException counts as a missing area and yields a root-only tree. DatabaseException
        // still propagates to perform.
        try { area = (SiteArea) engine.getEntity(areaId, siteId); }
        catch (CacheException e) {
            Log2.logError(this.getClass(), e);
        }
		long[] gids = new long[0];
		long[] vids = new long[0];
		if (area != null)
		{
			gids = area.getVisitorGroupsIds();
			vids = area.getVisitorsIds();
		}
		return buildTree(gids, vids, siteId);
	}
    
    /**
     * Builds the tree from the visitor group and visitor IDs the engine returns for an area.
     */
	private String buildVisitorsTree(long areaId, long siteId) throws DatabaseException
	{
        Engine engine = Engine.getInstance();
		long[] gids = engine.listGroupsWithoutAccess(areaId, siteId);
		long[] vids = engine.listVisitorsWithoutAccess(areaId, siteId);
		return buildTree(gids, vids, siteId);
	}
    
    /**
     * Writes the tree definition with the given groups and loose visitors below the root node.
     */
	private String buildTree(long[] gids, long[] vids, long siteId) throws DatabaseException
    {
		// building the tree
		StringWriter writer = new StringWriter();
        // Root node with id 0. Every group and loose visitor node follows as a further element of
        // this array, each after ", ".
        writer.write("[0, '" + bundleCache.getString(locale, "visitors.list") + "', 0, 1, '', 1");
		if (gids.length > 0)
        {
            writer.write(", ");
            // writeGroups needs at least one id, which the length check guarantees.
            writer = writeGroups(gids, siteId, writer);
		}
		if (vids.length > 0)
        {
			if (gids.length > 0) writer.write(", ");
            else writer.write(", ");
			writer = writeVisitors(vids, siteId, false, writer, "v");
		}
        writer.write("]");
		return writer.toString();
	}
    
    /**
     * Writes the nodes of the given visitor groups, separated by commas.
     */
	private StringWriter writeGroups(
            long[] gids,
            long siteId,
            StringWriter writer) throws DatabaseException
    {
		// The last id is written after the loop. A separator is written only before a node that
		// follows an already written one. An empty array would index -1 and throw. Ids the engine
		// cannot resolve are skipped.
		int last = gids.length - 1;
        Engine engine = Engine.getInstance();
        boolean written = false;
		for(int i = 0; i < last; i++)
		{
            VisitorsGroup group = engine.getVisitorsGroup(gids[i], siteId);
			if (group != null)
			{
                if (written) writer.write(", ");
				writer = writeGroup(siteId, writer, group);
                written = true;
			}
		}
        VisitorsGroup group = engine.getVisitorsGroup(gids[last], siteId);
        if (group != null)
        {
            if (written) writer.write(", ");
            writer = writeGroup(siteId, writer, group);
        }
		return writer;
	}
    
    /**
     * Writes the node of a visitor group together with its members.
     */
    private StringWriter writeGroup(
            long siteId,
            StringWriter writer,
            VisitorsGroup group) throws DatabaseException
    {
        // Write the group data
		writer.write("['g" + group.getId() + "', '" + escapeJavaScript(group.getName()) + "', 12, 0, '', ");

        // Write the group members
        long vids[] = group.getVisitorsIds();
        // With members: ['g7', 'Name', 12, 0, '', 1, ['gv3', ...], ['gv4', ...]]. Without members
        // the node ends in 0: ['g7', 'Name', 12, 0, '', 0].
        if (vids.length > 0)
        {
            // Group has members!
            writer.write("1, ");
            // Members are marked selected and get the "gv" prefix, so member 3 is 'gv3' while
            // loose visitor 3 is 'v3'.
            writer = writeVisitors(vids, siteId, true, writer, "gv");
        }
        else writer.write('0');
        writer.write(']');

        return writer;
    }
    
    /**
     * Writes the nodes of the given visitors, separated by commas.
     *
     * @param prefix A prefix to the visitor ID. This is used to distinguish between
     * a loose visitor and a group member that have the same ID.
     */
	private StringWriter writeVisitors(
            long[] visitorIds,
            long siteId,
            boolean selected,
            StringWriter writer,
            String prefix) throws DatabaseException
    {
		Engine engine = Engine.getInstance();
		// Same layout as writeGroups: at least one id is required, and unresolved visitors are
		// skipped.
		int last = visitorIds.length - 1;
		boolean written = false;
		for(int i = 0; i < last; i++)
		{
			Visitor visitor = engine.getVisitor(visitorIds[i], siteId);
			if (visitor != null)
			{
				if (written) writer.write(", ");
				writer = writeVisitor(visitor, selected, writer, prefix);
				written = true;
			}
		}
		Visitor visitor = engine.getVisitor(visitorIds[last], siteId);
        if (visitor != null)
        {
            if (written) writer.write(", ");
            writer = writeVisitor(visitor, selected, writer, prefix);
        }
		return writer;
	}
    
    /**
     * Writes the node of a single visitor.
     *
     * @param prefix A prefix to the visitor ID. @See writeVisitors
     */
	private StringWriter writeVisitor(
            Visitor visitor,
            boolean selected,
            StringWriter writer,
            String prefix)
    {
		// Result looks like ['v3', 'First Last', 13, 0, '', 0]. The fourth field is 1 when
		// selected is true, otherwise 0.
		String v = "['" + prefix + visitor.getId() + "', '" + escapeJavaScript(visitor.getFirstName())
                + " " + escapeJavaScript(visitor.getLastName()) + "', 13, " + (selected ? "1" : "0") + ", '', 0]";
		writer.write(v);
		return writer;
	}

    /**
     * Escapes a text for use inside a single-quoted JavaScript string literal.
     */
    private static String escapeJavaScript(String text)
    {
        // A null text becomes the four characters "null".
        String s = String.valueOf(text);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns the ID of the first group or visitor node in the tree, or "0" if there is none.
     */
	private String findSelectedNode(String tree)
    {
		String nodeId = "0";

		// Find the position of the first comma to find the beginning of the groups.
        Matcher m = Pattern.compile(",").matcher(tree);
		int firstComma = 0;
		if (m.find()) firstComma = m.start();

		// finding the first visitor in a group or the first loose visitor
		if (firstComma != 0)
		{
			// Matches ids of the form g<digits> or v<digits> after an opening bracket. Member ids
			// like 'gv3' never match, and the root id is unquoted. Groups are written first, so
			// the first group wins, then the first loose visitor.
			m = Pattern.compile("\\[\\s*'([v|g]\\d+)").matcher(tree);
			if (m.find(firstComma)) nodeId = m.group(1);
		}
		return nodeId;
	}
    
    /**	
     * Extracts and returns all the entities IDs in an array of Entities.
     */
    private long[] extractIds(Entity[] entities)
    {
        // Keeps the order of the entities. An empty array gives an empty result.
        ArrayList<Long> al = new ArrayList<Long>(entities.length);
        for (int i = 0; i < entities.length; i++)
        {
            Long id = new Long(entities[i].getId());
            al.add(id);
        }
        return LongArrays.toLongArray(al);
    }
}
