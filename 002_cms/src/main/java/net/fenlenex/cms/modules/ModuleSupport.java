/*
 * Manages plug-in modules kept under WEB-INF/plugins, where each installed module has an XML
 * descriptor that XmlModuleParser turns into a ModulesDescriptionBean for listing, class lookup
 * and message matching. Installation unpacks a zip below WEB-INF and records the created top
 * directory and loose files as a fileset in a scratch file named "temp". It then writes a <module>
 * descriptor for each direct AbstractModule subclass it finds, copying that fileset into it.
 * Uninstalling and rolling back both delete the paths recorded in a fileset. The install, listing
 * and uninstall entry points are synchronized on the class, so they run one at a time.
 */
package net.fenlenex.cms.modules;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;

public class ModuleSupport {
	/**
	 * Appended to each method's directory argument to locate the descriptor files.
	 */
	public static final String PLUGINS_ROOT = "WEB-INF/plugins";

	private ModuleSupport() {
	}

	// method find arguments for module in parameter map
	// (keys prefixed with "m<moduleId>_" or "mAll_").
	public static Map findModulesParameter(Map srcParam, long moduleId) {
		Map modulesParameters = new HashMap();

		String idPrefix = "m" + moduleId;
		String idAllPrefix = "mAll";

		Set s = srcParam.entrySet();
		for (Iterator it = s.iterator(); it.hasNext();) {
			Entry entry = (Entry) it.next();
			String name = (String) entry.getKey();

			int n;
			// Keys without an underscore are skipped. The prefix is the text before the first
			// underscore and is compared case-insensitively, so for moduleId 7, "M7_title" maps to
			// "title", "mAll_lang" maps to "lang", and "m71_x" is ignored. If both "m7_x" and
			// "mAll_x" are present, whichever the map iterates later overwrites the other.
			if (-1 == (n = name.indexOf('_'))) {
				continue;
			}

			if (name.substring(0, n).equalsIgnoreCase(idPrefix)
					|| name.substring(0, n).equalsIgnoreCase(idAllPrefix)) {
				modulesParameters.put(name.substring(n + 1), entry.getValue());
			}
		}

		return modulesParameters;
	}

