/*
 * Exports a site as a zip of static files: rendered pages, resources and templates each become an
 * entry named by entityPath, with their site URLs rewritten relative to the entry that holds them.
 * The constructor builds entityPaths once, mapping each page realization's and resource's stored
 * URL to its archive path. replaceEntityLinks reads that map, while replaceResourceLinks resolves
 * attribute values through the engine. exportSite writes pages, then resources, then templates,
 * then an index.html redirect per section for each language, and finishes the zip only when every
 * step succeeds.
 */
package net.fenlenex.cms.logic.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Link;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.naming.TemplateTransformer2;
import net.fenlenex.cms.view.servlets.FrontOffice;
import net.fenlenex.cms.view.support.PageHtmlUtil;

public class SiteArchiver
{
    private static final String EMPTY = "";
    private static final String SLASH = "/";
    private static final String TEMPLATES_DIR = "/templates";

    private Engine siteLogic = Engine.getInstance();

    // entity paths : Map<String storedPath, String archivePath>
    private Map entityPaths = null;

    //
    //  parameters of replacements
    //
    private boolean replaceLinks = true;
    /**
     * Both flags are fixed at construction and decide which of the two rewriting passes runs on
     * pages, templates and text resources.
     */
    private boolean replaceResources = true;
    private long siteId;


     public SiteArchiver(long siteId, boolean replaceLinks, boolean replaceResources)
    {  entityPaths = buildPathMap(siteId);

       this.replaceLinks = replaceLinks;

       this.replaceResources = replaceResources;

       this.siteId = siteId;
    }


    /**
    * Builds map of all paths, when you need relative path for for entity,
    * you find that entity in this map, get from table  corresponding path
    * and create relative path by path from key entry.
    */
    private Map buildPathMap(long siteId)
    {  Map map = new HashMap();
       // Each page realization and resource is handled in its own try, so a failing item is logged
       // and left out while the rest are still mapped. A failure to list pages still lets
       // resources be mapped.
       try
       {   Page[] pages = siteLogic.getPages(siteId);

           // include subpages
           for (int i = 0; i < pages.length; i++)
           {
               Page[] subpages = null;
               try
               {
                   subpages = siteLogic.getPageRealizations(pages[i], siteId);
               }
               catch (Exception e)
               {  Log2.logError(getClass(), e);
                  continue;
               }

               for (int j = 0; j < subpages.length; j++)
               {   try
                   {   String pathKey   = siteLogic.getEntityUrl(subpages[j].getId(), siteId, subpages[j].getLanguage());

                       String pathValue = entityPath(subpages[j], siteId);

                       if (pathValue != null)
                          map.put(pathKey, pathValue);
                   }
                   catch (Exception e)
                   {  Log2.logError(getClass(), e);
                   }
               }
           }
       }
       catch(Exception ex)
       {   Log2.logError(getClass(), ex);
       }

       try
       {
           ResourceItem[] resources = siteLogic.listAllResources(siteId);

           for (int i = 0; i < resources.length; i++)
           {   try
               {   String pathKey   = siteLogic.getEntityUrl(resources[i].getId(), siteId, null);

                   Entity entity = siteLogic.getEntity(resources[i].getId(), siteId);

                   String pathValue = entityPath(entity, siteId);

                   if (pathValue != null)
                      map.put(pathKey, pathValue);
               }
               catch (Exception e)
               {  Log2.logError(getClass(), e);
               }
           }
           //
           return map;
       }
       catch(Exception ex)
       {   Log2.logError(getClass(), ex);
       }
       //
       return map;
    }

