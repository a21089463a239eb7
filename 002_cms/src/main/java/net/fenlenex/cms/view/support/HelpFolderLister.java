package net.fenlenex.cms.view.support;

import java.io.File;
import java.util.TreeSet;

/**
 * Lists the folders below the help directory
 */
public class HelpFolderLister {
  /**
   * Subdirectory name appended to the given base path.
   */
  public static final String HELP_DIR = "help";
  
  private HelpFolderLister() {
    
  }
  
  /**
   * Checks whether a folder named <code>lang</code> exists under the
   * <code>help</code> directory below <code>pathToHelpDir</code>.
   * @param pathToHelpDir path to <code>help</code> directory, where folders with help resources live 
   * @param lang directory name to find
   * @return <code>true</code> if such a folder exists
   */
  public static synchronized boolean hasHelpFolder(String pathToHelpDir, String lang) {
    // The match is exact and case-sensitive. The directory is rescanned on every call.
    boolean result = false;
    String[] helpFolders = listHelpFolders(pathToHelpDir);
    for (int i = 0; i < helpFolders.length; i++) {
      if (lang.equals(helpFolders[i])) {
        result = true;
        break;
      }
    }
    return result;
  }
  
  /**
   * Returns the sorted names of directories that reside in the <code>help</code> directory,
   * except CVS folders.
   *  
   * @param pathToHelpDir path to <code>help</code> directory, where folders with help resources live 
   * @return a <code>String</code> array of folders names.
   */
  public static synchronized String[] listHelpFolders(String pathToHelpDir) {
    // Both methods are static synchronized, sharing the class lock. hasHelpFolder re-enters it
    // through this call.
    String helpFullQualifyPath = pathToHelpDir + File.separator + HELP_DIR;
  
    File[] helpFolders = new File(helpFullQualifyPath).listFiles();
    // The TreeSet both sorts the names in natural String order and removes duplicates.
    TreeSet temp = new TreeSet();
    String[] result = new String[0];
    
    for (int i = 0; i < helpFolders.length; i++) {
      // we need only folders 
      if (helpFolders[i].isDirectory()) {
        // accept all but CVS folders
        if (!helpFolders[i].getName().equals("CVS")) {
          temp.add(helpFolders[i].getName());
        }
      }
    }

    // Sized from the set, so no matching folders yields an empty array rather than null.
    result = new String[temp.size()];
    temp.toArray(result);
    return result;
  }
}
