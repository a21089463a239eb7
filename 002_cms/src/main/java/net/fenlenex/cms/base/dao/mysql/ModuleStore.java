/*
 * Stores and retrieves per-site modules and menu styles in MySQL tables whose names embed the site
 * id, such as "_<siteId>_module", "_<siteId>_style" and "_<siteId>_entity". Each public method
 * except copyModules borrows a connection from the shared pool, runs its statements, releases the
 * connection in a finally block, and logs and rethrows any failure as DatabaseException. A
 * module's configuration is written with Java object serialization into the content column, and
 * its concrete class name into main_class, so readModule can rebuild it by reflection. Listings of
 * module types, modules by type and module units pass each row through isAvailable, which hides
 * ProfessionalModule rows unless the licence type is 2. listModuleUnits assembles its WHERE and
 * ORDER BY text from a ModuleFilterBean through buildFilterClause and buildOrderClause.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.ModuleService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Unit;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ProfessionalModule;
import net.fenlenex.cms.modules.UnitModule;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.ModuleType;

/**
 * This class provides an implementation of methods for the ModuleService interface
 */
public class ModuleStore implements ModuleService {
  /**
   * Shared pool; every method that takes a connection from it hands it back in its finally block,
   * including on failure.
   */
  private ConnectionPool database = ConnectionPool.getInstance();
  ArrayList moduleList = new ArrayList();
  ArrayList styleList = new ArrayList();

      /**
       * Inserts the module when its id is 0 and updates the existing row otherwise, then returns
       * the same instance, which now carries its id in the insert case.
       */
      public AbstractModule saveModule(String category, String name, AbstractModule module, long siteId,
                                        long userId, long date) throws DatabaseException {
        long id   = 0;
        String query;

    Connection conn = null;

    try {
        conn = database.getConnection();
        // A new module gets its id from GlobalIdGenerator on this same connection, and the id is
        // also recorded in the site's entity table together with the owning table name, which
        // deleteModule later removes alongside the module row.
        if (module.getId() == 0){
            id = GlobalIdGenerator.nextId(conn);
            module.setId(id);
            // The insert and update texts bind the same seven parameters in the same order, with
            // ID last, so the single binding sequence below serves both branches.
            query = "insert into _" + siteId + "_module (name,content,type,authorId,date,main_class,ID) values (?,?,?,?,?,?,?)";
            Statement insStmt = conn.createStatement();
            insStmt.executeUpdate("insert into _" + siteId + "_entity values (" + id + ",'_" + siteId + "_module" + "')");
            insStmt.close();
            }
        else{
                id = module.getId();
                query = "update _" + siteId + "_module set name=?,content=?,type=?,authorId=?,date=?, main_class=? where ID=?";
            }
        PreparedStatement ps = conn.prepareStatement(query);
        ps.setString(1, name);
        // The module configuration is stored as a serialized object
        ByteArrayOutputStream bOS = new ByteArrayOutputStream();
        // writeObject needs the configuration and everything it references to be serializable;
        // otherwise the exception reaches the catch block and becomes a DatabaseException.
        ObjectOutputStream oOS = new ObjectOutputStream (bOS);

        oOS.writeObject(module.getConfiguration());
        // Flushing pushes the object stream's buffered block data into bOS, so the byte array
        // taken below holds the complete serialized object.
        oOS.flush();

        // Getting array from stream
        byte [] arr = (bOS == null) ? null : bOS.toByteArray();
        bOS.close();
        ps.setBytes(2, arr);
        ps.setString(3, category);
        ps.setLong(4, userId);
        ps.setLong(5, date);
        // The concrete class name is stored so readModule can load it with Class.forName and
        // instantiate it later.
        ps.setString(6, module.getClass().getName());
        ps.setLong(7, id);
        ps.executeUpdate();
        ps.close();
        return module;
    }
    catch (Exception e){
        Log2.logError(getClass(), e);
        throw new DatabaseException(e.toString(), e);
    }
    finally  {
        database.releaseConnection(conn);
    }
    }

