/*
 * Handles the upload of a template archive that adds another language version to the template held
 * in the session under "tlanguage". Engine reads the upload, and a TemplateZipImporter is built
 * either from the decoded archive text or from the raw stream. The first imported style and body
 * are stored as tokens linked through an XMLPart and a Limits record. Those two records are then
 * tied to the template id and the upload's language and updated, and two log events are queued.
 * Caught failures put an ErrorBoxBean into the session under "hint", mostly forwarding back to the
 * template language page.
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
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.Upload;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ImportException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.naming.TemplateZipImporter;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Upload new zip with template for another site's language.
 *
 */

public class UploadlanguagetemplateAction extends Action
{
    public UploadlanguagetemplateAction() {
    }

    /**
     * Declared synchronized, so requests routed to one instance of this action run one at a time.
     * The session must hold a User under "user" and, for the later steps, a Template under
     * "tlanguage". Every return is a Forward built from a fixed path or from the session's
     * "returnaction" value.
     */
    public synchronized Forward perform(
        HttpServlet servlet, HttpServletRequest request,
        HttpServletResponse response
    )
    throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        User user = (User) session.getAttribute( "user" );
        request.getParameter( "language" );
        Locale locale = user.getLocale();

        Engine engine = Engine.getInstance();
        BundleCache bundleCache = new BundleCache();

        Upload upload = engine.readUpload(request);

        // A null Upload sends the user back to the form without setting any hint.
        if (upload == null) {
            return new Forward("/jsp/templatelanguage.do");
        }

        // Each option is carried by presence alone: an upload field counts as switched on when it
        // is non-null, whatever its value. The description field carries the target language.
        boolean fastMode = upload.getType() != null;
        boolean overwriteNames = upload.getPath() != null;
        boolean overwriteExisting = upload.getFilename() != null;
        boolean createThemeAndTemplate = upload.getUrl() != null;
        String language = upload.getDescription();

        // The upload's size is passed to whichever importer constructor runs, as its last
        // argument.
        long maxSize = upload.getSize();

        TemplateZipImporter importer;

        try {
            // Without the filename flag the archive is read into memory and decoded as text; with
            // it, the raw stream goes to the importer unread.
            if (!overwriteExisting)
            {
                InputStream zipStream = upload.getContent();
                StringBuffer templateStringBuf = new StringBuffer();
                // The stream is read one byte at a time, and each byte is kept twice: as a char
                // with the same numeric value, so 0xE9 becomes U+00E9, and as a Byte for the exact
                // decode below.
                int i = zipStream.read();
                Vector zipBytes = new Vector();

                while (i != -1) {
                    templateStringBuf.append( (char)i );
                    zipBytes.add(new Byte((byte)i));
                    i = zipStream.read();
                }

                // An empty stream gives a zero-length array and an empty string.
                byte[] bytes = new byte[zipBytes.size()];

                for (int j = 0; j < zipBytes.size(); j++) {
                    bytes[j] = ((Byte)zipBytes.get(j)).byteValue();
                }

                String templateString = new String(templateStringBuf);

                // The byte-per-char text is only used to find the declared charset, and the bytes
                // are then decoded again with it. For UTF-8 the pair 0xC3 0xA9, two chars before,
                // becomes the single char é. If decoding throws UnsupportedEncodingException it is
                // logged, any other exception is dropped silently, and the byte-per-char text is
                // kept.
                try {
                    templateString = new String( bytes, TextUtils.extractCharset(templateString) );
                    Log2.logRoot( "Page encoding:" + TextUtils.extractCharset(templateString) + " in file " + upload.getName() );
                } catch (UnsupportedEncodingException uee) {
                    Log2.logError(this.getClass(), uee);
                } catch (Exception e) {
                }

                // A ResourceStoreException here is shown with the warning title, a
                // DatabaseException with the error title; both end the request.
                try {
                    importer = new TemplateZipImporter(
                        templateString.toString(),
                        /* template name: */
                        upload.getName(),
                        /* site: */
                        user.getSiteId(),
                        fastMode,
                        maxSize
                    );
                } catch (ResourceStoreException e) {
                    Log2.logError(this.getClass(), e);

                    session.setAttribute(
                        "hint",
                        new ErrorBoxBean(
                            bundleCache.getString(locale, "errorbox.warning_title"),
                            bundleCache.getString(locale, "errors.logicexception")
                        )
                    );
                    return new Forward("/jsp/templatelanguage.do");
                } catch (DatabaseException e) {
                    Log2.logError(this.getClass(), e);

                    session.setAttribute(
                        "hint",
                        new ErrorBoxBean(
                            bundleCache.getString(locale, "errorbox.error_title"),
                            bundleCache.getString(locale, "errors.databaseexception")
                        )
                    );
                    return new Forward("/jsp/templatelanguage.do");
                }
            }
            else
            {
                // The stream constructor also takes the user id, session id and the two remaining
                // flags. An ImportException from it is shown as an archive error.
                try {
                    importer = new TemplateZipImporter(
                        upload.getContent(),
                        /* site: */
                        user.getSiteId(),
                        /* user: */
                        user.getId(),
                        fastMode,
                        createThemeAndTemplate,
                        overwriteNames,
                        /* session: */
                        session.getId(),
                        maxSize
                    );
                } catch (DatabaseException e) {
                    Log2.logError(this.getClass(), e);

                    session.setAttribute(
                        "hint",
                        new ErrorBoxBean(
                            bundleCache.getString(locale, "errorbox.error_title"),
                            bundleCache.getString(locale, "errors.databaseexception")
                        )
                    );
                    return new Forward("/jsp/templatelanguage.do");
                } catch (IOException e) {
                    Log2.logError(this.getClass(), e);

                    session.setAttribute(
                        "hint",
                        new ErrorBoxBean(
                            bundleCache.getString(locale, "errorbox.error_title"),
                            bundleCache.getString(locale, "errors.ioexception")
                        )
                    );
                    return new Forward("/jsp/templatelanguage.do");
                } catch (ImportException e) {
                    Log2.logError(this.getClass(), e);

                    session.setAttribute(
                        "hint",
                        new ErrorBoxBean(
                            bundleCache.getString(locale, "errorbox.error_title"),
                            bundleCache.getString(locale, "errors.ziperrorexception")
                        )
                    );
                    return new Forward("/jsp/templatelanguage.do");
                }
            }
        } catch (Exception e) {
            // Catches anything not handled above, including an IOException from reading the stream
            // in the first branch, and appends the exception's localized message to the generic
            // error text.
            Log2.logError(this.getClass(), e);

            session.setAttribute(
                "hint",
                new ErrorBoxBean(
                    bundleCache.getString(locale, "errorbox.error_title"),
                    bundleCache.getString(locale, "errors.exception") + e.getLocalizedMessage()
                )
            );
            return new Forward("/jsp/templatelanguage.do");
        }