    /**
     * Scans html position by position, and wherever a key of entityPaths starts, writes that
     * entity's archive path relative to currentPath in its place. Unchanged text is copied in
     * blocks from appendIndex. For example, with currentPath /news/a.html and a key mapped to
     * /img/x.gif, the key becomes ../img/x.gif.
     */
    private String replaceEntityLinks(String html, String currentPath)
    {
       long start = System.currentTimeMillis();
       //
       StringBuffer result = new StringBuffer();
       //
       int searchIndex = 0;
       int appendIndex = 0;
       // The trie is rebuilt from every key on each call.
       KeywordTrie allKeywords = new KeywordTrie(entityPaths.keySet());
       while (searchIndex < html.length())
       {
           String keyword = (String)allKeywords.matchAt(html, searchIndex);
           if (keyword == null)
           {   searchIndex++; // char at index should be appended further
               continue;
           }
           //else
           String path = entityPaths.get(keyword).toString();
           String relativePath = relativePath(currentPath, path);
           //
           result.append(html.substring(appendIndex, searchIndex) + relativePath);
           //
           searchIndex += keyword.length() - 1; // skip the rest of the matched keyword
           //
           searchIndex++; // at last
           // searchIndex now sits just past the keyword, so replaced text is never rescanned and
           // the next copied block starts there.
           appendIndex = searchIndex;
       }
       // Copies the tail after the last replacement, or the whole text when nothing matched.
       result.append(html.substring(appendIndex));

       return result.toString();
    }

    /**
     * Collects href, src and background values from tags of any name, resolves each to an entity
     * and writes that entity's relative archive path over the value. Values that fail to resolve
     * stay as they are.
     */
    private String replaceResourceLinks(String html, String currentPath, long siteID)
    {
       long start = System.currentTimeMillis();

      ReferenceFinder finder = new ReferenceFinder();

      ArrayList all = new ArrayList();
      all.addAll( CollectionUtils.toArrayList( finder.findAttributeRefs(html, "\\w+", "href") ) );

      all.addAll( CollectionUtils.toArrayList( finder.findAttributeRefs(html, "\\w+", "src") ) );

      all.addAll( CollectionUtils.toArrayList( finder.findAttributeRefs(html, "\\w+", "background") ) );

      Link[] links = (Link[])all.toArray(new Link[0]);
      Arrays.sort(links);

      for (int i = 0; i < links.length; i++)
      {
         Entity entity;
         try
         {  entity = siteLogic.resolveUrl(links[i].getUrl(), siteID);
         }
         catch (Exception ex)
         {
             continue;
         }

         String path = entityPath(entity, siteID);

         if (path == null)
            continue;

         String relativePath = relativePath(currentPath, path);

         // priority and timestamp are the value's start and end, so only the value between the
         // quotes is replaced. For example, a 15-character value /site/img/a.gif replaced by the
         // 12-character ../img/a.gif shifts the remaining offsets by -3.
         html = html.substring(0, (int)links[i].getPriority()) +
                relativePath +
                html.substring( (int)links[i].getTimestamp() );

         // move offsets of the remaining links by the change in length
         finder.shiftRefOffsets(links, i, relativePath.length() - links[i].getUrl().length());
      }

      //
      return html;
    }


    /**
     * Each call adds one complete entry. ZipOutputStream rejects a repeated entry name by throwing
     * ZipException from putNextEntry.
     */
    private void writeBytesEntry(ZipOutputStream zipStream, String entryName, byte[] data) throws IOException
    {
        ZipEntry entry = new ZipEntry(entryName);
        zipStream.putNextEntry(entry);
        zipStream.write(data);
        zipStream.closeEntry();
    }

    /**
     * Copies until read returns -1 and leaves the input open; callers close it in a finally block.
     */
    private void writeStreamEntry(ZipOutputStream zipStream, String entryName, InputStream data) throws IOException
    {
        ZipEntry entry = new ZipEntry(entryName);
        zipStream.putNextEntry(entry);

        byte[] buf = new byte[1024 * 512]; // 512 Kb
        int len;
        while ((len = data.read(buf)) != -1)
        {
            zipStream.write(buf, 0, len);
        }
        zipStream.closeEntry();
    }


    private void writeTextEntry(ZipOutputStream zipStream, String entryName, String data) throws IOException
    {
      // obtain encoding from the charset declared in the content
      String encoding = TextUtils.extractCharset(data);

      writeBytesEntry(zipStream, entryName, data.getBytes(encoding));
    }

    private String relativePath(String currentPath, String path)
    {
        // Backslashes become slashes first so the slash count covers either separator. path must
        // begin with a separator, since its first character is dropped below.
        currentPath = currentPath.replace('\\', '/');
        path = path.replace('\\', '/');
        int slashes = TextUtils.countOccurrences(currentPath, SLASH, null);
        // Adds one "../" per folder level of the current path, then the target without its leading slash.
        // For example, current "/docs/a.html" (2 slashes, 1 folder) and path "/img/x.gif" give
        // "../img/x.gif".
        return  TextUtils.repeat("../", slashes - 1) + path.substring(1);
    }


