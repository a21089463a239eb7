/*
 * Manages a banner rotation module whose banners live in a per-site table named "_" + site id +
 * "_rotation_content", where rows of several modules are told apart by module_id. setConfiguration
 * takes the module name and description and creates the table. After that, addBanner, editBanner,
 * deleteBanner, getBanner and getBannerList maintain the rows. execute delegates to viewBanner,
 * which returns the available banner shown longest ago and stamps it with the current time, giving
 * a round-robin order. Each database method borrows a connection from the shared pool, logs SQL
 * and connection errors instead of throwing them, and returns defaults on failure.
 */
package net.fenlenex.cms.modules.rotation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;

public class Rotation extends AbstractModule implements DisabledInStandard {
	
	/**
	 * Static, so it is shared by all Rotation instances in the JVM. It joins the select and update
	 * in viewBanner into one step, so two concurrent views cannot both pick the same oldest banner
	 * before its date moves.
	 */
	private static final Object lock = new Object();
	
	// configuration params
	public static final String BANNER_ID_PARAM = "banner_id";
	public static final String BANNER_NAME_PARAM = "banner_name";
	public static final String BANNER_DESCR_PARAM = "banner_descr";
	public static final String BANNER_CONTENT_PARAM = "banner_content";
	public static final String BANNER_LAST_SHOW_DATE_PARAM = "banner_last_show_date";
	public static final String BANNER_SHOW_COUNT_PARAM = "banner_show_count";
	public static final String BANNER_AVAILABLE_PARAM = "banner_available";
	
	private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.rotation.module";
	private static final String NAME_PARAM = "name";
	private static final String DESCR_PARAM = "descr";
	/**
	 * Appended to "_" + site id, so for site 7 the table is "_7_rotation_content".
	 */
	private static String tableName = "_rotation_content";
	private static final String ID_FIELD_NAME = "id";
	private static final String MODULE_ID_FIELD_NAME = "module_id";
	private static final String NAME_FIELD_NAME = "name";
	private static final String DESCR_FIELD_NAME = "description";
	private static final String CONTENT_FIELD_NAME = "content";
	/**
	 * Stored as epoch milliseconds in a bigint column, not as an SQL timestamp.
	 */
	private static final String LAST_SHOW_DATE_FIELD_NAME = "last_show_date";
	private static final String SHOW_COUNT_FIELD_NAME = "show_count";
	private static final String AVAILABLE_FIELD_NAME = "available";
	
	// module description
	private String descr;
	
	public Rotation() {
		descr = "";
		setName("new_rotation");
	}
	
	public void init() {}

	
	/**
	 * Drops the whole site table, which also holds the banners of every other rotation module of
	 * the same site.
	 */
	public void destroy() {
		dropTable();
	}
	
	
	/**
	 * Reads the first value of the String[] arrays under "name" and "descr". A missing key or a
	 * null map raises NullPointerException, which is only logged and leaves the previous value.
	 * All entries are then kept as the params map, and the table is created if absent, so the
	 * banner methods depend on this call.
	 */
	public void setConfiguration(Map map) {
		Map mapTmp = new HashMap();
		if (map != null) {
			mapTmp.putAll(map);
		}
		try {
			setName(NameSanitizer.sanitize(((String[]) map.get(NAME_PARAM))[0]));
		} catch (NullPointerException ex) {
			Log2.logError(getClass(), ex);
		}
		
		try {
			setDescription(NameSanitizer.sanitize(((String[]) map.get(DESCR_PARAM))[0]));
		} catch (NullPointerException ex) {
			Log2.logError(getClass(), ex);
		}

		setParamsMap(mapTmp);
		createTable();

	}
	
	public void setDescription(String descr) {
		this.descr = descr;
	}


