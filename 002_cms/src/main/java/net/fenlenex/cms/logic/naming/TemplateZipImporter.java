/*
 * Imports templates and the files they reference. The stream constructor reads a ZIP in one pass,
 * storing each non-.dwt entry as a Resource or reusing a matching stored one, optionally rewriting
 * links inside its HTML, JavaScript and CSS resources, and then converts each .dwt entry through
 * EditableXslBuilder into a stylesheet and a body whose references point at engine URLs. The
 * string constructor does the same for one template, building resource URLs from ids found by file
 * name. Both run under the Engine singleton's lock and append to four parallel lists read through
 * the getters.
 */
package net.fenlenex.cms.logic.naming;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Link;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ImportException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.DependencyFinder;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.ReferenceFinder;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.MimeTypes;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Imports template related zip file.
 */
public class TemplateZipImporter
{
    /**
     * Parallel lists filled by the constructors: index i of sources, names, processedSources and
     * bodies belongs to the same template.
     */
    Vector sources  = new Vector();
    Vector names    = new Vector();
    Vector bodies   = new Vector();
    Vector processedSources = new Vector();
    /**
     * Returned by getResource; no code here changes it after this id-0 construction.
     */
    Resource resource = new Resource(0);

    /**
   * Creates a relative path string (as it shoud be used from links from x file to y file)
   * @param x String a slash-separated path
   * @param y String a slash-separated path
   * @return the relative path
   */
    public static String relativize(String x, String y)
  {String head = x.substring(0, x.indexOf("/") +1);
   // Drops leading directory segments both paths share; head is x's first segment with its slash.
   // E.g. x "site/img/a.gif" and y "site/index.html": "site/" is stripped and the loop ends at
   // "img/", giving "img/a.gif".
   while(y.startsWith(head))
    {x = x.substring(head.length());
     y = y.substring(head.length());
     head = x.substring(0, x.indexOf("/") +1);
     // Ends once x has no slash left, since the empty head would match every y.
     if(head.length() == 0) break;
     }

   // Adds one "../" per slash left in y: x "img/a.gif" with y "pages/index.html" becomes
   // "../img/a.gif".
   for(int listPos = y.indexOf("/"); listPos != -1; listPos = y.indexOf("/", listPos + 1))
    {x = "../"+x;
     }

   return x;
   }

    /**
     * For each file key in resourceTable, works out the key's path relative to the file called
     * name and replaces every plain-text occurrence of that path in input with the engine's entity
     * URL for the key's resource.
     */
    public String replaceResourceLinks(Hashtable resourceTable, String input,
                                     long siteId, String ampToken,
                                     String name, String targetBase)
            {
    Enumeration names = resourceTable.keys();

    while(names.hasMoreElements())
    {
      String linkExample = (String)names.nextElement();
      // Keys ending in a slash are directory entries and are skipped.
      if(linkExample.endsWith("/")) continue;

      Resource r = (Resource)resourceTable.get(linkExample);
      linkExample = relativize(linkExample, name);


      // An empty relative path would match at every index, so it is skipped.
      if(linkExample.length() == 0) continue;

      // Plain substring search, so matches are not limited to attribute values.
      int boundary = input.indexOf(linkExample);

      while(boundary != -1)
      {
        try
        {
          String newExample = Engine.getInstance().getEntityUrl(r.getId(), siteId, null);

          input = input.substring(0, boundary) +newExample +
                  input.substring(boundary+linkExample.length());
          // The search resumes beyond the inserted URL, so the new text is not rescanned.
          boundary = input.indexOf(linkExample, boundary+1 + newExample.length());
        }
        catch (Exception ex)
        {
          // If no URL can be built, this occurrence stays as it is and the search moves one
          // character on.
          boundary = input.indexOf(linkExample, boundary + 1);
        }
      }
    }
    return(input);
  }