    /**
     * Returns null when no row has this id, and also when the row's content is null, because
     * readModule returns null then; unlike the listing methods it does not apply the licence
     * check.
     */
    public AbstractModule getModule(long id , long siteId) throws DatabaseException{
        AbstractModule m = null;
    Connection conn = null;
    try {
        conn = database.getConnection();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select * from _" + siteId + "_module where ID=" + id);
        if (rs.next()){
            m = readModule(rs,siteId);
            }
        rs.close();
        stmt.close();
    }
    catch (Exception e){
        Log2.logError(getClass(), e);
        throw new DatabaseException(e.toString(), e);
    }
    finally {
        database.releaseConnection(conn);
    }
    return m;
    }

    // Professional modules are only available with licence type 2
    private boolean isAvailable(ResultSet rs) throws SQLException {
     // With licence type 2 no reflection happens and every row passes; otherwise main_class is
     // instantiated through its no-arg constructor only to test for ProfessionalModule, and a
     // class that cannot be loaded or instantiated is logged and counted as unavailable instead of
     // failing the whole listing.
     if(CMSSystem.CURRENT_TYPE_OF_LICENCE != 2){
        String className = rs.getString("main_class");
        Object instance = null;
        try{
            Class t = Class.forName(className);
            instance = t.newInstance();
            if(instance instanceof ProfessionalModule)
                return false;
        }catch(Exception e){
            Log2.logError(getClass(), e);
            return false;
        }
     }
     return true;
    }

    /**
     * Returns lightweight id, name and type entries for every row that passes the licence check,
     * or a zero-length array when none do.
     */
    public ModuleType[] listModuleTypes(long siteId) throws DatabaseException {
        ModuleType[] ret = new ModuleType[0];
    ArrayList toRet = new ArrayList();
    Connection conn = null;
    try {
        conn = database.getConnection();
        Statement stmt = conn.createStatement();
        // main_class is selected even though ModuleType does not use it, because isAvailable reads
        // that column from the current row.
        ResultSet rs = stmt.executeQuery("select ID,name,type,main_class from _" + siteId + "_module");
        while (rs.next()){
            if(isAvailable(rs)){
                ModuleType mt = new ModuleType(rs.getLong("ID"),rs.getString("name"));
                mt.setType(rs.getString("type"));
                toRet.add(mt);
                }
            }
        ret = new ModuleType[toRet.size()];
        toRet.toArray(ret);
        rs.close();
        stmt.close();
    }
    catch (Exception e){
        Log2.logError(getClass(), e);
        throw new DatabaseException(e.toString(), e);
    }
    finally {
        database.releaseConnection(conn);
    }
    return ret;
    }

    /**
     * Returns the available modules whose type equals any of the given strings; an empty types
     * array returns an empty array without querying.
     */
    public AbstractModule[] findModules(long siteId,String[] types) throws DatabaseException {
    ArrayList matches = new ArrayList();
    Connection conn = null;
    try {
        conn = database.getConnection();
        if (types.length > 0){
            // One placeholder per type joined by OR; for types {"a","b","c"} the text ends "where
            // type=? or type=?or type=?" and three parameters are bound.
            String query = "select * from _" + siteId + "_module where type=? ";
            for (int i = 1; i < types.length; i++) {
                query = query + "or type=?";
            }
            PreparedStatement ps = conn.prepareStatement(query);
            // JDBC parameters are numbered from 1, hence types[i-1].
            for (int i = 1; i <= types.length; i++) {
                ps.setString(i,types[i-1]);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next()){
                if(isAvailable(rs)){
                    // readModule yields null for a row with null content, so the returned array
                    // can hold null entries.
                    matches.add(readModule(rs,siteId));
                    }
                }
            rs.close();
            ps.close();
            }
            AbstractModule[] ret = new AbstractModule[matches.size()];
            matches.toArray(ret);
            return ret;
    }
    catch (Exception e){
        Log2.logError(getClass(), e);
        throw new DatabaseException(e.toString(), e);
    }
    finally {
        database.releaseConnection(conn);
    }
    }

    // Escapes quotes and backslashes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and single quotes doubled, so a value such as O'Brien\x becomes
        // O''Brien\\x inside a quoted literal; a null value is returned as null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