	/**
	 * Add new banner
	 */
	public void addBanner(String name, String descr, String content, int available) {
		// The new row gets the current time as its last show date, so it sorts after banners with
		// older dates in viewBanner, and show_count takes its default 0. available is written as
		// given, while viewBanner only picks rows where it equals 1.
		ConnectionPool pool = ConnectionPool.getInstance();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			try {
				conn = pool.getConnection();
				// last show date is kept as milliseconds, like in viewBanner()
				stmt = conn.prepareStatement("INSERT INTO _" +
						getSiteId() + tableName + " SET " +
						MODULE_ID_FIELD_NAME + " = " + getId() + ", " +
						NAME_FIELD_NAME + " = ?, " +
						DESCR_FIELD_NAME + " = ?, " +
						CONTENT_FIELD_NAME + " = ?, " +
						AVAILABLE_FIELD_NAME + " = " + available + ", " +
						LAST_SHOW_DATE_FIELD_NAME + " = " + System.currentTimeMillis()
						);
				// Values follow the order of the three ? marks: name, description, content.
				stmt.setString(1, name);
				stmt.setString(2, descr);
				stmt.setString(3, content);
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				Log2.logError(getClass(), e);
				// The statement may still be open after a failed insert; the connection is still
				// released below.
				ConnectionPool.closeStatement(stmt);
			}
			pool.releaseConnection(conn);
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
		}
		
	}
	
	/**
	 * Edit banner 
	 */
	public void editBanner(long id, String name, String descr, String content, int available) {
		// Changes only name, description, content and availability, keeping show count and last
		// show date, so the banner's place in rotation is unchanged. The module_id condition
		// limits the update to this module's rows, and an unknown id updates nothing.
		ConnectionPool pool = ConnectionPool.getInstance();
		Connection conn = null;
		try {
			try {
				conn = pool.getConnection();
				PreparedStatement stmt = conn.prepareStatement("UPDATE _" +
						getSiteId() + tableName + " SET " +
						NAME_FIELD_NAME + " = ?, " +
						DESCR_FIELD_NAME + " = ?, " +
						CONTENT_FIELD_NAME + " = ?, " +
						AVAILABLE_FIELD_NAME + " = " + available + " WHERE " +
						MODULE_ID_FIELD_NAME + " = " + getId() + " AND " +
						ID_FIELD_NAME + " = ?"
						);
				stmt.setString(1, name);
				stmt.setString(2, descr);
				stmt.setString(3, content);
				// The fourth ? is the banner id in the WHERE clause.
				stmt.setLong(4, id);
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				Log2.logError(getClass(), e);
			}
			pool.releaseConnection(conn);
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
		}

	}

	
	/**
	 * Delete banner
	 */
	public void deleteBanner(long id) {
		// Removes one row of this module; an id that matches no row deletes nothing and raises no
		// error.
		ConnectionPool pool = ConnectionPool.getInstance();
		Connection conn = null;
		try {
			try {
				conn = pool.getConnection();
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("DELETE FROM _" + getSiteId() + tableName + " WHERE " +
						MODULE_ID_FIELD_NAME + " = " + getId() + " AND " +
						ID_FIELD_NAME + " = " + id
						);
				stmt.close();
			} catch (SQLException e) {
				Log2.logError(getClass(), e);
			}
			pool.releaseConnection(conn);
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
		}

	}

	
	/**
	 * Method allows to get banner from the banner rotation list
	 */
	public Banner getBanner(long id, boolean escape) {
		// Stays at its defaults (id 0, empty strings, current time) when no row matches or the
		// query fails, so callers always get a Banner, never null.
		Banner banner = new Banner();
		ConnectionPool pool = ConnectionPool.getInstance();
		Connection conn = null;
		try {
			try {
				conn = pool.getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM _" + getSiteId() + tableName + " WHERE " +
						MODULE_ID_FIELD_NAME + " = " + getId() + " AND " +
						ID_FIELD_NAME + " = " + id
						);
				if (rs.next()) {
					banner.id = rs.getLong(ID_FIELD_NAME);
					banner.name = rs.getString(NAME_FIELD_NAME);
					banner.descr = rs.getString(DESCR_FIELD_NAME);
					banner.content = rs.getString(CONTENT_FIELD_NAME);
					// The stored milliseconds are turned back into a Timestamp.
					banner.lastShowDate = new Timestamp(rs.getLong(LAST_SHOW_DATE_FIELD_NAME));
					banner.showCount = rs.getInt(SHOW_COUNT_FIELD_NAME);
					banner.available = rs.getInt(AVAILABLE_FIELD_NAME);
				}
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				Log2.logError(getClass(), e);
			}
			pool.releaseConnection(conn);
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
		}
		
		// Only angle brackets in content are replaced, so "<b>" comes back as "&lt;b&gt;" and
		// shows as text; name and description are returned as stored.
		if (escape == true) {
			banner.content = TextUtils.replaceAll(banner.content, "<", "&lt;");
			banner.content = TextUtils.replaceAll(banner.content, ">", "&gt;");
			
		}

		return banner;
	}
	
	/**
	 * Method allows to get banner from the banner rotation list.
	 * Banner will be selected from the top of the list (earliest 
	 * show date value). After a selecting procedure banner's last 
	 * show data will be updating. 
	 */
	public String viewBanner() {
		// Stays empty when no banner of this module has available = 1, or on error.
		String content = "";
		Statement stmt_upd = null;
		Statement stmt_sel = null;
		try {
			ConnectionPool pool = ConnectionPool.getInstance();
			Connection conn = pool.getConnection();
			try {
				stmt_sel = conn.createStatement();
				// Oldest last_show_date first: with banner A at 1000 and B at 2000, A is returned
				// and its date set to now, so the next call returns B.
				String query = "SELECT * FROM _" + getSiteId() + tableName + " WHERE " +
						MODULE_ID_FIELD_NAME + " = " + getId() + " AND " +
						AVAILABLE_FIELD_NAME + " = 1" + " ORDER BY " + 
						LAST_SHOW_DATE_FIELD_NAME + " ASC " + " LIMIT 1";
				
				synchronized (lock) {
					ResultSet rs = stmt_sel.executeQuery(query);
					if (rs.next()) {
						content = rs.getString(CONTENT_FIELD_NAME);
						long id = rs.getLong(ID_FIELD_NAME);
						Timestamp dateUpd = new Timestamp(System.currentTimeMillis());
						stmt_upd = conn.createStatement();
						// show_count is raised inside SQL from its stored value rather than from a
						// value read in Java.
						stmt_upd.executeUpdate("UPDATE _" + getSiteId() + tableName + " SET " +
								LAST_SHOW_DATE_FIELD_NAME + " = " + dateUpd.getTime() + ", " +
								SHOW_COUNT_FIELD_NAME + " = " + SHOW_COUNT_FIELD_NAME + " + 1 WHERE " +
								MODULE_ID_FIELD_NAME + " = " + getId() + " AND " +
								ID_FIELD_NAME + " = " + id
								);
						stmt_upd.close();
					}
					rs.close();
				}
				stmt_sel.close();
			} catch (SQLException e) {
				Log2.logError(getClass(), e);
				// Either statement may still be open when the select or the update failed.
				ConnectionPool.closeStatement(stmt_sel);
				ConnectionPool.closeStatement(stmt_upd);
			}
			pool.releaseConnection(conn);
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
		}
		
		return content;
	}


	/**
	 * Returns BannerListItem objects carrying only id and name for this module's banners, in
	 * whatever order the database yields, since the query has no ORDER BY. The list is empty when
	 * there are no rows or on error.
	 */
	public ArrayList getBannerList() {
		ArrayList bannerList = new ArrayList();
		ConnectionPool pool = ConnectionPool.getInstance();
		Connection conn = null;
		try {
			try {
				conn = pool.getConnection();
				Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT * FROM _" + getSiteId() + tableName + " WHERE " +
						MODULE_ID_FIELD_NAME + " = " + getId()
						);
				while (rs.next()) {
					BannerListItem item = new BannerListItem();
					item.name = rs.getString(NAME_FIELD_NAME);
					item.id = rs.getLong(ID_FIELD_NAME);
					bannerList.add(item);
				}
				
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				Log2.logError(getClass(), e);
			}
			pool.releaseConnection(conn);
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
		}
		
		return bannerList;
	}
	
	/**
	 * Method returns the description of module
	 */
	@Override
	public String getDescription() {
		return new String(descr);
	}

	/**
	 * The request map, project id and skin path are ignored; the output is whatever viewBanner
	 * returns, possibly an empty string.
	 */
	public String execute(Map map, long projectId, String skinBasePath) {
		return viewBanner();
	}

	
	/**
	 * For 49 the rows are cleared only when moduleId equals this module's id, whereas 55 drops the
	 * table regardless of moduleId and target. Other codes do nothing.
	 */
	public void notify(int message, long moduleId, long target, String message_data) {
		switch (message) {
		// this module's banners are removed
		case 49:
			if (moduleId == getId()) {
				clearTable();
			}
			break;

		// the whole banner table is dropped
		case 55:
			dropTable();
			break;

		default:
			break;
		}
	}

	
	/**
	 * Lists exactly the codes handled in notify, so the two places must change together.
	 */
	public int[] getListenerMessage() {
		int[] messages = new int[2];
		messages[0] = 49;
		messages[1] = 55;
		
		return messages;
	}

	/**
	 * The locale is built from the language alone, with an empty country.
	 */
	@Override
	protected ResourceBundle getResourceBundle(String lang) {
		return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(lang, ""));
	}

	
	/**
	 * Removes the site's table with the rows of all its rotation modules; IF EXISTS lets repeated
	 * calls succeed.
	 */
	private void dropTable() {
		ConnectionPool pool = ConnectionPool.getInstance();
		Connection conn = null;
		
		try {
			try {
				conn = pool.getConnection();
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("DROP TABLE IF EXISTS " + "_" + getSiteId() + tableName);
				stmt.close();
			} catch (SQLException e) {
				Log2.logError(getClass(), e);
			}
			pool.releaseConnection(conn);
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
		}
		
	}

	/**
	 * Deletes only this module's rows and keeps the table for the site's other modules.
	 */
	private void clearTable() {
		ConnectionPool pool = ConnectionPool.getInstance();
		Connection conn = null;
		
		try {
			try {
				conn = pool.getConnection();
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("DELETE FROM _" + getSiteId() + tableName + " WHERE " +
						MODULE_ID_FIELD_NAME + " = " + getId()
						);
				stmt.close();
			} catch (SQLException e) {
				Log2.logError(getClass(), e);
			}
			pool.releaseConnection(conn);
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
		}
		
	}

	
	/**
	 * IF NOT EXISTS lets every configured module of the site call this without touching existing
	 * rows. last_show_date is a bigint of milliseconds to match addBanner and viewBanner, and
	 * available defaults to 1, though addBanner always sets it.
	 */
	private void createTable() {
		ConnectionPool pool = ConnectionPool.getInstance();
		Connection conn = null;
		
		try {
			try {
				conn = pool.getConnection();
				Statement stmt = conn.createStatement();
				stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + "_" + getSiteId() + tableName + " ( " +
						ID_FIELD_NAME + " bigint unsigned primary key auto_increment," +
						MODULE_ID_FIELD_NAME + " bigint not null," +
						NAME_FIELD_NAME + " varchar(255) not null," +
						DESCR_FIELD_NAME + " varchar(255) not null," +
						CONTENT_FIELD_NAME + " text not null," +
						LAST_SHOW_DATE_FIELD_NAME + " bigint not null," +
						SHOW_COUNT_FIELD_NAME + " int unsigned default 0 not null," +
						AVAILABLE_FIELD_NAME + " int default 1 not null" +
						" )"
				);
				stmt.close();
			} catch (SQLException e) {
				Log2.logError(getClass(), e);
			}
			pool.releaseConnection(conn);
		} catch (GetConnectionException e) {
			Log2.logError(getClass(), e);
		}
		
	}
	

}