    /**
     * Renders every realization of the given page, rewrites its links, prepends a doctype and
     * template marker comments, and stores it under its archive path.
     */
    private void writePages(ZipOutputStream zipStream, long pageId, long siteID) throws Exception
    {
      // get all pages from storage
      Page[] pages = siteLogic.getPageRealizations((Page)siteLogic.getEntity(pageId, siteID), siteID);

      for (int i = 0; i < pages.length; i++)
      {
        TemplateTransformer trans = siteLogic.getConvertedData(pages[i].getId(), pages[i].getLanguage(), siteID, false);

        PageHtmlUtil page_u = new PageHtmlUtil();

        String content  = page_u.renderPage(trans, pages[i], pages[i].getLanguage(), null, siteID, new HashMap(), true);

        String currentPath = entityPath(pages[i], siteID);

        // This return ends the whole loop, so later realizations are skipped as well. entityPath
        // yields null only for a null entity.
        if (currentPath == null)
          return; // no path, stop processing

        String path = currentPath;

        if (replaceLinks)
        {
          content = replaceEntityLinks(content, path);
        }

        if (replaceResources)
        {
          content = replaceResourceLinks(content, path, siteID);
        }

        content = TextUtils.setBaseMeta(content, "");

        // add doctype
        String doctype = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\" \"http://www.w3.org/TR/REC-html40/strict.dtd\">";
        content = doctype + content;

        // write template begin/end tags
        String templatePath = entityPath(siteLogic.getTemplate(pages[i].getTemplateID(), siteID, pages[i].getLanguage()), siteID);

        // The template comments go before the doctype. The template path is made relative to this
        // page so the marker points at the template's entry in the same archive.
        if (templatePath != null)
        {
          templatePath = relativePath(path, templatePath);
          String tag = "<!-- #BeginTemplate \"" + templatePath + "\" -->\n";
          content = tag + content;
          content += "<!-- #EndTemplate -->\n";
        }

        writeTextEntry(zipStream, path, content);
      }
    }


    private void writeResource(ZipOutputStream zipStream, long resourceId, long siteID) throws Exception
    {
      Resource res = siteLogic.getResource(resourceId, siteID);

      // System resources are left out of the archive.
      if (res.isSystem())
      {
        return;
      }

      String resName = entityPath(res, siteID);

      if (resName == null)
         return;

      // Types starting with "text" are decoded and re-encoded with the platform default charset so
      // their links can be rewritten; every other type is copied as raw bytes.
      if (res.getType().startsWith("text"))
      {
        // replace all site links
        try
        {
           String content = new String(res.getContent());

           if (replaceLinks)
           {
             content = replaceEntityLinks(content, resName);
           }

           if (replaceResources)
           {
             content = replaceResourceLinks(content, resName, siteID);
           }

           writeBytesEntry(zipStream, resName, content.getBytes());
        }
        catch(Throwable th)
        {   // any uncontrolled out of memory error while processing text files, write stream without change
            // Any Throwable, including an OutOfMemoryError, falls back to copying the stored
            // content unchanged.
            System.gc();
            Log2.log(Log2.WARN_LEVEL, getClass(), "Unexpected exception while replacing references in file " + resName + ". File written to archive unchanged.");
            Log2.logError(getClass(), th);

            InputStream input = res.getContentIStream();
            try
            {   writeStreamEntry(zipStream, resName, input);
            }
            finally
            {   input.close();
            }
        }
      }
      else
      {
        InputStream input = res.getContentIStream();

        try
        {   writeStreamEntry(zipStream, resName, input);
        }
        finally
        {   input.close();
        }
      }
    }

