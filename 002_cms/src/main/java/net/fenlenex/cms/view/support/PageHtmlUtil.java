package net.fenlenex.cms.view.support;

import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerException;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ProcessingException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.naming.TemplateTransformer2;
import net.fenlenex.cms.logic.util.ModuleTagProcessor;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Assembles the final HTML of pages and templates: title, module tags, the client checking frame
 * and meta tags.
 */
public class PageHtmlUtil {

    static final String GENERATOR_TAG =
        "Sample CMS v1.8 (http://cms-product.example)";

    /**
     * This method renders page HTML.
     */
    public static String renderPage(TemplateTransformer renderer, Page page,
            String lang, User user, long sid, Map params, boolean preview)
        throws ResourceStoreException,
               DatabaseException,
               CacheException,
               TransformerException,
               ProcessingException {
        Engine eng = Engine.getInstance();
        StringBuffer buf = new StringBuffer(renderer.render(sid, preview));
        // Tags are searched case-insensitively in this lowercase copy, and the positions found are
        // used on buf. The copy is rebuilt after each edit.
        String lowercase = buf.toString().toLowerCase();
        page.setLanguage(lang);
        Page tmppage = eng.loadPageRealization(page, sid);
        String title = tmppage.getTitle();
        // An empty page title falls back to the page's real name in the language.
        if (title.equals("")) {
            title = eng.getPageRealName(sid, page.getId(), lang);
        }
        // Title tag now.
        int start = lowercase.indexOf("<title");
        int end = lowercase.indexOf("</title");
        // Everything from "<title" up to "</title" is replaced, and the closing tag is kept. For
        // example, "<title id=t>Old</title>" becomes "<title>New</title>". Any title attributes
        // are dropped.
        if (start != -1 && end != -1) {
            // Replace title the place in html
            buf.replace(start, end, "<title>"+title);
            lowercase = buf.toString().toLowerCase();
        } else {
            // Title tag is not present.
            // Then add it in header tag.
            int x = lowercase.indexOf("<head");
            // With no head tag, a head is inserted after the '>' of the html tag. Otherwise the
            // title goes right after the '>' that ends the head tag (62 is '>').
            if (x == -1) {
                // Header tag is not present too.
                // Then add it within html tags.
                x = lowercase.indexOf("<html");
                x = buf.indexOf(">", x);
                buf.insert(x+1, "<head><title>"+title+"</title></head>");
                lowercase = null;
                lowercase = buf.toString().toLowerCase();
            } else {
                // Header already is present. We just add title.
                buf.insert(lowercase.indexOf(62, x)+1,
                    "<title>"+title+"</title>");
                lowercase = null;
                lowercase = buf.toString().toLowerCase();
            }
        }
        // No title tag after this point!!!

        // 2. replace module tags.
        ModuleTagProcessor moduleProcessor = new ModuleTagProcessor();
        StringBuffer result =
            moduleProcessor.replaceModulesInBuffer(buf, params, sid, page.getId(), lang);

        if (preview==false) {
            // insert the callback frame into body
            int idx = result.toString().toLowerCase().indexOf("</body>");
            if (idx == -1) idx = result.length();
            result.insert(idx,
                "<iframe src=\""+FrontOffice.CONTEXT+"/jsp/clientchecking"+
                "\" width=\"0\" height=\"0\" frameborder=\"0\"></iframe>");
        } // end if

        String urlPrefix = "http://"+eng.getSite(sid).getURL();
        urlPrefix += eng.getEntityUrl(page.getId(), sid, lang);
        String resultHtml =
            TextUtils.setBaseMeta(result.toString(), urlPrefix);
        resultHtml = TextUtils.setGeneratorMeta(resultHtml, GENERATOR_TAG);
        return resultHtml;
    }

