/*
 * Stores visitors per site. Each site has its own visitor table plus tables linking visitors to
 * groups and to site areas, and all of them are named by passing "_" + siteId + "_" to table
 * classes. Each database method borrows a pooled connection and releases it in finally.
 * readVisitor and deleteVisitorLinks borrow a second connection while their caller still holds
 * one. Creating and updating first check that the login is free and throw ValidationException if
 * it is not, while other failures are wrapped in DatabaseException. An update rewrites the row and
 * then replaces the visitor's group and site-area links.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.VisitorAccessService;
import net.fenlenex.cms.base.VisitorService;
import net.fenlenex.cms.base.VisitorsGroupService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.kernel.Visitor;

/**
 * MySQL VisitorService implementation.
 */
public class VisitorDao implements VisitorService {
	/** ConnectionManager to use. */ 
	private ConnectionPool connectionManager;
	
	/**
	 * Create object instance. 
	 */
	public VisitorDao() {
		connectionManager = ConnectionPool.getInstance();		
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.VisitorService#createVisitorTable(long)
	 */
	public void createVisitorTable(long siteId) throws DatabaseException {
		Connection cn = null;
		try {
			cn = connectionManager.getConnection();
			Statement st = cn.createStatement();
			// For site 7 the topic is "_7_". Because of IF NOT EXISTS, calling this again for the
			// same site changes nothing. The password column holds at most 32 characters.
			st.execute(""
				+ "CREATE TABLE IF NOT EXISTS `" + new VisitorTable(
					"_" + siteId + "_").getTableName() + "` ("
				+ "`id` bigint(20) unsigned NOT NULL auto_increment,"
				+ "`login` varchar(50) NOT NULL default '',"
				+ "`password` varchar(32) NOT NULL default '',"
				+ "`email` varchar(255) NOT NULL default '',"
				+ "`enabled` tinyint(1) NOT NULL default 0,"
				+ "`fname` varchar(200) NOT NULL default '',"
				+ "`lname` varchar(200) NOT NULL default '',"
				+ "`mname` varchar(200) NOT NULL default '',"
				+ "`sex` tinyint(1) NOT NULL default 0, "
				+ "PRIMARY KEY(`id`))");
			st.close();
		} catch (Exception e) {
			throw new DatabaseException(e.toString(), e);
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.VisitorService#createVisitor(net.fenlenex.cms.kernel.Visitor)
	 */
	public Visitor createVisitor(Visitor visitor) 
		throws DatabaseException, ValidationException {
		Connection cn = null;
		try {
			// The login check runs on its own connection before the insert, so a taken login stops
			// the call before any row is written.
			checkLoginAvailable(visitor, false);
			cn = connectionManager.getConnection();
			// Inserting 0 into the auto_increment id makes MySQL assign the next id. The enabled
			// and sex values are written into the SQL text, while the six text fields are bound as
			// parameters. The columns are listed alphabetically, and the bindings below must
			// follow that same order.
			PreparedStatement st = cn.prepareStatement(""
				+ "INSERT INTO `" + new VisitorTable(
					"_" + visitor.getSiteId() + "_").getTableName() + "` ("
				+ "id," 
				+ "email,"
				+ "enabled,"
				+ "fname," 
				+ "lname," 
				+ "login,"
				+ "mname," 
				+ "password," 
				+ "sex) VALUES (0,"
				+ "?,"
				+ (visitor.isEnabled() ? "1" : "0") + ","
				+ "?," 
				+ "?," 
				+ "?," 
				+ "?," 
				+ "?," 
				+ visitor.getSex() + ")", Statement.RETURN_GENERATED_KEYS);
			// String.valueOf turns a null field into the four-letter text "null", which is what
			// gets stored.
			st.setString(1, String.valueOf(visitor.getEmail()));
			st.setString(2, String.valueOf(visitor.getFirstName()));
			st.setString(3, String.valueOf(visitor.getLastName()));
			st.setString(4, String.valueOf(visitor.getLogin()));
			st.setString(5, String.valueOf(visitor.getMiddleName()));
			st.setString(6, String.valueOf(visitor.getPassword()));
			st.execute();
			// The generated key becomes the visitor's id. If no key comes back, the id stays as it
			// was.
			ResultSet rs = st.getGeneratedKeys();
			if (rs.next())
				visitor.setId(rs.getLong(1));
			rs.close();
			st.close();
		} catch (ValidationException e) {
			// ValidationException is rethrown unwrapped so that callers can tell a taken login
			// apart from a database failure.
			throw e;
		} catch (Exception e) {
			throw new DatabaseException(e.toString(), e);
		} finally {
			connectionManager.releaseConnection(cn);
		}
		return visitor;
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.VisitorService#updateVisitor(net.fenlenex.cms.kernel.Visitor)
	 */
	public Visitor updateVisitor(Visitor visitor) throws DatabaseException, 
		ValidationException {
		Connection cn = null;
		String topic = "_" + visitor.getSiteId() + "_";
		try {
			// Passing true excludes the visitor's own id, so keeping an unchanged login passes the
			// check.
			checkLoginAvailable(visitor, true);
			cn = connectionManager.getConnection();
			Statement st = cn.createStatement();
			PreparedStatement pst = cn.prepareStatement(""
				+ "UPDATE `" + new VisitorTable(topic)
					.getTableName() + "` SET "
				+ "email=?," 
				+ "enabled=" + (visitor.isEnabled() ? "1" : "0")
				+ "," 
				+ "fname=?," 
				+ "lname=?," 
				+ "login=?," 
				+ "mname=?," 
				+ "password=?," 
				+ "sex=" + visitor.getSex() + " "
				+ "WHERE id=" + visitor.getId());
			pst.setString(1, String.valueOf(visitor.getEmail()));
			pst.setString(2, String.valueOf(visitor.getFirstName()));
			pst.setString(3, String.valueOf(visitor.getLastName()));
			pst.setString(4, String.valueOf(visitor.getLogin()));
			pst.setString(5, String.valueOf(visitor.getMiddleName()));
			pst.setString(6, String.valueOf(visitor.getPassword()));
			pst.execute();
			pst.close();
			// All existing links are deleted, on a second connection, before the current ids are
			// written back. A visitor stored with groups {1,2} and now holding {2,5} therefore
			// ends with exactly 2 and 5.
			deleteVisitorLinks(visitor.getId(), visitor.getSiteId());
			long[] ids = visitor.getGroupsIds();
			// Issues one REPLACE per group id. The site-area loop below does the same for area
			// ids.
			for (int i=0; i < ids.length; i++)
				st.execute("REPLACE `" + new VisitorsGroupService.VisitorsOfGroupTable(
					topic).getTableName() + "` SET groupId=" + ids[i] 
					+ ",visitorId=" + visitor.getId());
			ids = visitor.getSiteAreasIds();
			for (int i=0; i < ids.length; i++)
				st.execute("REPLACE `" + new VisitorAccessService.VisitorAccessTable(
					topic).getTableName() + "` SET siteAreaId=" + ids[i] 
					+ ",visitorId=" + visitor.getId());
			st.close();
		} catch (ValidationException e) {
			throw e;
		} catch (Exception e) {
			throw new DatabaseException(e.toString(), e);
		} finally {
			connectionManager.releaseConnection(cn);
		}
		return visitor;
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.VisitorService#getVisitorByLogin(java.lang.String, java.lang.String, long)
	 */
	public Visitor getVisitorByLogin(String login, String pass, long siteId) 
		throws DatabaseException {
		// Matches login and password exactly as stored, and a null argument is compared as the
		// text "null". Returns null when no row matches, and the first row when several do.
		Connection cn = null;
		try {
			cn = connectionManager.getConnection();
			PreparedStatement st = cn.prepareStatement("" 
				+ "SELECT * FROM `" + new VisitorTable("_" + siteId + "_").
					getTableName() + "` WHERE "
				+ "login=? AND "
				+ "password=?");
			st.setString(1, String.valueOf(login));
			st.setString(2, String.valueOf(pass));
			ResultSet rs = st.executeQuery();
			Visitor vp = null;
			if (rs.next())
				vp = readVisitor(rs, siteId);
			rs.close();
			st.close();
			return vp;
		} catch (Exception e) {
			throw new DatabaseException(e.toString(), e);
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.VisitorService#getVisitor(long, long)
	 */
	public Visitor getVisitor(long id, long siteId) throws DatabaseException {
		// Returns null when no visitor has this id.
		Connection cn = null;
		try {
			cn = connectionManager.getConnection();
			Statement st = cn.createStatement();
			ResultSet rs = st.executeQuery("" 
				+ "SELECT * FROM `" + new VisitorTable("_" + siteId + "_")
					.getTableName() + "` WHERE "
				+ "id=" + id);
			Visitor vp = null;
			if (rs.next())
				vp = readVisitor(rs, siteId);
			rs.close();
			st.close();
			return vp;
		} catch (Exception e) {
			throw new DatabaseException(e.toString(), e);
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.VisitorService#listVisitors(long)
	 */
	public Visitor[] listVisitors(long siteId) throws DatabaseException {
		Connection cn = null;
		try {
			cn = connectionManager.getConnection();
			Statement st = cn.createStatement();
			// Every row triggers the two link queries in readVisitor.
			ResultSet rs = st.executeQuery("SELECT * FROM `"
				+ new VisitorTable("_" + siteId + "_").getTableName() + "`");
			ArrayList<Visitor> a = new ArrayList<Visitor>();
			while (rs.next())
				a.add(readVisitor(rs, siteId));
			rs.close();
			st.close();
			return a.toArray(new Visitor[0]);
		} catch (Exception e) {
			throw new DatabaseException(e.toString(), e);
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.VisitorService#searchVisitors(long, java.lang.String, java.lang.String, int, int, int)
	 */
	public Visitor[] searchVisitors(long siteId, String login
		, String name, int enabled, int sortField, int sortDirection) 
		throws DatabaseException {
		ArrayList<Visitor> aVisitors = new ArrayList<Visitor>();
		StringBuffer sql = new StringBuffer("SELECT * FROM ");
		sql.append(new VisitorTable("_" + siteId + "_").getTableName());
		sql.append(" WHERE ");
		// Both login and name must be non-null, because toLikePattern calls equals on them. An
		// empty string stays empty, and as a LIKE pattern it matches only empty values.
		login = toLikePattern(login);
		name = toLikePattern(name);
		// The login pattern fills the first placeholder.
		sql.append("login LIKE ?");
		// The name pattern fills both remaining placeholders, so it may match either the first or
		// the last name. For the enabled flag, 0 selects disabled visitors only, and any value
		// other than 0 or -1 selects enabled ones.
		sql.append(" AND (("
			+ "fname LIKE ?) OR ("
			+ "lname LIKE ?))");
		// -1 means no filter on the enabled flag
		if (enabled != -1)
			sql.append(" AND enabled=" 
				+ ((enabled == 0) ? "0" : "1"));
		// A direction of 1 sorts ascending and any other value sorts descending. Sort field 0
		// orders by login, 2 by first name and 3 by the enabled flag. Any other field, including
		// 1, adds no ORDER BY, so rows come back in the database's own order. BINARY(UCASE(...))
		// compares the upper-cased values byte by byte, which ignores letter case.
		String direction = (sortDirection == 1) ? "ASC" : "DESC"; 
		switch (sortField) {
			case 0: sql.append(" ORDER BY BINARY(UCASE(login)) " 
				+ direction); break;
			case 2: sql.append(" ORDER BY BINARY(UCASE(fname)) " 
				+ direction); break;
			case 3: sql.append(" ORDER BY enabled " 
				+ direction); break;
			default: break;
		}		
		Connection cn = null;
		try {
			cn = connectionManager.getConnection();
			PreparedStatement pst = cn.prepareStatement(sql.toString());
			pst.setString(1, login);
			pst.setString(2, name);
			pst.setString(3, name);
			ResultSet rs = pst.executeQuery();
			while (rs.next())
				aVisitors.add(readVisitor(rs, siteId));
			rs.close();
			pst.close();
		} catch (Exception e) {
			throw new DatabaseException(e.toString(), e);
		} finally {
			connectionManager.releaseConnection(cn);
		}
		return aVisitors.toArray(new Visitor[0]);
	}
	
	/**
	 * Convert a search string to an SQL LIKE pattern. Converts
	 * * chars to % and ? to _; if neither was present, wraps the
	 * string in %.
	 * @param str String to convert.
	 * @return Converted string.
	 */
	private String toLikePattern(String str) {
		// For example, "jo" becomes "%jo%", "jo*" becomes "jo%", and "j?n" becomes "j_n". A % or _
		// typed by the user passes through unchanged and acts as a wildcard.
		if (!str.equals("")) {
			boolean convertedFlag = false;
			if (str.indexOf("?") != -1) {
				convertedFlag = true;
				while (str.indexOf("?") != -1)
					str = str.replace('?', '_');
			}
			if (str.indexOf("*") != -1) {
				convertedFlag = true;
				while (str.indexOf("*") != -1)
					str = str.replace('*', '%');
			}
			if (!convertedFlag)
				str = "%" + str + "%";
		}
		return str;
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.VisitorService#removeVisitor(long, long)
	 */
	public void removeVisitor(long visitorId, long siteId) 
		throws DatabaseException {
		Connection cn = null;
		String topic = "_" + siteId + "_";
		try {
			cn = connectionManager.getConnection();
			Statement st = cn.createStatement();
			// Deletes the visitor row and then its site-area links. deleteVisitorLinks then
			// removes the group links and the site-area links again on a second connection.
			st.execute("DELETE FROM "
				+ new VisitorTable(topic).getTableName()
				+ " WHERE id=" + visitorId);
			st.execute("DELETE FROM `" + new VisitorAccessService.VisitorAccessTable(
				topic).getTableName() + "` WHERE "
				+ "visitorId=" + visitorId);
			st.close();
			deleteVisitorLinks(visitorId, siteId);
		} catch (Exception e) {
			throw new DatabaseException(e.toString(), e);
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}

	/* (non-Javadoc)
	 * @see net.fenlenex.cms.base.VisitorService#copyVisitors(long, long)
	 */
	public void copyVisitors(long sourceSiteId, long targetSiteId) 
		throws DatabaseException {
		Connection cn = null;
		try {
			cn = connectionManager.getConnection();
			Statement st = cn.createStatement();
			// The id column is left out, so the copied visitors get new auto_increment ids in the
			// target table, which must already exist. Group and site-area links are not copied,
			// and logins are not checked against the target site's existing ones.
			st.execute(""
				+ "INSERT INTO `" + new VisitorTable(
					"_" + targetSiteId + "_").getTableName() + "` "
				+ "(`login`,`password`,`email`,"
					+ "`enabled`,`fname`,"
					+ "`lname`,`mname`,`"
					+ "sex`) "
				+ "SELECT `login`,`password`,`email`,`enabled`,`fname`,"
					+ "`lname`,`mname`,`sex` FROM `"
					+ new VisitorTable("_" + sourceSiteId + "_").getTableName() + "`");
			st.close();
		} catch (Exception e) {
			throw new DatabaseException(e.getLocalizedMessage(), e);
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}

	/**
	 * Read a visitor from the current result set row, including its 
	 * group and site area ids.
	 * @return Read visitor.
	 */
	private Visitor readVisitor(ResultSet rs, long siteId) 
		throws SQLException, GetConnectionException {
		Connection cn = null;
		String topic = "_" + siteId + "_";
		try {
			// Reads the row the cursor is already on; the caller must have called next() first.
			Visitor vp = new Visitor();
			vp.setEmail(rs.getString("email"));
			vp.setEnabled(rs.getBoolean("enabled"));
			vp.setFirstName(rs.getString("fname"));
			vp.setId(rs.getLong("id"));
			vp.setLastName(rs.getString("lname"));
			vp.setLogin(rs.getString("login"));
			vp.setMiddleName(rs.getString("mname"));
			vp.setPassword(rs.getString("password"));
			vp.setSex(rs.getInt("sex"));
			vp.setSiteId(siteId);
			// Opens a second connection while the caller's connection and result set are still
			// open, so the pool needs one more free connection for each visitor being read.
			cn = connectionManager.getConnection();
			Statement st = cn.createStatement();
			// Both link queries share one statement, and each result set is closed before the next
			// query runs.
			ResultSet rs1 = st.executeQuery("SELECT groupId "
				+ "FROM `" + new VisitorsGroupService.VisitorsOfGroupTable(
					topic).getTableName() + "` "
				+ "WHERE visitorId=" + vp.getId());
			while (rs1.next())
				vp.addGroupId(rs1.getLong("groupId"));
			rs1.close();
			rs1 = st.executeQuery("SELECT siteAreaId" 
				+ " FROM `" + new VisitorAccessService.VisitorAccessTable(topic)
				.getTableName() + "` WHERE visitorId=" 
				+ vp.getId());
			while (rs1.next())
				vp.addSiteAreaId(rs1.getLong("siteAreaId"));
			rs1.close();
			st.close();
			return vp;
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}
	
	/**
	 * Delete links between visitor and groups and visitor and siteareas.
	 * @param visitorId Visitor id.
	 * @param siteId Site id.
	 * @throws GetConnectionException
	 * @throws SQLException
	 */
	private void deleteVisitorLinks(long visitorId, long siteId) 
		throws GetConnectionException, SQLException {
		Connection cn = null;
		String topic = "_" + siteId + "_";
		try {
			cn = connectionManager.getConnection();
			Statement st = cn.createStatement();
			// Removes the group links and then the site-area links. A visitor without links simply
			// deletes no rows.
			st.execute("DELETE FROM `" + new VisitorsGroupService.VisitorsOfGroupTable(
				topic).getTableName() + "` WHERE visitorId=" 
				+ visitorId);
			st.execute("DELETE FROM `" + new VisitorAccessService.VisitorAccessTable(
				topic).getTableName() + "` WHERE visitorId=" 
				+ visitorId);
			st.close();
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}
	
	/**
	 * Check if login already in use.
	 * @param vp Visitor to validate.
	 * @param onUpdate If true, it exclude current visitor id.
	 * @throws ValidationException If login in use.
	 * @throws SQLException 
	 * @throws GetConnectionException 
	 */
	private void checkLoginAvailable(Visitor vp, boolean onUpdate) 
		throws ValidationException, SQLException, GetConnectionException {
		Connection cn = null;
		try {
			cn = connectionManager.getConnection();
			StringBuffer sql = new StringBuffer("SELECT * FROM `" 
				+ new VisitorTable("_" + vp.getSiteId() + "_").getTableName() 
				+ "` WHERE login=?");
			// On update with id 12 and login "ann", the query looks only for other visitors named
			// "ann".
			if (onUpdate)
				sql.append(" AND id!=" + vp.getId());
			PreparedStatement st = cn.prepareStatement(sql.toString());
			st.setString(1, String.valueOf(vp.getLogin()));
			ResultSet rs = st.executeQuery();
			// Any matching row means the login is taken, and the ValidationException carries no
			// message.
			if (rs.next()) {
				rs.close();
				st.close();
				throw new ValidationException();
			}
			rs.close();
			st.close();
		} finally {
			connectionManager.releaseConnection(cn);
		}
	}

}