        try {
            // The three vectors are read as parallel lists indexed alike; only entry 0 of each is
            // stored below.
            Vector styles = importer.getProcessedSources();
            Vector templates = importer.getBodies();
            Vector names = importer.getNames();

            // Any style beyond the first gives a warning with the count of ignored ones; three
            // styles add 2 to the message. The import still goes on, and a later hint under the
            // same key replaces this one.
            if (styles.size() > 1) {
                session.setAttribute(
                    "hint",
                     new ErrorBoxBean(
                        bundleCache.getString(locale, "errorbox.warning_title"),
                        bundleCache.getString(locale, "errors.too_many_templates") + (styles.size() - 1)
                    )
                );
            }

            // An importer that returns no styles makes get(0) throw
            // ArrayIndexOutOfBoundsException, which the outer catch turns into the generic error
            // hint.
            int i = 0;
            String style = (String) styles.get(i);
            String body = (String) templates.get(i);
            String name = (String) names.get(i);
            Limits limits = new Limits();
            XMLPart xmlPart = new XMLPart();
            Token tokenStyle = new Token(style);
            Token tokenBody = new Token(body);
            Limits limits2;
            XMLPart xmlPart2;

            // Each id is read only after its object has been through a save call. The style token
            // id goes into maxCount and the body token id into the XMLPart's contentID. The saved
            // XMLPart's id goes into warnSize before the Limits record itself is saved.
            try {
                engine.saveToken(tokenStyle, user.getSiteId());
                engine.saveToken(tokenBody, user.getSiteId());

                limits.setMaxCount(tokenStyle.getId());
                xmlPart.setContentID(tokenBody.getId());
                xmlPart2 = engine.saveXmlPart(xmlPart, user.getSiteId());
                limits.setWarnSize(xmlPart2.getId());
                limits2 = engine.saveLimits(limits, user.getSiteId());
            } catch (DatabaseException e) {
                Log2.logError(this.getClass(), e);

                session.setAttribute(
                    "hint",
                    new ErrorBoxBean(
                        bundleCache.getString(locale, "errorbox.error_title"),
                        bundleCache.getString(locale, "errors.databaseexception")
                    )
                );
                return new Forward("/jsp/templatelanguage.do");
            }

            // Without a Template under "tlanguage" the call on it below throws and ends in the
            // generic error hint.
            Template template = (Template)session.getAttribute( "tlanguage" );

            // A template that already has the uploaded language is refused, and the user is sent
            // to the session's "returnaction" path.
            if (engine.hasTemplateLanguage( template.getId(), language, user.getSiteId() )) {
                session.setAttribute(
                    "hint",
                     new ErrorBoxBean(
                         bundleCache.getString(locale, "errorbox.error_title"),
                         bundleCache.getString(locale, "errors.template_realization_exist")
                     )
                );
                return new Forward(session.getAttribute( "returnaction" ).toString());
            }

            // The copies returned by saveLimits and saveXmlPart, not the originals, are linked to
            // the template id and language and updated with the user and session ids.
            try {
                limits2.setMinSize(template.getId());
                limits2.setLanguage(language);
                limits2.setAuthorId(user.getId());
                engine.updateLimits( limits2, user.getSiteId(), user.getId(), session.getId() );
                xmlPart2.setDataID(template.getId());
                xmlPart2.setLanguage(language);
                engine.updateXmlPart( xmlPart2, user.getSiteId(), user.getId(), session.getId() );
                /* Queue technical log event */
                EventLog.queueModuleEvent(
                    82,
                    user.getSiteId(),
                    template.getId(),
                    user.getId(),
                    servlet.getServletContext().getRealPath(""),
                    template.getLanguage()
                );
                // Both queued events use the same numeric code. The module event before this one
                // carries the servlet context's real root path and the language stored on the
                // session template, not the uploaded one.
                EventLog.queueLoggerEvent(
                    82,
                    user,
                    null
                );
            } catch (DatabaseException e) {
                Log2.logError(this.getClass(), e);

                session.setAttribute(
                    "hint",
                    new ErrorBoxBean(
                        bundleCache.getString(locale, "errorbox.error_title"),
                        bundleCache.getString(locale, "errors.databaseexception")
                    )
                );
                return new Forward("/jsp/templatelanguage.do");
            }
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);

            session.setAttribute(
                "hint",
                new ErrorBoxBean(
                    bundleCache.getString(locale, "errorbox.error_title"),
                    bundleCache.getString(locale, "errors.exception") + e.getLocalizedMessage()
                )
            );
            return new Forward("/jsp/templatelanguage.do");
        }

        return new Forward("/jsp/templatelanguage.do");
    }
}