    /**
     * Resolves each img src, link href, background attribute on any tag and script src in input
     * against the ZIP entries, relative to entry's folder, and replaces the reference text with
     * the engine URL of the matching resource, or of id 0 when none matches. Each Link's priority
     * is read as the reference's start offset and its timestamp as its end offset.
     */
    private String rewriteUrls(String input, ZipEntry entry,
            Hashtable resLookup, long siteId)
    {
        ReferenceFinder refFinder = new ReferenceFinder();
        String output = input;
        Vector links = new Vector();

        CollectionUtils.addAllTo(links, refFinder.findTagRefs(output, "img", "src", false));
        CollectionUtils.addAllTo(links, refFinder.findTagRefs(output, "link", "href", false));
        CollectionUtils.addAllTo(links, refFinder.findTagRefs(output, "\\w+", "background", false));
        CollectionUtils.addAllTo(links, refFinder.findTagRefs(output, "script", "src", false));
        Link[] linkArray = new Link[links.size()];
        // The TreeSet orders links by their natural ordering and keeps one of any that compare
        // equal; they are then handled in that order.
        TreeSet tree = new TreeSet(links);

        Vector linksVector = new Vector();
        linksVector.addAll(tree);
        linksVector.toArray(linkArray);

        for (int i = 0; i < linkArray.length; i++)
        {
            String url = linkArray[i].getUrl();

            // Absolute http and https URLs are left unchanged, in any letter case and ignoring
            // surrounding spaces.
            if(url.trim().toLowerCase().startsWith("http:") || url.trim().toLowerCase().startsWith("https:")) continue;
            Entity foundEntity = findResource(entry, url, resLookup);
            if(foundEntity == null)
            {
                foundEntity = new Resource();
                foundEntity.setId(0);
            }
            int lengthBefore = output.length();
            try{
                output = output.substring(0, (int)linkArray[i].getPriority()) +
            Engine.getInstance().getEntityUrl(foundEntity.getId(), siteId, null) +
            output.substring((int)linkArray[i].getTimestamp());
                // Later entries' offsets move by the length change: replacing a 10-character
                // reference with a 30-character URL shifts entries i+1 onward 20 characters right.
                refFinder.shiftRefOffsets(linkArray, i+1, output.length() - lengthBefore);
            }
            catch(Exception ex)
            {Log2.logError(getClass(), ex);}
        }
        return(output);
    }

    /**
     * Same replacement as rewriteUrls, but links come from findTagRefsByPattern and are ordered
     * with Arrays.sort, so links that compare equal are all kept and handled.
     */
    private String rewriteUrlsSorted(String input, ZipEntry entry, Hashtable resLookup, long siteId)
  {
      ReferenceFinder refFinder = new ReferenceFinder();
      String output = input;
      Vector links = new Vector();

      CollectionUtils.addAllTo(links, refFinder.findTagRefsByPattern(output, "img", "src", false));
            CollectionUtils.addAllTo(links, refFinder.findTagRefsByPattern(output, "link",
                    "href", false));
            CollectionUtils.addAllTo(links, refFinder.findTagRefsByPattern(output,
                    "\\w+", "background", false));
            CollectionUtils.addAllTo(links,
                    refFinder.findTagRefsByPattern(output,
                    "script",
                    "src", false));
      Link[] linkArray = new Link[links.size()];

      links.toArray(linkArray);
      Arrays.sort(linkArray);

      for(int i=0; i< linkArray.length; i++)
      {
        if(i >= linkArray.length) continue;
        String url = (linkArray[i]).getUrl();
        if(url.trim().toLowerCase().startsWith("http:") || url.trim().toLowerCase().startsWith("https:")) continue;
        Entity foundEntity = findResource(entry, url, resLookup);
        if(foundEntity == null)
        {
          foundEntity = new Resource();
          foundEntity.setId(0);
        }

        int lengthBefore = output.length();

        try{
          output = output.substring(0, (int)linkArray[i].getPriority()) +
                  Engine.getInstance().
                  getEntityUrl(foundEntity.getId(),siteId, null) +
                  output.substring((int)linkArray[i].getTimestamp());
        }
        catch(Exception ex)
        {Log2.logError(getClass(), ex);}

          // Runs even when building the URL failed; output is unchanged then, so the shift is
          // zero.
          refFinder.shiftRefOffsets(linkArray, i+1,  output.length() - lengthBefore);
      }
      return(output);
  }

