package net.fenlenex.cms.logic;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.exception.TemplateParseException;
import net.fenlenex.cms.logic.exception.ValidationException;
import net.fenlenex.cms.logic.exception.WrappedImportException;
import net.fenlenex.cms.logic.util.Log2;

/**
 *   This class provides various page related service subroutines:
 *   <ul>
 *   <li>merge shadow page when original page didn't change</li>
 *   <li>resolve the shadow of a page</li>
 *   <li>do page publication</li>
 *   </ul>
*/
public class PageShadowing {

    /**
     * Internal instance of Engine class
     */
    private static Engine engine = Engine.getInstance();

    /**
     * System template marker
     */
    public final static String SYSTEM_TEMP_MARKER = "<SystemTemp>";

    /**
     * Separator
     */
    public final static String SEPARATOR = "#";

    /**
     * Shadow page id written to an original part once its shadow has been merged back, so the part
     * no longer points at a shadow.
     */
    public final static long ZERO_ID = 0;

    /**
     * This method replaces all content in original page xml by content
     * from shadow page xml element, takes into account the shadow page
     *
     * @param page already loaded page entity
     * @param language language of the page
     * @param siteId site id
     * @param userId user id
     * @param sessionId session id
     * @return flag - whether all is OK
     */
    public static boolean mergeShadow(Page page, long siteId, String language, long userId, String sessionId) {
        Engine eng = Engine.getInstance();
        XMLPart part; //shadow xml part
        XMLPart ptz; //original xml
        Token tzk; //shadow content
        Token tk; //original content

        try {
            // This lookup can create a shadow: resolveShadowId creates one when state bit 8 is set
            // and bit 0x80 is clear. When bit 8 is clear it returns the page's own XML id.
            part = (XMLPart) EntityCache.getEntity(resolveShadowId(page.getId(), siteId, language), siteId);
            ptz = (XMLPart) EntityCache.getEntity(eng.getPage(page.getId(), siteId, language).getXMLID(), siteId);

            // Both lookups gave the same part, as when shadowing is off, so there is nothing to
            // merge.
            if (part.equals(ptz)) {
                return true;
            } else {
                tk = eng.getToken(ptz.getContentID(), siteId);
                tzk = eng.getToken(part.getContentID(), siteId);
                // The shadow is folded back only when its value equals the original's. A differing
                // shadow is kept, and true is still returned.
                if (tk.sameValueAs(tzk)) {
                    // great, can make shadowing of tzk to ptz!
                    ptz.setShadowPageId(ZERO_ID);
                    ptz.setState(40);
                    // The original is saved without its shadow link before the shadow content and
                    // part are removed. If a removal then fails, the method returns false but the
                    // original is already detached.
                    eng.updateXmlPart(ptz, siteId, userId, sessionId);
                    eng.deleteToken(part.getContentID(), siteId, sessionId);
                    eng.deleteXmlPart(part.getId(), siteId, sessionId);
                }
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Saves the given content into the page shadow and, when publishing,
     * moves the shadow content to the original page.
     *
     * @throws net.fenlenex.cms.base.exception.DatabaseException
     * @throws net.fenlenex.cms.logic.exception.WrappedImportException
     * @throws net.fenlenex.cms.logic.exception.ValidationException
     */
    public static void publishPage(Page page, Token content, long siteId, long objUserId,
                                   boolean publish, String sessionId, String lang) throws DatabaseException,
            ValidationException, WrappedImportException {

        /**
         * Kernel object
         */
        Engine kernel = engine;
        // Start of the window measured against getLockTimeout() in the loop condition.
        long millis = System.currentTimeMillis();

        /**
         * link to a shadow part
         */
        XMLPart xmlPart;

        /**
         * Content object
         */
        Token shadowContent;

        /**
         * This flag points that the lock was acquired before the action
         */
        boolean alreadyAquired;
        // A lock held before the call stays; a lock taken here is released when the call ends,
        // after an error too.
        alreadyAquired = kernel.isEntityLocked(page);
        kernel.lockEntity(page, sessionId);

        // try to process until the lock timeout passes
        do {
            // The check repeats with no pause until this caller holds the lock or the timeout
            // elapses. Timing out raises the ValidationException below.
            if (kernel.isEntityLocked(page)) {
                try {
                    // we already know, what shadow page is available
                    xmlPart = (XMLPart) EntityCache.getEntity(
                            PageShadowing.
                            resolveShadowId(page.getId(), siteId, lang),
                            siteId);
                    // set the content of page as content of shadow
                    if (content != null) {
                        // The caller's token is retargeted to the shadow's content id so saveToken
                        // overwrites the shadow content. Its id is changed again further down.
                        content.setId(xmlPart.getContentID());
                        kernel.updateToken(content, siteId, objUserId,
                                         page.getId());
                    }
                    // mark the page as published
                    try {
                        if (publish) {
                            xmlPart.setState(40);
                        }
                    } catch (Exception ex) {
                        // A failure to set the state is only logged at debug level; the part is
                        // still saved.
                        Log2.log(Log2.DEBUG_LEVEL, PageShadowing.class, ex);
                    }

                    // save the part
                    xmlPart.setLastModified(System.currentTimeMillis());
                    kernel.updateXmlPart(xmlPart, siteId, objUserId, sessionId);

                    // set actual language for page
                    page.setLanguage(lang);
                    if (publish) {
                        // reload the page
                        page = kernel.loadPageRealization(page, siteId);

                        // load the shadow content and detach it
                        shadowContent = kernel.getToken(xmlPart.getContentID(),
                                                 siteId);
                        kernel.deleteLinks(siteId, shadowContent.getId());

                        // get actual object content
                        long xmlId = page.getXMLID();
                        long contentId = kernel.getXmlPart(xmlId, siteId).getContentID();
                        // From here xmlPart carries the original's content id, because the shadow
                        // part is about to replace the original part.
                        xmlPart.setContentID(contentId);
                        Token original = kernel.getToken(contentId, siteId);

                        // set content of shadow page to original object
                        if (content != null) {
                            // An explicit content value wins; otherwise the value already stored
                            // in the shadow is published.
                            original.setValue(content.getValue());
                        } else {
                            original.setValue(shadowContent.getValue());
                        }
                        kernel.updateToken(original, siteId, objUserId, page.getId());

                        // delete the shadow (target)
                        if (xmlPart.getId() != page.getXMLID()) {
                            kernel.deleteXmlPart(xmlPart.getId(), siteId, sessionId);
                            kernel.deleteToken(shadowContent.getId(), siteId, sessionId);
                        }

                        // set the attributes of target to the shadow and save
                        EntityCache.removeEntity(page.getXMLID());
                        xmlPart.setId(page.getXMLID());
                        xmlPart.setDataID(page.getId());
                        kernel.updateXmlPart(xmlPart, siteId, objUserId, sessionId);
                    }

                    // save the content as shadow of the current page
                    if (content != null) {
                        // saveShadow receives the token under the original's content id. The next
                        // statement sets it to xmlPart's content id, which after publishing is
                        // that same id.
                        content.setId(((XMLPart) EntityCache.getEntity(page.getXMLID(),
                                siteId)).getContentID());
                        kernel.createBackup(siteId, page, content, null, objUserId);
                        content.setId(xmlPart.getContentID());
                    }
                    // Evicts the touched content and the page so later reads reload them.
                    EntityCache.removeEntity(xmlPart.getContentID());
                    EntityCache.removeEntity(page.getId());

                } catch (CacheException ex) {
                    // CacheException also covers a failed shadow lookup in resolveShadowId; it
                    // reaches the caller as WrappedImportException.
                    if (!alreadyAquired) {
                        kernel.unlockEntity(page, sessionId);
                    }
                    throw new WrappedImportException("Cannot find page shadow:" + ex,
                                                     ex);

                } catch (ResourceStoreException ex) {
                    if (!alreadyAquired) {
                        kernel.unlockEntity(page, sessionId);
                    }
                    Log2.logError(PageShadowing.class, ex);
                    throw new WrappedImportException("Object is locked:" + ex,
                            ex);
                } catch (DatabaseException ex) {
                    if (!alreadyAquired) {
                        kernel.unlockEntity(page, sessionId);
                    }
                    throw ex;
                }
                if (!alreadyAquired) {
                    kernel.unlockEntity(page, sessionId);
                }
                return;
            }
        } while (System.currentTimeMillis() - millis <= kernel.getLockTimeout());
        throw new ValidationException(
                "Cannot apply normal document cycle to page:" + page);
    }

    /**
     * Do resolve page shadow to absolute identificator:
     * <ul>
     * <li>if page shadowing is unsupported - return absolute page XML id</li>
     * <li>if the page is no shadowed now - will create new page shadow</li>
     * <li>if the page shadows now - will return the shadow page id</li>
     * </ul>
     * @param pageId page id
     * @param language language of the page
     * @param siteId site id
     * @return resolved shadow page id
     * @throws net.fenlenex.cms.base.exception.DatabaseException
     * @throws net.fenlenex.cms.cache.CacheException
     * @throws net.fenlenex.cms.logic.exception.WrappedImportException
     */
    public static long resolveShadowId(long pageId, long siteId,
                                       String language) throws
            DatabaseException,
            CacheException, WrappedImportException {
        Page page;
        XMLPart xmlPart;
        long shadowId;
        page = engine.getPage(pageId, siteId, language);
        // if page shadowing is unsupported - return absolute page XML id
        if ( (page.getState() & 8) == 0) {
            return page.getXMLID();
        }
        // if the page is no shadowed now - will create new page shadow
        shadowId = 0;
        // 0x88 & ~8 leaves only bit 0x80. Example: state 0x08 creates a new shadow, while state
        // 0x88 reads the existing shadow id.
        if ( (page.getState() & 0x88 & ~8) == 0) {
            try {
                // The TemplateParseException is logged at debug level and rethrown wrapped; no
                // shadow id is returned.
                xmlPart = engine.createShadow(page, language, siteId);
                shadowId = xmlPart.getId();
            } catch (TemplateParseException ex) {
                Log2.log(Log2.DEBUG_LEVEL, PageShadowing.class,
                         "Попытка создать тень неподтвержденной страницы:" +
                         page);

                throw new WrappedImportException(
                        "Попытка создать тень неподтвержденной страницы:" +
                        page, ex);
            }
            // if the page shadows now - will return the shadow page id
        } else {
            // An existing shadow's id is stored on the original page's XML part.
            xmlPart = (XMLPart) EntityCache.getEntity(page.getXMLID(), siteId);
            shadowId = xmlPart.getShadowPageId();
        }
        return shadowId;
    }
}
