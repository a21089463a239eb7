package net.fenlenex.cms.view.support;

import java.io.File;
import java.util.TreeSet;

/**
 * Lists the skins: the folders below the skins directory of the web root.
 */
public class SkinCatalog {
  /**
   * Subdirectory of the web root that holds one folder per skin.
   */
  public static final String SKIN_DIR = "skins";

  private SkinCatalog() {

  }

  /**
   * Returns the sorted names of the folders in the <code>skins</code> directory, except CVS
   * folders.
   *
   * @param webRoot real path of the web root
   * @return the skin names; empty when there is no skins directory
   */
  public static String[] getSkins(String webRoot) {
    File[] skinFolders = new File(webRoot + File.separator + SKIN_DIR).listFiles();
    TreeSet temp = new TreeSet();
    String[] result = new String[0];

    if (skinFolders != null) {
      for (int i = 0; i < skinFolders.length; i++) {
        if (skinFolders[i].isDirectory() && !skinFolders[i].getName().equals("CVS")) {
          temp.add(skinFolders[i].getName());
        }
      }
    }

    result = new String[temp.size()];
    temp.toArray(result);
    return result;
  }
}