    /**
     * Stores the ZIP's files as resources and turns its .dwt entries into templates. rewriteLinks
     * looks for an existing resource by part of the entry name, replaceLinksDestructive by the
     * entry's bytes, and replaceLinks rewrites links inside stored HTML, JavaScript and CSS once
     * every entry is stored. ZIP format errors and other failures are logged and rethrown as
     * ImportException with the cause; an archive with no entries fails with "No files in ZIP".
     */
    public TemplateZipImporter(InputStream source, long siteId, long folderId,
            boolean rewriteLinks, boolean replaceLinks,
            boolean replaceLinksDestructive, String mimeTypeZip, long parentId)
            throws IOException, ImportException, DatabaseException, CacheException
    {
        // The Engine singleton's monitor is held for the whole import, serializing it with other
        // code that locks the same object, such as TemplateTransformer.
        synchronized (Engine.getInstance())
        {
            ZipInputStream zipper = new ZipInputStream(source);
            ZipEntry zip = null;

            Vector resources = new Vector();
            Vector resourceNames = new Vector();
            int fileCount = 0;
            Vector zippedTemplates = new Vector();
            Vector allEntries = new Vector();
            Engine eng = Engine.getInstance();
            Resource newRes = null;
            // zip entry -> resource
            Hashtable resourceTable = new Hashtable();

            // entry name -> resource
            Hashtable resourceTableNames = new Hashtable();

            try
            {
                // First pass, in archive order: every entry is counted, directories stop there,
                // .dwt entries are set aside and all others become resources.
                while ((zip = zipper.getNextEntry()) != null)
                {
                    try
                    {
                        fileCount++;
                        allEntries.add(zip);

                        if(zip.isDirectory())
                        {
                            continue;
                        }

                        // Reads the current entry fully into memory; this must happen before the
                        // next getNextEntry call moves the stream on.
                        byte[] content = readEntryBytes(zipper, zip);

                        if(zip.getName().endsWith(".dwt"))
                        {
                            // The template bytes travel in the entry's extra field to the second
                            // pass below.
                            zip.setExtra(content);
                            zippedTemplates.add(zip);
                            continue;
                        }

                        // Reset so a resource found for the previous entry is never reused for
                        // this one.
                        newRes = null;

                        // A lookup is made when either flag is set; whichever flag is off passes
                        // null for its criterion.
                        if(replaceLinksDestructive | rewriteLinks)
                        {
                            String type = (String)MimeTypes.getMimeTypes().get(zip.getName().substring(zip.getName().lastIndexOf(".")+1).toLowerCase());
                            if(type == null) type = "unknown";

                                Object mustRestoreType = null;

                                Entity ent = eng.findResource(rewriteLinks?TextUtils.substringBetween(zip.getName(), "/", "", -1, -1):null,
                                                                          replaceLinksDestructive?content:null,
                                                                          siteId, parentId);
                                if(ent != null)
                                {
                                    newRes = eng.getResource(ent.getId(), siteId);
                                }

                            if(newRes != null)
                            {
                                // A found resource's stored bytes replace the entry's bytes, which
                                // are then attached to the entry.
                                content = newRes.getContent();
                            }
                        }

                        try
                        {
                            // ZipEntry.setExtra rejects data over 65535 bytes; such an entry keeps
                            // no extra data.
                            zip.setExtra(content);
                        }
                        catch(Exception ex){zip.setExtra(null);}

                        // Only entries with no matching stored resource are saved as new
                        // resources.
                        if(newRes == null)
                        {
                            newRes = new Resource(0, content);
                            newRes.setParentId(parentId);

                            newRes.setParentId(parentId);

                            newRes.setSystem(false);
                            newRes.setDate(zip.getTime());
                            // The name is the last path segment, e.g. "img/logo.gif" gives
                            // "logo.gif".
                            newRes.setName(zip.getName().substring(zip.getName().lastIndexOf("/") +1));
                            newRes.setFilename(TextUtils.extractWords(zip.getName().
                                    substring(zip.getName().lastIndexOf("/") + 1),
                                    ".-=+~[]|()", true, true));

                            // A name ending with any listed extension gains a trailing underscore
                            // per match, so it no longer ends with that extension.
                            for(int i=0; i<FrontOffice.dizabledExtensions.length; i++)
                            {
                                if (newRes.getName().toLowerCase().endsWith(FrontOffice.dizabledExtensions[i]))
                                {
                                    newRes.setName(newRes.getName()+"_");
                                }
                            }

                            // The MIME type is looked up by the lowercased text after the last
                            // dot, e.g. "Style.CSS" uses "css"; a path without a dot uses the
                            // whole path, and an unlisted key gives "unknown".
                            String type = (String)MimeTypes.getMimeTypes().get(zip.getName().substring(zip.getName().lastIndexOf(".")+1).toLowerCase());
                            if(type == null) newRes.setType("unknown");
                            else newRes.setType(type);


                            try
                            {
                                eng.saveResource(newRes, siteId);
                            }
                            catch(DuplicateNameException ex)
                            {
                                // On a name clash, the last six characters of a random number's
                                // text go before the filename's last dot, or at its end if it has
                                // none, e.g. "logo.gif" becomes "logo", six characters, then
                                // ".gif"; a second clash is not caught here and ends the import as
                                // an ImportException.
                                String randomText = ""+Math.random();
                                String newName = randomText.substring(randomText.length()-6);

                                String filename = newRes.getFilename();
                                if(filename.indexOf('.') != -1)
                                {
                                    filename = TextUtils.insertAt(filename, newName, filename.lastIndexOf('.'));
                                }
                                else
                                {
                                    filename += newName;
                                }
                                newRes.setFilename(filename);
                                eng.saveResource(newRes, siteId);
                            }
                        }

                        // Both tables map to the same resource, new or reused: one keyed by entry
                        // name for link replacement, one by the ZipEntry for URL rewriting in
                        // templates.
                        resourceTableNames.put(zip.getName(), newRes);
                        resourceTable.put(zip, newRes);
                        // Only JavaScript, HTML and CSS resources get link replacement;
                        // resourceNames keeps each one's entry name at the same index.
                        if(newRes.getType().equals("text/javascript") |
                                newRes.getType().equals("text/html") |
                                newRes.getType().equals("text/css"))
                        {
                            resources.add(newRes);
                            resourceNames.add(zip.getName());
                        }
                    }

                    catch(IOException ex)
                    {
                        // An IOException while handling one entry is logged and the loop goes on
                        // to the next entry.
                        Log2.logError(getClass(), ex);
                    }
                }
                // Runs after the loop so every entry's resource is already in resourceTableNames.
                if(replaceLinks)
                {
                    for(int i=0; i<resources.size(); i++)
                    {
                        Resource r = (Resource)resources.get(i);
                        // Content is decoded with the platform default charset, links are replaced
                        // relative to the resource's own entry name, and the result is stored as
                        // UTF-8 bytes.
                        r.setContent(replaceResourceLinks(
                                resourceTableNames,
              new String(r.getContent()),
              siteId, "&", (String)resourceNames.get(i),
              FrontOffice.CONTEXT+"/"
              ).getBytes("UTF-8"));
                        try
                        {
                // An update failure is only logged; the resource's dependencies are still saved
                // below.
                eng.updateResource(r, siteId, folderId, mimeTypeZip);
                        }
                        catch(Exception ex)
                        {
                Log2.log(Log2.WARN_LEVEL, getClass(), "Resource "+r.getName()+" caused exception at update:");
                Log2.logError(getClass(), ex);
                        }



                        eng.saveDependencies(r.getId(), DependencyFinder.collectResourceIds(r, siteId), siteId);
                    }
                }
                // fileCount includes directory and .dwt entries, so only an archive with no
                // entries at all fails here.
                if(fileCount == 0)
                {
                    throw new ImportException("No files in ZIP");
                }
            }
            catch(ZipException ex)
            {
                Log2.logError(getClass(), ex);
                throw new ImportException(ex.toString(), ex);
            }
            catch (ImportException ex)
            {
                // no files: the caller tells the user
                throw ex;
            }
            catch (Exception e)
            {
                // Any other failure is logged and wrapped with its cause.
                Log2.logError(getClass(), e);
                throw new ImportException(e.toString(), e);
            }
            // Second pass: templates are converted only after all resources exist, so their
            // references can resolve.
            for (int j = 0; j < zippedTemplates.size(); j++)
            {
                Object templateExtension = null;
                String content;

                try
                {
                    // Decodes using the charset named inside the text itself, found in a
                    // default-charset decoding; if that fails, the platform default is used.
                    content = new String( ( (ZipEntry)zippedTemplates.get(j)).getExtra(),
                                         TextUtils.extractCharset(new String(
                        ( (ZipEntry)zippedTemplates.get(j)).getExtra())));
                }
                catch(Exception ex)
                {
                    content = new String( ( (ZipEntry)zippedTemplates.get(j)).getExtra());
                }

                // The charset declaration is set to UTF-8 before parsing.
                content = TextUtils.setCharsetMeta(content, "UTF-8");

                sources.add(content);

                String templateName = ( (ZipEntry)zippedTemplates.get(j)).getName();

                // A name rejected by checkTemplateName is prefixed with the current millisecond
                // count and an underscore, e.g. "main.dwt" becomes that count, "_" and "main.dwt".
                if(!eng.checkTemplateName(templateName, -System.currentTimeMillis(), siteId))
                {
                    templateName = ""+System.currentTimeMillis()+"_"+templateName;
                }
                Object baseifiedXslt = null;
                EditableXslBuilder builder;
                try
                {
                    builder = new EditableXslBuilder(content, templateName);
                }
                catch (Exception e)
                {
                    // A template that cannot be parsed is skipped, and its source is removed again
                    // so the four lists stay the same length.
                    Log2.logRoot("Error parsing template:"+templateName+";skipping template");
                    sources.remove(content);
                    continue;
                }

                String xslContent = builder.getStylesheet();

                String body = builder.getTemplate();

                // Body references resolve against the ZIP entries relative to the template's own
                // folder.
                body = rewriteUrls(body, (ZipEntry)zippedTemplates.get(j),
                                   resourceTable, siteId);
                if(replaceLinks)
          body = replaceResourceLinks(resourceTableNames, body,
                                      siteId, "<_amp_tag_/>",
                                      templateName, FrontOffice.CONTEXT+"/");

                // The stylesheet goes through the sorted rewrite, then the optional name-based
                // replacement.
                xslContent = rewriteUrlsSorted(xslContent, (ZipEntry)zippedTemplates.get(j),
                                   resourceTable, siteId);
                if(replaceLinks)
          xslContent = replaceResourceLinks(resourceTableNames, xslContent,
                                      siteId, "&amp;",
                                      templateName, FrontOffice.CONTEXT+"/");

                // These three lists grow together, matching the source added above.
                names.add(templateName);
                processedSources.add(xslContent);
                bodies.add(body);
            }
        }
    }

