/*
 * Imports uploaded templates: perform reads an Upload and builds a TemplateZipImporter, from text
 * decoded with the charset declared in the content when the upload has no filename, or from the
 * raw stream otherwise. For each imported template it saves the XSL and XML paths as Tokens, then
 * creates a Limits record and an XMLPart record holding the token ids. Next it creates the
 * Template pointing at those two records, writes the new template id back into both, saves its
 * dependencies and queues module and logger events. The order is required because each step needs
 * ids assigned by the save before it. An empty upload returns to the session "returnaction"; every
 * other error sets a "hint" ErrorBoxBean and returns to the template list.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.Upload;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ImportException;
import net.fenlenex.cms.logic.exception.LogicRuntimeException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.naming.TemplateZipImporter;
import net.fenlenex.cms.logic.util.DependencyFinder;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * <p>Upload a templates zip to database.</p>
 */
public class UploadtemplateAction extends Action {
  public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
          throws IOException, ServletException {
    HttpSession session = request.getSession();
    User user = (User)session.getAttribute("user");
    Locale locale = user.getLocale();
    long siteId = user.getSiteId();
    long authorId = user.getId();
    String sessionId = session.getId();
    Engine contentManager = Engine.getInstance();
    TemplateZipImporter importer = null;
    Upload upload = contentManager.readUpload(request);
    // With no upload there is no hint; the user simply goes back to the template list.
    if (upload == null) {
      return new Forward("/jsp/templates.do");
    }
    InputStream in = null;
    // These flags only record which upload fields are non-null, and they are passed on to the
    // importer to choose its replace behaviour.
    boolean useReplaceType = upload.getType()!=null;
    boolean useReplacePath = upload.getPath()!=null;
    boolean useReplaceName = upload.getFilename()!=null;
    boolean useReplaceUrl = upload.getUrl()!=null;
    long totalBytes = upload.getSize();
    try {
      if (upload.getSize() == 0) {
        BundleCache bundle = new BundleCache();
        String title = bundle.getString(locale, "errorbox.warning_title");
        String message = bundle.getString(locale, "errors.nosections");
        session.setAttribute("hint", new ErrorBoxBean( title, message));
        return new Forward(session.getAttribute("returnaction").toString());
      }
      // Without a filename the content is treated as a single text document rather than a stream
      // handed to the importer.
      if (!useReplaceName) {
        InputStream inKernel = upload.getContent();

        StringBuffer kernelBuf = new StringBuffer();
        // Reads one byte at a time until -1, keeping each byte both as a char (a value from 0 to
        // 255) for charset detection and as a Byte so it can be re-decoded exactly.
        int c = inKernel.read();
        Vector binVector = new Vector();
        while (c != -1) {
          kernelBuf.append((char) c);
          binVector.add(new Byte((byte) c));
          c = inKernel.read();

        }
        // The Byte vector is unboxed into a plain array of the same length for the String
        // constructor.
        byte[] binBuffer = new byte[binVector.size()];
        for (int j = 0; j < binVector.size(); j++) {
          binBuffer[j] = ((Byte) binVector.get(j)).byteValue();
        }
        // This one-char-per-byte text is only used to find the charset named inside the content.
        String strData = new String(kernelBuf);
        try {
          // It decodes the original bytes again with the detected charset. If that charset is
          // unsupported the error is logged, and any other failure is ignored; in both cases
          // strData keeps the one-char-per-byte text.
          strData = new String(binBuffer, TextUtils.extractCharset(strData.toString()));
          Log2.logRoot("Page encoding:" + TextUtils.extractCharset(strData.toString()) + " in file " + upload.getName());
        } catch (UnsupportedEncodingException ue) {
          Log2.logError(getClass(), ue);
        } catch (Exception e) {
        }

        // The text-based importer also receives the upload name, the site and totalBytes; its
        // failures return to the template list with distinct hints.
        try {
          importer = new TemplateZipImporter(strData.toString(), upload.getName(),
                  siteId, useReplaceType, totalBytes);
        } catch (ResourceStoreException e) {
          Log2.logError(getClass(), e);
          BundleCache bundle = new BundleCache();
          String title = bundle.getString(locale, "errorbox.warning_title");
          String message = bundle.getString(locale, "errors.logicexception");
          session.setAttribute("hint", new ErrorBoxBean( title, message));
          return new Forward("/jsp/templates.do");

        } catch (DatabaseException e) {
          Log2.logError(getClass(), e);
          BundleCache bundle = new BundleCache();
          String title = bundle.getString(locale, "errorbox.error_title");
          String message = bundle.getString(locale, "errors.databaseexception");
          session.setAttribute("hint", new ErrorBoxBean( title, message));
          return new Forward("/jsp/templates.do");
        }

      } else {
        // With a filename, the importer reads the stream itself and also gets the author and
        // session id plus all three replace flags.
        try {
          importer = new TemplateZipImporter(upload.getContent(), siteId, authorId,
                  useReplaceType, useReplaceUrl, useReplacePath, sessionId,
                  totalBytes);
        } catch (DatabaseException e) {
          Log2.logError(getClass(), e);
          BundleCache bundle = new BundleCache();
          String title = bundle.getString(locale, "errorbox.error_title");
          String message = bundle.getString(locale, "errors.databaseexception");
          session.setAttribute("hint", new ErrorBoxBean( title, message));
          return new Forward("/jsp/templates.do");

        } catch (IOException e) {
          Log2.logError(getClass(), e);
          BundleCache bundle = new BundleCache();
          String title = bundle.getString(locale, "errorbox.error_title");
          String message = bundle.getString(locale, "errors.ioexception");
          session.setAttribute("hint", new ErrorBoxBean( title, message));
          return new Forward("/jsp/templates.do");
        } catch (ImportException e) {
          Log2.logError(getClass(), e);
          BundleCache bundle = new BundleCache();
          String title = bundle.getString(locale, "errorbox.error_title");
          String message = bundle.getString(locale, "errors.ziperrorexception");
          session.setAttribute("hint", new ErrorBoxBean( title, message));
          return new Forward("/jsp/templates.do");
        }

      }
    } catch (Exception e) {
      Log2.logError(getClass(), e);
      BundleCache bundle = new BundleCache();
      String title = bundle.getString(locale, "errorbox.error_title");
      String message = bundle.getString(locale, "errors.exception") + e.getLocalizedMessage();
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      return new Forward("/jsp/templates.do");
    }
    try {
      // The three vectors are read with the same index, so the importer must return them in
      // matching order and each must have at least as many elements as the XSL list.
      Vector xsls = importer.getProcessedSources();
      Vector xmls = importer.getBodies();
      Vector names = importer.getNames();
      for (int i = 0; i < xsls.size(); i++) {
        String xslFilePath = (String) xsls.get(i);
        String xmlFilePath = (String) xmls.get(i);
        String name = (String) names.get(i);
        // Limits carries the XSL token id in maxCount, the XMLPart id in warnSize and, after
        // creation, the template id in minSize; XMLPart carries the XML token id in contentID and
        // later the template id in dataID.
        Limits l = new Limits();
        XMLPart p = new XMLPart();
        Token xslToken = new Token(xslFilePath);
        Token xmlToken = new Token(xmlFilePath);
        try {
          // Both tokens are saved first because their ids are read right after to fill the Limits
          // and XMLPart records.
          contentManager.saveToken(xslToken, siteId);
          contentManager.saveToken(xmlToken, siteId);

          l.setMaxCount(xslToken.getId());
          p.setContentID(xmlToken.getId());
          p = contentManager.saveXmlPart(p, siteId);
          l.setWarnSize(p.getId());
          // saveLimits returns the stored record, and that record's id becomes the template's XSL
          // id.
          l = contentManager.saveLimits(l, siteId);
        } catch (DatabaseException e) {
          Log2.logError(getClass(), e);
          BundleCache bundle = new BundleCache();
          String title = bundle.getString(locale, "errorbox.error_title");
          String message = bundle.getString(locale, "errors.databaseexception");
          session.setAttribute("hint", new ErrorBoxBean( title, message));
          return new Forward("/jsp/templates.do");
        }
        Template template = new Template();
        template.setXSLID(l.getId());
        template.setXMLID(p.getId());
        // Only the part after the last slash is kept, so "pack/main.xsl" gives "main.xsl"; a name
        // without a slash has lastIndexOf -1 and is kept whole.
        template.setName(name.substring(name.lastIndexOf("/")+1));
        template.setAuthorId(authorId);
        // The site is read through getEntity with siteId as both the entity id and the site and
        // cast to Site to supply the template language.
        template.setLanguage(((Site) contentManager.getEntity(siteId, siteId)).getLanguage());
        try {
          // createData returns the stored template, and its id is then written back into the
          // Limits and XMLPart records, which are updated under the same author and session.
          template = (Template)contentManager.createData(template,
                                                         siteId, authorId, sessionId);
          long templateId = template.getId();
          l.setMinSize(templateId);
          l.setLanguage(template.getLanguage());
          l.setAuthorId(authorId);
          contentManager.updateLimits(l, siteId, authorId, sessionId);
          p.setDataID(templateId);
          p.setLanguage(template.getLanguage());
          contentManager.updateXmlPart(p, siteId, authorId, sessionId);
          // Dependencies are collected from the finished template and saved under its id before
          // the events are queued.
          long[] templateIds = DependencyFinder.collectTemplateIds(template, siteId);
          contentManager.saveDependencies(templateId, templateIds, siteId);
          EventLog.queueModuleEvent(82,
                      siteId,
                      templateId, authorId,  servlet.getServletContext().getRealPath(""),
                      template.getLanguage());
          EventLog.queueLoggerEvent(82, user, new String[] {template.getName()});

        } catch (DatabaseException e) {
          // A database error stops the loop at this template; templates created in earlier
          // iterations stay in place.
          Log2.logError(getClass(), e);
          BundleCache bundle = new BundleCache();
          String title = bundle.getString(locale, "errorbox.error_title");
          String message = bundle.getString(locale, "errors.databaseexception");
          session.setAttribute("hint", new ErrorBoxBean( title, message));
          return new Forward("/jsp/templates.do");
        }

      }
    } catch (LogicRuntimeException e) {
      BundleCache bundle = new BundleCache();
      String title = bundle.getString(locale, "errorbox.warning_title");
      String message = bundle.getString(locale, "errors.notTemplateLicense");
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      return new Forward("/jsp/templates.do");
    }   catch (Exception e) {
      Log2.logError(getClass(), e);
      BundleCache bundle = new BundleCache();
      String title = bundle.getString(locale, "errorbox.error_title");
      String message = bundle.getString(locale, "errors.exception") + e.getLocalizedMessage();
      session.setAttribute("hint", new ErrorBoxBean( title, message));
      return new Forward("/jsp/templates.do");
    }
    return new Forward("/jsp/templates.do");
  }
}