     /**
      * Builds the filter conditions joined by AND, with no leading AND, or an empty string when
      * the bean is inactive or no criterion is set; isFirst turns true once any condition has been
      * appended, so the separator goes only before later conditions.
      */
     private String buildFilterClause(ModuleFilterBean fb)
    {
        String res = "";
        String separator = " AND ";
        boolean isFirst = false;
        if(fb.isActive()){
            // The author text is matched as a substring of either the first or the last name; the
            // parentheses keep that OR from mixing with the ANDs added after it.
            if (!fb.getAuthor().equals("")){
                // Both sides are lowercased before the BINARY byte comparison, which makes the
                // match case-insensitive for the lowered characters.
                res += " (BINARY(lower(u.firstname)) LIKE BINARY(lower('%" + escapeSql(fb.getAuthor()) + "%')) OR "+
                        "BINARY(lower(u.lastname)) LIKE BINARY(lower('%" + escapeSql(fb.getAuthor()) + "%'))" + ")";
                isFirst = true;
            }
            if (!fb.getName().equals("")){
                if (isFirst)
                    res += separator;
                res += " BINARY(lower(m.name)) LIKE BINARY(lower('%" + escapeSql(fb.getName()) + "%'))";
                isFirst = true;
            }
            if (!fb.getType().equals("")){
                if (isFirst)
                    res += separator;
                // No percent signs are added here, so unlike author and name the type must match
                // the whole value.
                res += " BINARY(lower(m.type)) LIKE BINARY(lower('" + escapeSql(fb.getType()) + "'))";
                isFirst = true;
            }
            // dateDirect 1 keeps dates from the begin value, 2 up to the end value, 3 between
            // both, and any other value adds no date condition.
            switch(fb.getDateDirect())
            {
                case 1:
                    if (isFirst)
                        res += separator;
                    res += " m.date >= " + fb.getLongDateBeg();
                    break;
                case 2:
                    if (isFirst)
                        res += separator;
                    res += " m.date <= " + fb.getLongDateEnd();
                    break;
                case 3:
                    if (isFirst)
                        res += separator;
                    // The separator text " AND " also serves as the AND of BETWEEN; with begin 100
                    // and end 200 this yields "m.date between 100 AND 200".
                    res += " m.date between " + fb.getLongDateBeg() + separator
                            + fb.getLongDateEnd();
                    break;
                default:
                    break;
            }
        }
        return res;
    }