    /**
     * Copies the current entry in 8 KB chunks; read returns -1 at the end of this entry, not of
     * the whole archive.
     */
    private byte[] readEntryBytes(ZipInputStream zipper, ZipEntry zip) throws java.io.IOException
  {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int read;

    while ((read = zipper.read(buffer, 0, buffer.length)) != -1)
    {
      content.write(buffer, 0, read);
    }
    return(content.toByteArray());
    }

    /**
     * Resolves url against entry's folder and returns the resource whose ZipEntry name equals the
     * result, or null. Each leading "../" drops one folder, and at the archive root further ones
     * are just removed. E.g. entry "tpl/main.dwt" with "../img/a.gif": path "tpl/" becomes "",
     * giving "img/a.gif".
     */
    Resource findResource(ZipEntry entry, String url, Hashtable resLookup)
  {
    url = url.trim();
        String path = entry.getName().
                                  substring(0,
                                             entry.getName().lastIndexOf("/")+1);

        String pathHead = "";

        while (url.startsWith("../"))
        {
            url = url.substring(3);
            if(path.length() == 0) continue;
            pathHead = path.substring(0, path.substring(0, path.length() - 1).
                                      lastIndexOf("/") + 1);
            path = pathHead;
        }

    path = path+url;
    Enumeration resEnum = resLookup.keys();

    // Linear scan over all entries, comparing names exactly and case-sensitively.
    while(resEnum.hasMoreElements())
    {
      ZipEntry ze = (ZipEntry)resEnum.nextElement();
      if(ze.getName().equals(path))
      {
        return((Resource)resLookup.get(ze));
      }
    }
    return(null);
    }