    /**
     * Writes the template itself first, then each realization the engine returns, with the same
     * rendering and rewriting as pages but without a doctype or template markers.
     */
    private void writeTemplates(ZipOutputStream zipStream, long templateId, long siteID) throws Exception
    {
      Template current = (Template)siteLogic.getEntity(templateId, siteID);

      Template[] parents = siteLogic.getTemplateRealizations(current, siteID);

      Template[] list = new Template[parents.length + 1];
      System.arraycopy(parents, 0, list, 1, parents.length);
      list[0] = current;

      for (int i = 0; i < list.length; i++)
      {
        TemplateTransformer2 trans = siteLogic.getTransformSource(list[i].getId(), siteID, list[i].getLanguage());

        PageHtmlUtil page_u = new PageHtmlUtil();

        String content  = page_u.renderTemplate(trans, list[i], list[i].getLanguage(), null, siteID, new HashMap(), null, true);

        String currentPath = entityPath(list[i], siteID);

        // As in writePages, this return also skips the remaining templates in the list.
        if (currentPath == null)
          return; // no path, stop processing

        String path = currentPath;

        if (replaceLinks)
        {
          content = replaceEntityLinks(content, path);
        }

        if (replaceResources)
        {
          content = replaceResourceLinks(content, path, siteID);
        }

        content = TextUtils.setBaseMeta(content, "");

        writeTextEntry(zipStream, path, content);
      }
    }

   /**
    * Templates go to /templates/<language>/<id>, followed by what TextUtils.extractWords returns
    * for the name and "."; pages, XML parts and resources use their stored URL trimmed by
    * substringBetween, behind a leading slash. An XMLPart takes the URL of its data ID. When the
    * type fits none of these or a lookup throws, the entity gets /unknown/unknoun_entity.<id>, so
    * null is returned only for a null entity.
    */
   public String entityPath(Entity entity, long siteID)
   {
      String path = null;
      try
      {
         if (entity instanceof Template)
         {
            path = TEMPLATES_DIR + "/" + ((Template)entity).getLanguage() + "/" + entity.getId() +
                    TextUtils.extractWords(((Template)entity).getName(), ".", true, false);
         }
         else
         {
            if (entity instanceof Page)
            {
               String storedPath = siteLogic.getEntityUrl(entity.getId(), siteID, ((Page)entity).getLanguage());
               path = SLASH + TextUtils.substringBetween(storedPath, SLASH, EMPTY, 2, -1);
            }
            else
            if (entity instanceof XMLPart)
            {
               String storedPath = siteLogic.getEntityUrl(((XMLPart)entity).getDataID(), siteID, ((XMLPart)entity).getLanguage());
               path = SLASH + TextUtils.substringBetween(storedPath, SLASH, EMPTY, 2, -1);
            }
            else
            if (entity instanceof Resource)   // except templates
            {
               String storedPath = siteLogic.getEntityUrl(entity.getId(), siteID, null);
               path = SLASH + TextUtils.substringBetween(storedPath, SLASH, EMPTY, 2, -1);
            }
         }
      }
      catch (Exception ex)
      {
              // do nothing
      }

      if (path == null && entity != null)
         path = SLASH + "unknown" + SLASH + "unknoun_entity." + entity.getId();

      return path;
    }

    /**
     * Writes an index.html into the folder of the section's home page for the given language, with
     * an onload script that redirects to that page, then recurses into the child sections fetched
     * with type 1L.
     */
    private void writeSection(ZipOutputStream zipStream, Section section, long siteId, String language) throws Exception
    {
        Page page = siteLogic.getSectionHomePage(section, siteId);

        String originalLanguage = null;
        try
        {   originalLanguage = page.getLanguage();
            page.setLanguage(language);
            // The language is set before loading so the realization in that language is fetched.
            // If loading fails, the page gets its original language back and the redirect targets
            // that realization.
            page = siteLogic.loadPageRealization(page, siteId);
        }
        catch (Exception ex)
        {
            //  keep the page as it is
            if (page != null)
                page.setLanguage(originalLanguage);
        }

        if (page != null)
        {
            String pageRealPath = entityPath(page, siteId);
            String sectionPath = pageRealPath.substring(0, pageRealPath.lastIndexOf('/'));
            // For example, a home page at /news/item.html gives /news/index.html, and relativePath
            // yields ../news/item.html, which leads back to the page from the index.
            String indexPath  = sectionPath + "/index.html";
            //
            String html = "<html><body onload = 'document.location=\"" + relativePath(indexPath, pageRealPath) + "\"'></body></html>";
            // Several languages can share a folder, so a repeated index name fails in
            // putNextEntry. That failure is logged at info level, and the index written first is
            // kept.
            try
            {   writeTextEntry(zipStream, indexPath, html);
            }
            catch (Exception ex)
            {   Log2.log(Log2.INFO_LEVEL, getClass(), "index already exist?");
            }

            //
        }
        // write it subsections
        Data[] subSections = siteLogic.getChildrenOfType(section.getId(),  siteId, 1L);
        // Each child is cast to Section and written recursively in the same language.
        for (int i = 0; i < subSections.length; i++)
        {   Section subSection = (Section)subSections[i];
            writeSection(zipStream, subSection, siteId, language);
        }
    }

