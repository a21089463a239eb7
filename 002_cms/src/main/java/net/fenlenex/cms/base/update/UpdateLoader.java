/*
 * Finds update files named schema_version.xml in the update directory, keeps those newer than the
 * current version, and parses each into a list of Updater objects keyed by version. Each file
 * yields at most one UpdateStatements holding all its SQL elements, followed by at most one
 * instance of the class named by its first Execute element. The map is a TreeMap keyed by Long, so
 * updates come back in numeric version order even though file names are sorted as text.
 */
package net.fenlenex.cms.base.update;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.fenlenex.cms.base.UpdateBase;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateLoader {

	private static final String SQL_TAG = "SQL";	
	private static final String EXECUTE_TAG = "Execute";	
	private static final String CLASS_ATTR = "class";	
	
	
	public static boolean deleteUpdate (long version, String schema) {
		return new File(updateFilePath(version, schema)).delete();
	}
	
	public static boolean deleteUpdateDirectory() {	
		File f = new File(UpdateBase.DIRECTORY);
		// Entries are deleted first because a directory must be empty to be deleted; the result
		// reports only whether the directory itself was removed.
		File[] files = f.listFiles();
		if (files != null && files.length > 0) {
			for (int x=0; x< files.length; x++) {
				files[x].delete();
			}				
		}
		return new File(UpdateBase.DIRECTORY).delete();	 
	}
	
	/**
	 * Parses the update files of a schema, file names have the form <code>schema_version.xml</code>.
	 * 
	 * @param currentVersion only files with a version greater than this are loaded
	 * @param schema the schema whose update files are loaded
	 * @return the parsed updates by version
	 */
	public static SortedMap loadUpdates (long currentVersion, String schema) throws IOException {
		// Example: site_9.xml and site_10.xml are listed as site_10 then site_9, but the map
		// orders keys 9 then 10. A missing directory gives an empty map, and any parse failure
		// aborts the whole load.
		SortedMap updates = new TreeMap();
		UpdateLoader loader = new UpdateLoader();
		String[] files = loader.listUpdateFiles(schema, currentVersion);
		if (files != null && files.length > 0) {
			String updateDir = UpdateBase.DIRECTORY+File.separator;
			for (int x=0; x < files.length; x++) {
				updates.put(new Long(loader.parseVersion(updateDir+files[x])), loader.parseUpdateFile(updateDir+files[x]));
			}
			return updates;
		}
		else {
			return updates;
		}
	}
	
	private Collection parseUpdateFile(String file) throws IOException {
		Collection updates = new ArrayList();
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		// Validation problems go to UpdateErrorHandler, which only logs them; every exception is
		// rethrown as an IOException with the original as its cause.
		builderFactory.setValidating(true);
		builderFactory.setIgnoringComments(true);
		try {
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			builder.setErrorHandler(new UpdateErrorHandler());
			Document doc = builder.parse(file);
			addSqlUpdates(updates, doc.getElementsByTagName(SQL_TAG));
			addClassUpdate(updates, doc.getElementsByTagName(EXECUTE_TAG));
		}
		catch (Exception e) {
			IOException ioExc = new IOException(e.getMessage());
			ioExc.initCause(e);
			throw ioExc;
		}
		((ArrayList)updates).trimToSize();
		return updates;
	}

	private void addClassUpdate(Collection updates, NodeList executes) throws ClassNotFoundException, IllegalAccessException, InstantiationException {	
		if (executes.getLength() > 0) {
			// Only the first Execute element is used; the class needs a public no-argument
			// constructor and must implement Updater. A missing class attribute throws, and
			// parseUpdateFile wraps that exception.
			updates.add((Updater) Class.forName(executes.item(0).getAttributes().getNamedItem(CLASS_ATTR).getNodeValue().trim()).newInstance());
		}
	}

	private void addSqlUpdates(Collection updateCollection, NodeList sqls) {
		int numSqls = sqls.getLength();
		if (numSqls > 0) {
			UpdateStatements statements = new UpdateStatements();
			for (int x=0; x < numSqls; x++) {
				Node sql = sqls.item(x);
				// SQL under a SiteTable element goes to the site-table list, and anything else
				// goes to the general list.
				String type = sql.getParentNode().getNodeName();
				// The text of all child nodes is used.
				String sqlStr = sql.getTextContent().trim();
				// An empty SQL element holds no statement.
				if (sqlStr.length() == 0) {
					continue;
				}
				if ("SiteTable".equals(type)) {
					statements.addSiteTableSql(sqlStr);
				}
				else {
					statements.addSql(sqlStr);
				}
			}
			updateCollection.add(statements);
		}
	}

	private long parseVersion(String filename) {
		long version = -1;
		int schemaStart = filename.lastIndexOf('_');
		int extStart = filename.lastIndexOf('.');
		// Example: "updates/site_12.xml" gives 12; a name without '_' or '.', or with non-digits
		// between them, gives -1.
		if (schemaStart > 0 && extStart > 0) {
			try {
				version = Long.parseLong(filename.substring(schemaStart+1, extStart));
			} catch (NumberFormatException exc) {
				//returns -1 on error
				version = -1;
			}
		}
		return version;
	}

	private static String updateFilePath(long version, String schema) {
		return UpdateBase.DIRECTORY+File.separator+schema+'_'+version+".xml";
	}

	private String[] listUpdateFiles(final String schema, final long currentVersion) {
		File directory = new File(UpdateBase.DIRECTORY);
		UpdateFileFilter filter = new UpdateFileFilter();
		filter.schema = schema;
		filter.currentVersion = currentVersion;
		String[] files = directory.list(filter);
		if (files != null && files.length > 1) {
			Arrays.sort(files);
		}
		return files;
	}
	
	/**
	 * An inner class so accept can call parseVersion; listUpdateFiles sets schema and
	 * currentVersion before use.
	 */
	private class UpdateFileFilter implements FilenameFilter {

		private String schema;
		private long currentVersion;
		
		/**
		 * Example with schema site: site_3.xml passes when currentVersion is below 3, while
		 * site_old_3.xml fails because its last '_' is at 8, not 4.
		 */
		public boolean accept(File file, String filename) {
			// The text before the last '_' must equal the schema name exactly.
			if (filename.startsWith(schema) && filename.lastIndexOf('_') == schema.length() && filename.endsWith(".xml") && parseVersion(filename) > currentVersion) {
				return true;
			}
			else {
				return false;
			}
		}
		
	}
	
}