    /**
     * Builds one template from input without a ZIP. Stylesheet and body references are replaced by
     * the context path plus "/resource/id", the resource id, "_sid" and the site id, e.g. id 42 in
     * site 3 gives "/resource/id42_sid3" after the context. With searchByName the id comes from a
     * resource found by the reference's last path segment; otherwise, or when none is found, it is
     * 0.
     */
    public TemplateZipImporter(String input, String sourceLocation,
                       long siteId, boolean searchByName,
                                                     long parentId) throws ResourceStoreException, DatabaseException
    {
    synchronized(Engine.getInstance())
    {
    String content = TextUtils.setCharsetMeta(input, "UTF-8");

    ReferenceFinder refFinder = new ReferenceFinder();
    EditableXslBuilder builder = new EditableXslBuilder(content, sourceLocation);

    String xslContent = builder.getStylesheet();
    String body = builder.getTemplate();

    Vector links = new Vector();
    CollectionUtils.addAllTo(links,
                      refFinder.findTagRefsByPattern(xslContent,
                                                  "img",
                                                  "src", false));
        CollectionUtils.addAllTo(links,
                      refFinder.findTagRefsByPattern(xslContent,
                                                  "link",
                                                  "href", false));
        CollectionUtils.addAllTo(links,
                                 refFinder.findTagRefsByPattern(xslContent,
                                                  "\\w+",
                                                  "background", false));
        CollectionUtils.addAllTo(links,
                                 refFinder.findTagRefsByPattern(xslContent,
                                                  "script",
                                                  "src", false));

    Link[] linkArray = new Link[links.size()];
        // Stylesheet references are ordered by a TreeSet, which keeps one of any that compare
        // equal; body references below are sorted with all of them kept.
        TreeSet tree = new TreeSet(links);

        Vector linksVector = new Vector();
        linksVector.addAll(tree);

        linksVector.toArray(linkArray);

    Vector bodyLinks = new Vector();
    CollectionUtils.addAllTo(bodyLinks,
                      refFinder.findTagRefs(body,
                                                  "img",
                                                  "src", false));
        CollectionUtils.addAllTo(bodyLinks,
                      refFinder.findTagRefs(body, "link", "href", false));
        CollectionUtils.addAllTo(bodyLinks,
                                 refFinder.findTagRefs(body, "\\w+",
                                                       "background", false));
        CollectionUtils.addAllTo(bodyLinks,
                                 refFinder.findTagRefs(body,
                                                       "script",
                                                       "src", false));

    Link[] bodyLinkArray = new Link[bodyLinks.size()];
    bodyLinks.toArray(bodyLinkArray);
    Arrays.sort(bodyLinkArray);

    // One index walks both arrays; each array's offsets are shifted only by edits made to its own
    // text.
    for(int i=0; i< Math.max(linkArray.length, bodyLinkArray.length); i++)
    {
      long refId;
      Entity foundEntity = null;

      if(i < linkArray.length)
      {
                refId = 0;
          foundEntity = null;

          if(searchByName)
          {
            foundEntity = Engine.getInstance().findResource(
                      linkArray[i].getUrl().substring
                      (linkArray[i].getUrl().lastIndexOf("/") + 1), null, siteId, parentId);
          }
          if(foundEntity != null) refId = foundEntity.getId();


        int lengthBefore = xslContent.length();

        xslContent = xslContent.substring(0, (int)linkArray[i].getPriority()) +
                     FrontOffice.CONTEXT + "/resource/id" +
                     refId + "_sid"+siteId +
                     xslContent.substring((int)linkArray[i].getTimestamp());
        // Shifts the remaining stylesheet references by the length change, as in rewriteUrls.
        refFinder.shiftRefOffsets(linkArray, i+1, xslContent.length() - lengthBefore);
        }
      if(i < bodyLinkArray.length)
      {
          refId = 0;
          foundEntity = null;

        if(searchByName)
        {
          foundEntity = Engine.getInstance().findResource((bodyLinkArray[i]).getUrl().substring
                      ((bodyLinkArray[i]).getUrl().lastIndexOf("/") + 1), null, siteId, parentId);
        }
        if(foundEntity != null) refId = foundEntity.getId();
        int lengthBefore = body.length();
        body = body.substring(0, (int)bodyLinkArray[i].getPriority()) +
                     FrontOffice.CONTEXT + "/resource/id" +
                     refId + "_sid"+siteId +
                     body.substring((int)bodyLinkArray[i].getTimestamp());
        // Shifts the remaining body references by the length change of the body text.
        refFinder.shiftRefOffsets(bodyLinkArray, i+1, body.length() - lengthBefore);
      }
    }

    // Appends exactly one entry to each of the four parallel lists.
    sources.add(content);
    names.add(sourceLocation);

    processedSources.add(xslContent);
    bodies.add(body);
    }
    }


    /**
     * The getters return the live lists, not copies, so callers share them with this object.
     */
    public Vector getSources()
    {return(sources);
     }

    public Vector getBodies()
    {return(bodies);
     }

    public Vector getProcessedSources()
    {return(processedSources);
    }

    public Resource getResource()
    {return(resource);
     }

    public Vector getNames()
    {return(names);
     }


    public static void main(String[] args)
  {
    Object templateExtension = null;
  }

}