    /**
     * orderBy 0 sorts by name, 1 by type, 2 by author first name and 3 by date; sortDirect 2 means
     * descending and anything else ascending, and any other orderBy adds no ORDER BY.
     */
    private String buildOrderClause(ModuleFilterBean fb)
    {
        String res = "";
        switch(fb.getOrderBy())
        {
            case 0:
                    res += " ORDER BY BINARY(lower(m.name)) " + ((fb.getSortDirect() == 2)? "desc":"asc");
                break;
            case 1:
                    res += " ORDER BY BINARY(lower(m.type)) " + ((fb.getSortDirect() == 2)? "desc":"asc");
                break;
            case 2:
                    res += " ORDER BY BINARY(lower(u.firstname)) " + ((fb.getSortDirect() == 2)? "desc":"asc");
                break;
            case 3:
                    res += " ORDER BY m.date " + ((fb.getSortDirect() == 2)? "desc":"asc");
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Removes the module row and then its entity row; an id with no rows just affects zero rows
     * without error.
     */
    public void deleteModule(long id,long siteId) throws DatabaseException{
    Connection conn = null;
        try {
            conn = database.getConnection();
            Statement stmt = conn.createStatement();
            stmt.executeUpdate("delete from _" + siteId + "_module where ID=" + id );
            stmt.executeUpdate("delete from _" + siteId + "_entity where ID=" + id );
            stmt.close();
        }
        catch (Exception e){
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
            {
                database.releaseConnection(conn);
            }

    }

     //styles
     public Style getStyle(long id,long siteId) throws DatabaseException{
        // Starts from a default Style, so an unknown id returns that empty object rather than
        // null, unlike getModule.
        Style st = new Style();
    Connection conn = null;
    try {
        conn = database.getConnection();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select * from _" + siteId + "_style where ID=" + id);
        if (rs.next()){
            st = readStyle(rs);
            }
        rs.close();
        stmt.close();
    }
    catch (Exception e){
        Log2.logError(getClass(), e);
        throw new DatabaseException(e.toString(), e);
    }
    finally {
        database.releaseConnection(conn);
    }
    return st;
    }

    /**
     * Returns every style row of the site, or a zero-length array for an empty table.
     */
    public Style[] listStyles(long siteId) throws DatabaseException {
        ArrayList toRet = new ArrayList();
    Connection conn = null;
    try {
        conn = database.getConnection();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("select * from _" + siteId + "_style");
        while (rs.next()){
                    toRet.add(readStyle(rs));
            }
            Style[] ret = new Style[toRet.size()];
            toRet.toArray(ret);
            rs.close();
            stmt.close();
            return ret;
    }
    catch (Exception e){
        Log2.logError(getClass(), e);
        throw new DatabaseException(e.toString(), e);
    }
    finally {
        database.releaseConnection(conn);
    }
    }

    /**
     * A style with id 0 is inserted with ID written as 0 and the key produced by the database read
     * back into it; any other id updates that row in place.
     */
    public Style saveStyle(Style s, long siteId) throws DatabaseException {
    Connection conn = null;
    try {
        conn = database.getConnection();
        Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
        if (s.getId() == 0){
            // Text values pass through escapeSql and sit inside single quotes, while fontSize and
            // menuItemPadding are numbers inserted without quotes.
            stmt.executeUpdate("insert into _" + siteId + "_style (ID,name,mouseOffFontColor,mouseOffBgColor," +
                                            "mouseOnFontColor,mouseOnBgColor,borderColor,fontSize,fontStyle,fontWeight," +
                                            "fontName, menuItemPadding, subMenuImage,border3d,high3dColor,low3dColor," +
                                            "currentFontColor,currentBgColor,topBarImage,headerFontColor, headerBgColor"+
                              ") values (0,'"
                                            + escapeSql(s.getName()) + "','"
                                            + escapeSql(s.getMouseOffFontColor()) + "','"
                                            + escapeSql(s.getMouseOffBgColor()) + "','"
                                            + escapeSql(s.getMouseOnFontColor()) + "','"
                                            + escapeSql(s.getMouseOnBgColor()) + "','"
                                            + escapeSql(s.getBorderColor()) + "',"
                                            + s.getFontSize() + ",'"
                                            + escapeSql(s.getFontStyle()) + "','"
                                            + escapeSql(s.getFontWeight()) + "','"
                                            + escapeSql(s.getFontName()) + "',"
                                            + s.getMenuItemPadding() + ",'"
                                            + escapeSql(s.getSubMenuImage()) + "','"
                                            + escapeSql(s.getBorder3d()) + "','"
                                            + escapeSql(s.getHigh3dColor()) + "','"
                                            + escapeSql(s.getLow3dColor()) + "','"
                                            + escapeSql(s.getCurrentFontColor()) + "','"
                                            + escapeSql(s.getCurrentBgColor()) + "','"
                                            + escapeSql(s.getTopBarImage()) + "','"
                                            + escapeSql(s.getHeaderFontColor()) + "','"
                                            + escapeSql(s.getHeaderBgColor())
                                            + "')", Statement.RETURN_GENERATED_KEYS);
            // If the driver returns no generated key, the style keeps id 0.
            ResultSet rs = stmt.getGeneratedKeys();
            if (rs.next()){
                    s.setId(rs.getLong(1));
                }
                rs.close();
        }
        else{
            // The update sets the same columns as the insert, matched by the style's current id.
            stmt.executeUpdate("update _" + siteId + "_style set " +
                                            " name='" + escapeSql(s.getName()) + "',mouseOffFontColor='" + escapeSql(s.getMouseOffFontColor())
                                            + "',mouseOffBgColor='" + escapeSql(s.getMouseOffBgColor()) + "',mouseOnFontColor='"
                                            + escapeSql(s.getMouseOnFontColor()) + "',mouseOnBgColor='" + escapeSql(s.getMouseOnBgColor())
                                            + "',borderColor='" + escapeSql(s.getBorderColor()) + "',fontSize=" + s.getFontSize()
                                            + ",fontStyle='" + escapeSql(s.getFontStyle())
                                            + "',fontWeight='" + escapeSql(s.getFontWeight()) + "',fontName='" + escapeSql(s.getFontName())
                                            + "',menuItemPadding=" + s.getMenuItemPadding() + ",subMenuImage='" + escapeSql(s.getSubMenuImage())
                                            + "',border3d='" + escapeSql(s.getBorder3d()) + "',high3dColor='" + escapeSql(s.getHigh3dColor())
                                            + "',low3dColor='" + escapeSql(s.getLow3dColor()) + "',currentFontColor='" + escapeSql(s.getCurrentFontColor())
                                            + "',currentBgColor='" + escapeSql(s.getCurrentBgColor()) + "',topBarImage='" + escapeSql(s.getTopBarImage())
                                            + "',headerFontColor='" + escapeSql(s.getHeaderFontColor()) + "',headerBgColor='" + escapeSql(s.getHeaderBgColor())
                                            + "' where ID=" + s.getId());
        }
        stmt.close();
        return s;
    }
    catch (Exception e){
        Log2.logError(getClass(), e);
        throw new DatabaseException(e.toString(), e);
    }
    finally {
        database.releaseConnection(conn);
    }
    }

    /**
     * Returns the number of rows removed, so 0 means no style had this id.
     */
    public int deleteStyle(long styleId, long siteId) throws DatabaseException{
        int retVal  = 0;
    Connection conn = null;
    try {
        conn = database.getConnection();
        Statement stmt = conn.createStatement();
        retVal = stmt.executeUpdate("delete from _" + siteId + "_style where id = " + styleId);
        stmt.close();

    }
    catch (Exception e){
        Log2.logError(getClass(), e);
        throw new DatabaseException(e.toString(), e);
    }
    finally {
        database.releaseConnection(conn);
    }
    return retVal;
    }

    /**
     * Reads the row the cursor already points at and does not advance it, so callers must call
     * next first; columns are read by name, so their order in the select does not matter.
     */
    private Style readStyle (ResultSet rs) throws DatabaseException{
        Style toRet = new Style();
        try{
                toRet.setId(rs.getLong("ID"));
                toRet.setBorder3d(rs.getString("border3d"));
                toRet.setBorderColor(rs.getString("borderColor"));
                toRet.setCurrentBgColor(rs.getString("currentBgColor"));
                toRet.setCurrentFontColor(rs.getString("currentFontColor"));
                toRet.setFontName(rs.getString("fontName"));
                toRet.setFontSize(rs.getInt("fontSize"));
                toRet.setFontStyle(rs.getString("fontStyle" ));
                toRet.setFontWeight(rs.getString("fontWeight"));
                toRet.setHeaderBgColor(rs.getString("headerBgColor"));
                toRet.setHeaderFontColor(rs.getString("headerFontColor"));
                toRet.setHigh3dColor(rs.getString("high3dColor"));
                toRet.setLow3dColor(rs.getString("low3dColor"));
                toRet.setMenuItemPadding(rs.getInt("menuItemPadding"));
                toRet.setMouseOffBgColor(rs.getString("mouseOffBgColor"));
                toRet.setMouseOffFontColor(rs.getString("mouseOffFontColor"));
                toRet.setMouseOnBgColor(rs.getString("mouseOnBgColor"));
                toRet.setMouseOnFontColor(rs.getString("mouseOnFontColor"));
                toRet.setSubMenuImage(rs.getString("subMenuImage"));
                toRet.setTopBarImage(rs.getString("topBarImage"));
                toRet.setName(rs.getString("name"));
        }catch(SQLException ex){
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        }
        return toRet;
    }

    /**
     * Joins the site's module table with the users table on authorId, so a module whose author has
     * no users row is not listed; rows that fail the licence check are skipped too.
     */
    public Unit[] listModuleUnits(long siteId, ModuleFilterBean fb) throws DatabaseException{
        UnitModule[] ret = new UnitModule[0];
        ArrayList toRet = new ArrayList();
        Connection conn = null;
        try {
            conn = database.getConnection();
            Statement stmt = conn.createStatement();
            String filter = buildFilterClause(fb);
            // The WHERE already holds the join condition, so a non-empty filter is prefixed with
            // AND; an empty filter leaves only the order clause, for example " ORDER BY m.date
            // asc".
            filter = ((filter.length() > 0 )?" AND " + filter:"") + buildOrderClause(fb);
            ResultSet rs = stmt.executeQuery("SELECT m.id, m.name, m.type, u.firstname, u.lastname," +
                        " m.date, m.authorId, m.main_class FROM _" + siteId + "_module as m, users as u WHERE " +
                        "m.authorId = u.id" +
                        filter);
            while (rs.next()){
                if(isAvailable(rs)){
                // Entries are created as UnitModule, and the returned array's runtime type is
                // UnitModule[] although the declared return type is Unit[].
                Unit mt = new UnitModule(rs.getString("m.name"),rs.getLong("m.id"));
                mt.setType(rs.getString("m.type"));
                // The author is shown as first name, a space, and last name.
                mt.setAuthor(rs.getString("u.firstname") + " " + rs.getString("u.lastname"));
                mt.setCreationDate(rs.getLong("m.date"));
                toRet.add(mt);
                }
            }
            ret = new UnitModule[toRet.size()];
            toRet.toArray(ret);
            rs.close();
            stmt.close();
        }
        catch (Exception e){
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally {
            database.releaseConnection(conn);
        }
        return ret;
    }

     /**
      * Loads main_class, deserializes content into a Map and sets it on a fresh instance together
      * with the row id and the given site id; returns null when content is null.
      */
     private AbstractModule readModule(ResultSet rs,long siteId) throws DatabaseException{
         AbstractModule toRet=null;
         Class t = null;
         Object o = null;
         try{
            byte [] arr = rs.getBytes("content");
            // The class is loaded before the content check, so an unknown class name fails even
            // for a row whose content is null.
            t = Class.forName(rs.getString("main_class"));
            if (arr != null){
                ByteArrayInputStream bIS = new ByteArrayInputStream (arr);
                ObjectInputStream oIS = new ObjectInputStream (bIS);
                // The stored configuration must deserialize to a Map; any other type ends in a
                // ClassCastException wrapped as DatabaseException.
                Map config = (Map)oIS.readObject();
                bIS.close();
                // The module class needs an accessible no-arg constructor for newInstance to
                // succeed.
                o = t.newInstance();
                toRet = (AbstractModule)o;
                toRet.setId(rs.getLong("ID"));
                toRet.setSiteId(siteId);
                toRet.setConfiguration(config);
            }
        }catch(Exception ex){
            Log2.logError(getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        }
        return toRet;
    }

    /**
     * Copies a site's module and style tables under targetPrefix, reading from sourcePrefix joined
     * with the same table suffix, and returns the highest module ID in the target table; failures
     * are logged and the method then returns 0 instead of throwing.
     */
    public long copyModules(String sourcePrefix, String targetPrefix, long offset){
        long ret = 0;

    Connection conn = null;
    try {
        conn = database.getConnection();
        Statement stmt = conn.createStatement();

        //modules
        ModuleService.ModuleTable mTable = new ModuleService.ModuleTable(targetPrefix);

        // Module IDs are shifted by offset, and authorId too unless it is 0; with offset 1000 a
        // row with ID 5 and authorId 7 becomes ID 1005 and authorId 1007. IF NOT EXISTS means an
        // existing target table is left as it is and nothing is copied into it.
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + mTable.getTableName() +
                " SELECT " + "ID" + " + " + offset + " AS ID, " +
                "type, " + "name, " + "content, " +
                "IF (" + "authorId" + ", " + "authorId" + " + " + offset + ", 0) AS authorId, " +
                "date" + ", " +
                "main_class FROM " + sourcePrefix + mTable.suffix());

        //styles
        ModuleService.StyleTable sTable = new ModuleService.StyleTable(targetPrefix);

        // Style rows are copied as they are, keeping their original IDs.
        stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + sTable.getTableName() +
                " SELECT * FROM " + sourcePrefix + sTable.suffix());

        // On an empty table MAX returns SQL NULL, which getLong reads as 0, so the result is then
        // 0.
        ResultSet rs = stmt.executeQuery("SELECT MAX(ID) FROM " + mTable.getTableName());
        rs.next();

        ret = Math.max(ret, rs.getLong(1));

        stmt.close();

    }
    catch (Exception e){
        Log2.logError(getClass(), e);
    }
    finally {
        database.releaseConnection(conn);
    }
    return ret;
    }


}