    /**
     * This method renders template HTML.
     */
    public static String renderTemplate(TemplateTransformer2 renderer, Template template,
            String lang, User user, long sid, Map params, HttpSession session, boolean preview)
        throws ResourceStoreException,
               DatabaseException,
               CacheException {
        Engine eng = Engine.getInstance();
        String buf = renderer.getHtmlAt(sid, preview);
        Template tmppage = eng.getTemplate(template.getId(), sid, lang);
        String title = tmppage.getName();

        // The trailing space lets patterns ending in \W still match a tag name at the very end of
        // the text.
        buf = buf+" ";
        // Title tag now.
        int start = TextUtils.findGroupPosition(buf, "<title\\W", 0, 0, "i", true);
        int end = TextUtils.findGroupPosition(buf, "</title\\W", 0, 0, "i", true);
        // start must come before end, so a stray closing tag placed before the opening tag is not
        // used.
        if (start != -1 && end != -1 && start<end) {
            // Replace title the place in html
            buf =
              buf.substring(0, start)+
              "<title>"+title+buf.substring(end);
        } else {
            // Title tag is not present.
            // Then add it in header tag.
            int x = TextUtils.findGroupPosition(buf, "<head\\W", 0, 0, "i", true);
            if (x==-1) {
                // Header tag is not present too.
                // Then add it within html tags.
                int z = TextUtils.findGroupPosition(buf, "<html\\W", 0, 0, "i", true);
                x = TextUtils.findGroupPosition(buf, "<html[^>]*?>", 0, 0, "i", false);
                // With no html tag, the head is placed at the very start.
                if (x==-1) x = 0;
                buf
                    = buf.substring(0, x)+
                        "<head><title>"+title+"</title></head>"+
                        buf.substring(x);
            } else {
                // Header already is present. We just add title.
                x = buf.indexOf('>', x) + 1;
                buf
                    = buf.substring(0,x)+
                    "<title>"+title+"</title>"+
                    buf.substring(x);
            }
        }
        // No title tag after this point!!!

        // 2. replace module tags.
        ModuleTagProcessor moduleProcessor = new ModuleTagProcessor();
        buf = moduleProcessor.replaceModules(buf, params, sid, template.getId(), lang);
        int idx = TextUtils.findGroupPosition(buf, "</body\\W", 0, 0, "i", true);
        // A template without a body gets an empty body at the position found for the closing head
        // tag, or at the start if there is none. This lets the frame insertion below find
        // "</body".
        if (idx==-1) {
            idx = TextUtils.findGroupPosition(buf, "</head\\W", 0, 0, "i", true);
            idx = TextUtils.findGroupPosition(buf, "</head\\W", 0, 0, "i", false);
            if (idx==-1) idx = 0;
            buf
                = buf.substring(0,idx)+
                "<body></body>"+
                buf.substring(idx);
        }

        if (preview==false) {
            // insert the callback frame into body
            idx = TextUtils.findGroupPosition(buf, "</body\\W", 0, 0, "i", true);
            buf
                = buf.substring(0, idx)+
                "<iframe src=\""+FrontOffice.CONTEXT+"/jsp/clientchecking;jsessionid="+session.getId()+
                "\" width=0 height=0></iframe>"+
                buf.substring(idx);
        } // end if

        return buf;
    }

    /**
     * Makes sure the HTML has html, head, content type meta and body tags.
     */
    public static String ensureHtmlStructure(String html) {

        // Each check inserts into buf and rebuilds the lowercase copy, so later searches see the
        // earlier inserts.
        StringBuffer buf = new StringBuffer(html);
        String lowercase = buf.toString().toLowerCase();
        // check html tag
        if (lowercase.indexOf("<html") == -1) {
            // With no html tag, the whole text is wrapped in html tags.
            buf.insert(0, "<html>");
            buf.append("</html>");
            lowercase = buf.toString().toLowerCase();
        }
        // check head tag
        if (lowercase.indexOf("<head") == -1) {
            // The head goes right after the first '>' in the text, e.g. in "<html><p>x</p></html>"
            // it follows "<html>".
            buf.insert(lowercase.indexOf(">")+1,"<head></head>");
            lowercase = buf.toString().toLowerCase();
        }

        // check content type tag. Add content type metatag if absent.
        if (lowercase.indexOf("<meta http-equiv=\"content-type\"") == -1) {
            // It is inserted after the first "head>", which for a plain "<head>" is the end of the
            // opening tag.
            buf.insert(lowercase.indexOf("head>")+5,
                "<meta http-equiv=\"Content-Type\" "+
                "content=\"text/html;"+CMSSystem.getCharset()+"\">");
            lowercase = buf.toString().toLowerCase();
        }
        // check body tag
        if (lowercase.indexOf("</body>") == -1) {
            // Only "</body>" counts as a body. A missing body is added right after the closing
            // head tag.
            int x = lowercase.indexOf("</head");
            x = buf.indexOf(">", x);
            buf.insert(x+1,"<body></body>");
        }

        return buf.toString();
    }

    /**
     * This method insert the title into the page.
     * @param page
     * @param lang
     * @param site
     * @param wrapper
     * @return HTML with entered page title.
     * @throws net.fenlenex.cms.base.exception.DatabaseException
     * @throws net.fenlenex.cms.cache.CacheException
     */
    public String insertPageTitle(Page page, String lang, Site site,
            TemplateTransformer wrapper)
        throws DatabaseException,
               CacheException {

        // This does the same title step as renderPage, without module tags, frame or meta tags,
        // and always renders outside preview.
        Engine eng = Engine.getInstance();
        long sid = site.getId();
        long pid = page.getId();
        StringBuffer buf = new StringBuffer(wrapper.render(sid, false));
        String lowercase = buf.toString().toLowerCase();
        page.setLanguage(lang);
        Page tmppage = eng.loadPageRealization(page, sid);
        String title = tmppage.getTitle();
        if (title.equals("")) {
            title = eng.getPageRealName(sid, pid, lang);
        }
        // Title tag now.
        int start = lowercase.indexOf("<title");
        int end = lowercase.indexOf("</title");
        if (start != -1 && end != -1) {
            // Replace title the place in html
            buf.replace(start, end, "<title>"+title);
            lowercase = buf.toString().toLowerCase();
        } else {
            // Title tag is not present.
            // Then add it in header tag.
            int x = lowercase.indexOf("<head");
            if (x == -1) {
                // Header tag is not present too.
                // Then add it within html tags.
                x = lowercase.indexOf("<html");
                x = buf.indexOf(">", x);
                buf.insert(x+1, "<head><title>"+title+"</title></head>");
                lowercase = buf.toString().toLowerCase();
            } else {
                // Header already is present. We just add title.
                buf.insert(lowercase.indexOf(62, x)+1,
                    "<title>"+title+"</title>");
                lowercase = buf.toString().toLowerCase();
            }
        }
        return buf.toString();
    }

}
