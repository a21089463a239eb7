/*
 * Walks a zip stream and stores each file entry as a Resource under one parent folder, building a
 * localized text report of any renames. prepareEntry fills in the name, filename, date and MIME
 * type, and importZip saves the result through the Engine singleton.
 */
package net.fenlenex.cms.logic;

import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.resource.MimeTypes;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class ZipImporter {

  /**
   * Imports zip file and returns report string.
   * @param zis   ZipInputStream which is reading from the file.
   * @param parent_id   Destination folder for imported files.
   */
  public static String importZip(ZipInputStream zis, long parent_id,
      long site_id, Locale loc) {
    StringBuffer res = new StringBuffer();
    BundleCache bc = new BundleCache();

    try {
      Engine engine = Engine.getInstance();

      ZipEntry ze;
      Resource resource;

      // Any exception inside the loop ends the import, and the entries still unread are skipped.
      while ((ze = zis.getNextEntry()) != null) {
        // Directory entries are skipped, so only file entries become resources.
        if (ze.isDirectory()) {
          continue;
        }

        resource = new Resource();
        // The resource content is the zip stream itself, positioned at the current entry, so it
        // must be consumed before getNextEntry moves on.
        resource.setContent(zis);
        // prepare entry: returns report
        res.append(prepareEntry(ze, parent_id, resource, loc));
        try {
          engine.saveResource(resource, site_id);
          
        }
        catch (DuplicateNameException ex) {
          // On a duplicate name, the text of a random double is put in front of the filename and
          // the save is tried once more; a second duplicate falls through to the outer catch.
          String oldname = "" + Math.random() + resource.getFilename();
          res.append(bc.getString(loc, "errors.errorfilename.1")
              + " <" + resource.getFilename() + "> "
              + bc.getString(loc, "errors.errorfilename.3") + " <" + oldname
              + ">\n");
          resource.setFilename(oldname);
          engine.saveResource(resource, site_id);
        }
      }
    }
    catch (Exception e) {
      // The report built so far is kept, and the localized error message is appended to it.
      Log2.logError(ZipImporter.class, e);
      res.append(bc.getString(loc, "errors.exception"));
    }
    return res.toString();
  }

  /**
   * Fills resource object with context string. Returns error report if it is
   * necessary.
   */
  private static StringBuffer prepareEntry(ZipEntry ze, long parent_id,
    Resource resource, Locale loc) {
    StringBuffer res = new StringBuffer();
    BundleCache bc = new BundleCache();

    resource.setParentId(parent_id);
    resource.setSystem(false);
    resource.setDate(ze.getTime());

    // Drops the path of folders inside the zip; for example, "docs/img/a.png" becomes "a.png".
    String name = ze.getName().substring(ze.getName().lastIndexOf("/") + 1);
    // The display name keeps the original text even when the filename is changed below.
    resource.setName(name);

    if (!TextUtils.isSafe(name)) {

      // An unsafe name is rebuilt from its words, keeping the listed punctuation characters, and
      // the rename is reported.
      String newname = TextUtils.extractWords(name, ".-=+~[]|()", true, true);
      res.append(bc.getString(loc, "errors.errorfilename.1") + " <" + name
          + "> " + bc.getString(loc, "errors.errorfilename.2") + " <" + newname
          + ">\n");
      name = newname;
    }
    // append an underscore to names with disabled extensions
    for (int i = 0; i < FrontOffice.dizabledExtensions.length; i++){
      // A name ending in a listed extension gets an underscore appended; for example, "run.exe"
      // becomes "run.exe_" if ".exe" is listed.
      if (name.toLowerCase().endsWith(FrontOffice.dizabledExtensions[i])) {
        String newname = name + "_";
        res.append(bc.getString(loc, "errors.errorfilename.1") + " <" + name
            + "> " + bc.getString(loc, "errors.errorfilename.2") + " <" + newname
            + ">\n");
        name = newname;
        
      } 
    }
    resource.setFilename(name);

    // The type comes from the original entry name, not from the renamed file, and is lowercased;
    // with no dot, lastIndexOf returns -1, so the whole name is used as the key.
    String type = (String) MimeTypes.getMimeTypes().get(
        ze.getName().substring(ze.getName().lastIndexOf(".")+1).toLowerCase());
    
    if (type == null) {
      resource.setType("unknown");
    }
    else {
      resource.setType(type);
    }
    return res;
  }
}
