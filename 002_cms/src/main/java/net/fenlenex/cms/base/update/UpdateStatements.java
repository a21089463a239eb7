package net.fenlenex.cms.base.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Collects SQL statements for the site table and other SQL statements and passes them to the update context.
 */
public class UpdateStatements implements Updater {	
	
	private ArrayList sqls = new ArrayList();
	private ArrayList siteTableSqls = new ArrayList();
	
	public void update(UpdateContext update) throws Exception {	
		
		// The non-short-circuit & runs the other statements even when the site-table statements
		// fail. The site-table statements run first. The result is not used.
		boolean ok = update.executeSqls(this.toArray(siteTableSqls)) & update.executeStatements(this.toArray(sqls));
	}
	
	/**
	 * Adds an SQL statement; its lines are trimmed and joined.
	 * 
	 * @param sql command to execute
	 */
	public void addSql(String sql) {
		sqls.add(joinTrimmedLines(sql));
	}
	
	/**
	 * Adds an SQL statement for the site table; its lines are trimmed and joined.
	 * 
	 * @param sql
	 */
	public void addSiteTableSql(String sql) {
		siteTableSqls.add(joinTrimmedLines(sql));
	}
	
	private String[] toArray(ArrayList list) {
		return (String[])list.toArray(new String[0]);
	}
	
	/**
	 * Lines are trimmed and joined with a space, so "a \n b" becomes "a b".
	 */
	private String joinTrimmedLines(String str) {
		BufferedReader r = new BufferedReader(new StringReader(str.trim()));
		StringBuffer b = new StringBuffer();
		try {
			String line = r.readLine();
			while(line != null) {
				b.append(line.trim());
				line = r.readLine();
				if(line != null) {
					b.append(' ');
				}
			}
		}
		catch(IOException e) {
			// A StringReader over an in-memory string gives no I/O source to fail.
			System.err.println(e);
		}
		return b.toString();
	}
	
}