	// method read files with descriptions of avaible Modules form
	// directory plugins and returned array ModulesDescriptionBean with
	// info about these modules
	public static synchronized ModulesDescriptionBean[] getAvaibleModules(
			String rootDir) {
		// listFiles returns null when the directory is missing or unreadable; the empty array then
		// makes the method return an empty result.
		File[] files = (new File(rootDir + File.separator + PLUGINS_ROOT)).listFiles();
		if (files == null) {
			files = new File[0];
		}
		ArrayList modDes = new ArrayList(files.length);
		XmlModuleParser parser = new XmlModuleParser();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getPath().endsWith(".xml")) {
				// One parser is reused for every file; initParser resets its state before each
				// parse.
				parser.initParser(files[i]);
				ModulesDescriptionBean temp = parser.parseModule();

				// A descriptor is kept only if parseModule produced a bean (it returns null on a
				// parse failure or an engine rejection) and exist() can instantiate its main
				// class.
				if (temp != null && exist(temp)) {
					modDes.add(temp);
				}
			}
		}
		return (ModulesDescriptionBean[]) modDes.toArray(new ModulesDescriptionBean[0]);
	}

	private static boolean exist(ModulesDescriptionBean module) {
		Object ob = null;
		try {
			// Loads the class and calls its no-argument constructor. Any failure yields false,
			// including a missing class, a missing constructor, or a class that is not an
			// AbstractModule (ClassCastException).
			ob = (AbstractModule) Class.forName(module.getClassName()).newInstance();
		} catch (Exception e) {
			return false;
		}
		return ob != null;
	}

	// Method installs a module from a zip stream; returns "exists", "error"
	// or the type description and description of the installed module
	public static synchronized String installModule(InputStream is,
			String absolutePathToWEB_INF, String lang) {
		FileOutputStream fos = null;
		ZipInputStream zis = null;
		BufferedInputStream bis = null;
		ZipEntry entry = null;
		String name = null;
		File f = null;
		AbstractModule module = null;
		FileWriter writer = null;
		BufferedReader reader = null;
		boolean error;
		error = true;
		boolean first = true;
		try {
			zis = new ZipInputStream(is);
			String lastDir = null;
			first = true;
			// The "temp" scratch file collects the <fileset> for this archive. It is later copied
			// into each written descriptor, or read by deleteTempFiles to roll back.
			writer = new FileWriter(new File(absolutePathToWEB_INF + "/"
					+ PLUGINS_ROOT + "/temp"));
			writer.write("<fileset> \n ");
			int fileSetNum = 0;

			while ((entry = zis.getNextEntry()) != null) {
				name = entry.getName();
				name = name.replace('\\', '/');
				// Only directory entries whose name contains "modules" are created here. mkdir
				// creates a single level, so every parent must already exist or appear earlier in
				// the archive.
				if (entry.isDirectory() && (name.indexOf("modules") != -1)) {
					f = resolveEntry(absolutePathToWEB_INF, name);
					if (!f.exists()) {
						f.mkdir();
						// Only the first newly created directory lying at least one level below
						// "modules/" is recorded. For example,
						// "WEB-INF/classes/net/x/modules/news/" leaves "news/" after "modules/",
						// which contains "/". It is therefore written as
						// "<dir>/WEB-INF/classes/net/x/modules/news</dir>", and lastDir keeps the
						// trailing slash.
						if (first
								&& name
										.substring(name.indexOf("modules/") + 8,
												name.length()).indexOf("/") != -1) {
							lastDir = name;
							if (name.endsWith("/")) {
								name = name.substring(0, name.length() - 1);
							}
							writer.write(" <dir>/" + name + "</dir> \n");
							first = false;
						}
					}
				}

				if (!entry.isDirectory()) {
					f = resolveEntry(absolutePathToWEB_INF, name);
					// An entry whose target already exists aborts the whole install: the fileset
					// is closed, and deleteTempFiles removes everything recorded so far.
					if (f.exists()) {
						writer.write("</fileset>");
						writer.close();
						error = false;
						deleteTempFiles(absolutePathToWEB_INF);
						return "exists";
					} else {
						// Any file entry clears the error flag, so an archive with no file entries
						// returns "error".
						error = false;
						// Files under lastDir are not listed one by one, because deleting the
						// recorded directory removes them recursively.
						if (lastDir == null || name.indexOf(lastDir) == -1) {
							writer.write("  <file>/" + name + "</file> \n");
						}
						fos = new FileOutputStream(f);
						bis = new BufferedInputStream(zis);

						int ch;
						// ZipInputStream reports -1 at the end of the current entry, so this loop
						// copies just that entry's bytes.
						while ((ch = bis.read()) != -1) {
							fos.write(ch);
						}
						fos.close();
					}
				}
				zis.closeEntry();
			}
			writer.write("</fileset>");
			writer.close();
			zis.closeEntry();
			zis.close();
			bis = null;
			fos = null;
			if (error) {
				f = new File(absolutePathToWEB_INF + "/" + PLUGINS_ROOT
						+ "/temp");
				f.delete();
				return "error";
			}

			// Only files directly inside the recorded directory are inspected for module classes.
			f = new File(absolutePathToWEB_INF + "/" + lastDir);
			File[] files = f.listFiles();
			boolean newMod = true;
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					String tempName = files[i].getPath();
					if (tempName.indexOf(".class") != -1) {
						tempName = tempName.replace('\\', '/');
						// Derives the class name from the path: it starts 8 characters after
						// "classes/net" (at "net"), drops ".class", and turns slashes into dots.
						// For example, ".../classes/net/x/modules/news/News.class" becomes
						// "net.x.modules.news.News".
						tempName = tempName.substring(tempName
								.indexOf("classes/net") + 8,
								tempName.length() - 6).replace('/', '.');
						Class t = null;
						Class c = null;
						try {
							t = Class.forName(tempName);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
						c = t.getSuperclass();
						if (c == null) {
							continue;
						}
						// Classes extending Object directly are skipped without counting. Any
						// other class clears newMod, but only direct subclasses of AbstractModule
						// get a descriptor.
						if (c == Object.class) {
							continue;
						}
						newMod = false;
						if (!c.getName().equals(
								"net.fenlenex.cms.modules.AbstractModule")) {
							continue;
						}

						module = (AbstractModule) t.newInstance();

						String mesS = "";
						int mes[] = module.getListenerMessage();
						String listeners;
						// Listener ids are joined with commas, so {3,5,9} becomes "3,5,9". An
						// empty array becomes a single space, which the parser reads as no
						// messages.
						if (mes.length != 0) {
							for (int j = 0; j < mes.length - 1; j++) {
								mesS += mes[j] + ",";
							}
							listeners = mesS + mes[mes.length - 1];
						} else {
							listeners = " ";
						}

						// The descriptor is named after the module type with dots replaced by
						// underscores, so type "news.list" gives "news_list.xml".
						String tempFile = module.getType().replace('.', '_');
						f = new File(absolutePathToWEB_INF + "/"
								+ PLUGINS_ROOT + "/" + tempFile + ".xml");
						writer = new FileWriter(f);
						reader = new BufferedReader(new FileReader(new File(
								absolutePathToWEB_INF + "/" + PLUGINS_ROOT
										+ "/temp")));
						writer.write("<module> \n ");
						writer.write("   <name>" + module.getType()
								+ "</name> \n ");
						writer.write("   <main_class>" + tempName + "</main_class>\n ");
						writer.write("   <version>" + module.getVersion()
								+ "</version> \n ");
						// Install time in milliseconds; updateInstallDate can overwrite it later.
						writer
								.write("   <date>"
										+ System.currentTimeMillis()
										+ "</date> \n ");
						writer.write("   <messages>" + listeners
								+ "</messages> \n ");
						String wline;
						while ((wline = reader.readLine()) != null) {
							writer.write(wline + "\n");
						}
						writer.write("</module> ");
						writer.close();
						reader.close();
						module.init();
						f = new File(absolutePathToWEB_INF + "/" + PLUGINS_ROOT
								+ "/temp");
						f.delete();
					} else {
						continue;
					}
				}
			}

			if (newMod) {
				deleteTempFiles(absolutePathToWEB_INF);
				return "error";
			}

		} catch (Exception e) {
			// Any exception rolls back: the fileset is closed so deleteTempFiles can parse it, and
			// the recorded paths are deleted.
			error = true;
			Log2.logError(ModuleSupport.class, e);
			try {
				writer.write("</fileset>");
				writer.close();
			} catch (IOException e1) {
				Log2.logError(ModuleSupport.class, e);
			}
			deleteTempFiles(absolutePathToWEB_INF);
			return "error";
		}
		// On success, returns the localized type description and description joined by "||". The
		// null check uses the argument-free getters of the last module instantiated.
		if ((module.getTypeDescription() == null)
				|| module.getDescription() == null) {
			return "error";
		} else {
			return module.getTypeDescription(lang) + "||"
					+ module.getDescription(lang);
		}
	}

	// Resolves a zip entry name below the WEB-INF directory
	private static File resolveEntry(String absolutePathToWEB_INF, String name)
			throws IOException {
		// Canonical paths resolve ".." and symbolic links. With root "/app/WEB-INF", the entry
		// "../x" resolves to "/app/x" and throws, which makes installModule roll back. The
		// trailing separator stops "/app/WEB-INF2/..." from matching the prefix.
		String rootPath = new File(absolutePathToWEB_INF).getCanonicalPath();
		File target = new File(absolutePathToWEB_INF + "/" + name);
		String targetPath = target.getCanonicalPath();
		String prefix = rootPath.endsWith(File.separator) ? rootPath
				: rootPath + File.separator;
		if (!targetPath.equals(rootPath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Zip entry outside of target directory: "
					+ name);
		}
		return target;
	}

	// Method uninstalls module by deleting the files and directories
	// of its file set
	public static synchronized boolean unInstall(ModulesDescriptionBean module,
			String absolutePathToWEB_INF, boolean deleteData) {
		// Fileset entries begin with "/" and are appended directly to the WEB-INF path.
		String[] files = module.getFileSet();
		File temp = null;
		boolean result = true;
		// delete module data
		if (deleteData) {
			// Engine-side module instances are removed before any files are deleted.
			delModuleData(module);
		}

		// delete module files from file system
		for (int i = 0; i < files.length; i++) {
			temp = new File(absolutePathToWEB_INF + files[i]);
			if (temp.isDirectory()) {
				// The flag is reassigned for each entry, so it reports the outcome of the last
				// one.
				result = delDir(temp);
			} else {
				result = temp.delete();
			}
		}

		return result;
	}

	private static void delModuleData(ModulesDescriptionBean module) {
		try {
			// For each site, destroys and deletes every module instance of this type. A failure on
			// one instance is ignored so the rest are still processed; an outer failure is logged.
			Engine engine = Engine.getInstance();
			AbstractModule[] modules;
			long[] unitsId = engine.listSiteIds();
			for (int i = 0; i < unitsId.length; i++) {
				modules = engine.getModules(unitsId[i],
						new String[] { module.getName() });
				for (int j = 0; j < modules.length; j++) {
					try {
						modules[j].destroy();
						engine.deleteModule(modules[j].getId(), unitsId[i]);
					} catch (Exception e1) {
					}
				}
			}
		} catch (Exception e) {
			Log2.logError(ModuleSupport.class, e);
		}

	}

	// Methos delete Directories by deleitng files in it
	private static synchronized boolean delDir(File dir) {
		// Works depth-first, because File.delete fails on a non-empty directory. A path that
		// doesn't exist or isn't a directory returns true without deleting anything.
		boolean result = true;
		if (dir.exists() && dir.isDirectory()) {
			File[] gbs = dir.listFiles();
			for (int i = 0; i < gbs.length; i++) {
				if (gbs[i].isDirectory()) {
					result = delDir(gbs[i]);
				} else if (!gbs[i].delete()) {
					result = false;
				}
			}
			if (!dir.delete()) {
				result = false;
			}
			return result;
		} else {
			return result;
		}
	}

	public static void updateModule(ModulesDescriptionBean module,
			InputStream stream, String absolutePathToWEB_INF, String lang) {
		// Keeps module data, replaces the files, and discards the install result string.
		unInstall(module, absolutePathToWEB_INF, false);
		installModule(stream, absolutePathToWEB_INF, lang);
	}

	private static void deleteTempFiles(String absolutePathToWEB_INF) {
		try {
			// Wraps the scratch fileset in <module> so XmlModuleParser can read it as temp.xml. It
			// then deletes every listed path, followed by both scratch files.
			FileWriter temp = new FileWriter(new File(absolutePathToWEB_INF
					+ "/" + PLUGINS_ROOT + "/temp.xml"));
			BufferedReader temp1 = new BufferedReader(new FileReader(new File(
					absolutePathToWEB_INF + "/" + PLUGINS_ROOT + "/temp")));
			temp.write("<module> \n ");
			String wline;
			while ((wline = temp1.readLine()) != null) {
				temp.write(wline + "\n");
			}
			temp.write("</module> ");
			temp.close();
			temp1.close();
		} catch (IOException e) {
			Log2.logError(ModuleSupport.class, e);
		}
		XmlModuleParser parser = new XmlModuleParser();
		parser.initParser(new File(absolutePathToWEB_INF + "/" + PLUGINS_ROOT
				+ "/temp.xml"));

		ModulesDescriptionBean temp = parser.parseModule();
		String files[] = temp.getFileSet();
		if (files == null) {
			files = new String[0];
		}
		File dir = null;
		for (int i = 0; i < files.length; i++) {
			dir = new File(absolutePathToWEB_INF + files[i]);
			if (dir.isDirectory()) {
				delDir(dir);
			} else {
				dir.delete();
			}
		}
		dir = new File(absolutePathToWEB_INF + "/" + PLUGINS_ROOT + "/temp.xml");
		dir.delete();
		dir = new File(absolutePathToWEB_INF + "/" + PLUGINS_ROOT + "/temp");
		dir.delete();
	}
	
	public static void updateInstallDate(long date, String absolutePathToWEB_INF) {
		String name = "";
		// Rewrites the <date> of every .xml file in the plugins directory, logging each file that
		// was not updated.
		File[] files = (new File(absolutePathToWEB_INF + File.separator + PLUGINS_ROOT)).listFiles();
		if (files == null) {
			files = new File[0];
		}

		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getPath().endsWith(".xml")) {
				if (!updateDate(date,files[i]))
					Log2.log(Log2.ERROR_LEVEL,ModuleSupport.class,"file :"+files[i].getName() +" not updated");
			}
		}
	}
	
	private static boolean updateDate(long date, File path) {
		FileReader fr = null;
		BufferedReader reader = null;
		StringBuffer result = new StringBuffer();
		boolean isChanged = false;
		// Returns false when the file is missing or unreadable, or has no line with both date
		// tags. The file is rewritten only if some line changed, with each line ending in "\n".
		if (path.exists()){
			try{
				fr = new FileReader(path);
				reader = new BufferedReader(fr);
			}catch (Exception e) {
				Log2.logError(ModuleSupport.class, e);
				return false;
			}
			try{
				String line = null;
				while (reader.ready()){
					line = null;
					line = reader.readLine();
					String tempLine = changeDate(line,date);
					if (!tempLine.equals("")){
						result.append(tempLine + "\n");
						isChanged = true;
					}else{
						result.append(line + "\n");
					}
				}
				reader.close();
				if (isChanged){
					FileWriter writer = new FileWriter(path);
					writer.write(result.toString());
					writer.close();
				}else{
					return false;
				}
			}catch (Exception e) {
				Log2.logError(ModuleSupport.class, e);
				return false;
			}
	
		}else{
			return false;
		}
		return true;
	}
	
	private static String changeDate(String line, long data) {
		String result = "";
		String date = "";
		if ((line.indexOf("<date>") != -1) && (line.indexOf("</date>") != -1)){
			if ((line.indexOf("<date>") != -1) && (line.indexOf("</date>") != -1)){
				// Replaces only the text between the tags, so "  <date>123</date>" with 456
				// becomes "  <date>456</date>". An empty result signals to updateDate that the
				// line is unchanged.
				result = line.substring(0,line.indexOf("<date>") + "<date>".length()) + String.valueOf(data) + line.substring(line.indexOf("</date>"),line.length());
				return result;
			}else{
				return "";
			}
		}else{
			return "";
		}
	}

	public static String getClassName(String absolutePathToWEB_INF, String name) {
		// Re-reads all descriptors on every call, returns the class of the first name that matches
		// exactly, or null if none matches.
		ModulesDescriptionBean[] allModules = ModuleSupport
				.getAvaibleModules(absolutePathToWEB_INF);
		for (int j = 0; j < allModules.length; j++) {
			if (allModules[j].getName().equals(name)) {
				return allModules[j].getClassName();
			}
		}
		return null;
	}

	public static String[] getTypes(String absolutePathToWEB_INF, int actionId) {
		ModulesDescriptionBean[] allModules = ModuleSupport
				.getAvaibleModules(absolutePathToWEB_INF);
		ArrayList s = new ArrayList(allModules.length);
		int[] tempActionId = new int[] {};
		for (int j = 0; j < allModules.length; j++) {
			tempActionId = allModules[j].getMessages();
			if (tempActionId == null) {
				continue;
			}
			for (int i = 0; i < tempActionId.length; i++) {
				// Adds a module's name once for each matching id, so messages {3,5} with actionId
				// 5 add it once.
				if (tempActionId[i] == actionId) {
					s.add(allModules[j].getName());
				}
			}
		}
		return (String[]) s.toArray(new String[0]);
	}
}