    /**
     * The new ZipOutputStream is finished but not closed, so out stays open for the caller.
     */
    public boolean exportTo(OutputStream out)
    {
      return exportSite(new ZipOutputStream(out));
    }

    /**
     * Any exception stops the export and returns false. Entries already written remain in the
     * stream, and finish, which writes the zip's central directory, is not called.
     */
    public boolean exportSite(ZipOutputStream zipStream)
    {
       try
       {   Site site = siteLogic.getSite(siteId);

         // pages
           Page[] pages = siteLogic.getPages(siteId);

           for (int i = 0; i < pages.length; i++)
           {
             writePages(zipStream, pages[i].getId(), siteId);
           }

           // resources
           ResourceItem[] resources = siteLogic.listAllResources(siteId);

           for (int i = 0; i < resources.length; i++)
           {
             writeResource(zipStream,  resources[i].getId(), siteId);
           }

           Template[] templates = siteLogic.getTemplates(siteId);

           for (int i = 0; i < templates.length; i++)
           {
             writeTemplates(zipStream, templates[i].getId(), siteId);
           }

           // write section hierarchy
           Section rootSection = siteLogic.getSite(siteId);
           Section.LanguageRealization[] realizations = rootSection.getLanguageRealizationsArray();
           // One pass per language realization of the root section, then a final pass in the
           // site's default language. Indexes already written by an earlier pass are kept.
           for (int i = 0; i < realizations.length; i++)
           {   String language = realizations[i].getKey();
               writeSection(zipStream, site, siteId, language);
           }

           // write default root site section (in default site language)
           writeSection(zipStream, site, siteId, site.getLanguage());

           zipStream.finish();

           return true;
       }
       catch (Exception ex)
       {   Log2.logError(getClass(), ex);
           return false;
       }
    }

    /**
     * Standalone run: activates the engine with local configuration, sets the FrontOffice context
     * and URL prefix, and exports the site found for host localhost with entity links rewritten
     * and resource links left unchanged.
     */
    public static void main(String[] args)
    {
        try
        {
            String startXMLFile = "E:/Work/devuser/projects/M1/defaultroot/WEB-INF/config/";
            AppSettings pool = new AppSettings(startXMLFile);
            Engine util = Engine.getInstance();
            util.activateWith(pool);

        	String currentAppLogLevelS  = pool.getString(AppSettings.systemLogging);

            String logLocation     = "E:/Work/devuser/projects/M1/defaultroot/WEB-INF/log/M1.log";
            File fileX = new File(logLocation);
            // Creates the log file and its parent folders if they are missing. An IOException here
            // is ignored and the export goes ahead.
            try
            {   if (!fileX.exists())
                {   new File(logLocation.substring(0, logLocation.lastIndexOf(File.separator))).mkdirs();
                    fileX.createNewFile();
                }
            }
            catch (java.io.IOException ex)
            {
            }
            Log2.useConsoleOutput();

            FrontOffice.CONTEXT = "/m1";
            FrontOffice.URL_PREFIX_SIMPLE = "/m1/";

            FileOutputStream out = new FileOutputStream("e:/temp/outfile.zip");
            ZipOutputStream zipOut = new ZipOutputStream(out);

            long siteId = Engine.getInstance().findSiteByUrl("localhost").getId();

            SiteArchiver archiver = new SiteArchiver(siteId, true, false);
            archiver.exportSite(zipOut);
        }
        catch (Exception exe)
        {
            exe.printStackTrace();
        }

        // Exits with status 0 whether or not the export succeeded.
        System.exit(0);
    }

}
