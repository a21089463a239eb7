/*
 * Maps the option keys of a HashMap to and from an XML settings file, and also fills the
 * installation form and the mirror list. loadXml parses the file and, for each NamedOption key of
 * the defaults, walks its slash-separated name down from the document element with findElement,
 * then reads an attribute, a list of Value children or the element text through decode. saveXml
 * builds a new document, takes the persistent options in name order, creates the path with
 * makeElement and writes encoded values through an indenting UTF-8 transformer. The class holds
 * only constants, so the methods share no state.
 */
package net.fenlenex.cms.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reader and writer of the settings.xml file. Each option is stored at the element path of its
 * name under the root element, so "System/SMTP/Host" is &lt;System&gt;&lt;SMTP&gt;&lt;Host&gt;.
 * An attributed option is an attribute of its parent element (&lt;System Logging="true"&gt;), a
 * hidden option holds its list as &lt;Value&gt; children, and the values of an encoded option are
 * stored in Base64 (UTF-8).
 */
public class ConfigStore {

    /**
     * The root element that saveXml creates; loadXml reads from whatever document element the file
     * has and does not check this name.
     */
    private static final String ROOT = "Settings";
    /**
     * Element name of each list item of a hidden option, used both when writing and when reading.
     */
    private static final String VALUE = "Value";

    private ConfigStore() {
    }

    /**
     * Reads the file into a copy of the given map. Only the options that the map holds as keys
     * are read; those missing from the file keep the map's value.
     */
    public static HashMap loadXml(String path, HashMap defaults) throws IOException {
        Document doc;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // A missing or unreadable file throws IOException from parse directly; parser setup
            // and XML syntax errors are turned into IOException by ioError, so callers handle one
            // exception type.
            doc = builder.parse(new File(path));
        } catch (ParserConfigurationException e) {
            throw ioError(e);
        } catch (SAXException e) {
            throw ioError(e);
        }
        // The result starts as a copy of the defaults, so an option absent from the file keeps its
        // default, and keys that are not NamedOption are copied unchanged.
        HashMap result = new HashMap(defaults);
        Element root = doc.getDocumentElement();
        // Only the keys of the defaults are looked up, so elements in the file that match no key
        // are ignored.
        for (Iterator i = defaults.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            if (!(key instanceof NamedOption)) {
                continue;
            }
            NamedOption option = (NamedOption) key;
            // For the attributed name "System/Logging", parts is ["System","Logging"], the parent
            // is found with count 1 as <System>, and its attribute "Logging" is read.
            String[] parts = option.getName().split("/");
            if (option.isAttributed()) {
                // With a one-part name the count is 0, and findElement returns the root itself as
                // the parent.
                Element parent = findElement(root, parts, parts.length - 1);
                if (parent != null && parent.hasAttribute(parts[parts.length - 1])) {
                    result.put(option, decode(option, parent.getAttribute(parts[parts.length - 1])));
                }
                continue;
            }
            Element element = findElement(root, parts, parts.length);
            if (element == null) {
                continue;
            }
            // A found element with no Value children gives an empty list, which replaces the
            // default; text and whitespace nodes between the items are skipped.
            if (option.isHidden()) {
                ArrayList list = new ArrayList();
                NodeList children = element.getChildNodes();
                for (int n = 0; n < children.getLength(); n++) {
                    Node child = children.item(n);
                    if (child instanceof Element && VALUE.equals(child.getNodeName())) {
                        list.add(decode(option, child.getTextContent()));
                    }
                }
                result.put(option, list);
            } else {
                // getTextContent joins the text of all descendants; decode then trims the result.
                result.put(option, decode(option, element.getTextContent()));
            }
        }
        return result;
    }

    /**
     * Writes the persistent options of the map to the file, replacing what it held.
     */
    public static void saveXml(String path, HashMap values) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw ioError(e);
        }
        Element root = doc.createElement(ROOT);
        doc.appendChild(root);

        // written in the order of the names, so that the file keeps one layout
        TreeMap byName = new TreeMap();
        // Two distinct options with the same name collapse in the TreeMap, and which one is kept
        // depends on the HashMap's iteration order.
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (entry.getKey() instanceof NamedOption && ((NamedOption) entry.getKey()).isPersistent()) {
                byName.put(((NamedOption) entry.getKey()).getName(), entry);
            }
        }
        // Name order puts a name before every name it prefixes, so setTextContent on a parent such
        // as "System", which removes its children, runs before "System/SMTP/Host" adds children
        // under it.
        for (Iterator i = byName.values().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            NamedOption option = (NamedOption) entry.getKey();
            Object value = entry.getValue();
            String[] parts = option.getName().split("/");
            // makeElement creates the parent path if needed, and the last part becomes an
            // attribute name on that parent.
            if (option.isAttributed()) {
                Element parent = makeElement(doc, root, parts, parts.length - 1);
                parent.setAttribute(parts[parts.length - 1], encode(option, value));
                continue;
            }
            Element element = makeElement(doc, root, parts, parts.length);
            if (option.isHidden()) {
                // A hidden option whose value is not a Collection is written as an empty element;
                // each item is encoded on its own.
                if (value instanceof Collection) {
                    for (Iterator v = ((Collection) value).iterator(); v.hasNext();) {
                        Element item = doc.createElement(VALUE);
                        item.setTextContent(encode(option, v.next()));
                        element.appendChild(item);
                    }
                }
            } else {
                element.setTextContent(encode(option, value));
            }
        }

        // getAbsoluteFile ensures getParentFile is not null for a bare file name; the result of
        // mkdirs is ignored, and a failure shows up when FileOutputStream throws.
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        // Opening the stream truncates the file before the transform runs; the finally block
        // closes it on success and on a TransformerException alike.
        OutputStream out = new FileOutputStream(file);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerException e) {
            throw ioError(e);
        } finally {
            out.close();
        }
    }

    /**
     * Adds the register servers read from the "registerServers" file to the License/Mirror list of
     * the settings; with unique set, a server that the list already holds is not added again.
     */
    public static void addValues(AppSettings settings, Collection servers, boolean unique) {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before servers
        // are appended.
        ArrayList list = new ArrayList(Arrays.asList(settings.getStrings(AppSettings.licenseMirror)));
        addTo(list, servers, unique);
        settings.setValues(AppSettings.licenseMirror, list);
    }

    /**
     * The same for a map of settings keyed by their options.
     */
    public static void addValues(HashMap settings, Collection servers, boolean unique) {
        Object held = settings.get(AppSettings.licenseMirror);
        // A missing or non-collection value starts an empty list; a new list is put back rather
        // than changing the held collection.
        ArrayList list = held instanceof Collection ? new ArrayList((Collection) held) : new ArrayList();
        addTo(list, servers, unique);
        settings.put(AppSettings.licenseMirror, list);
    }

    /**
     * The values that the installation form shows, by the names of its fields: what the request
     * sends, else what the settings hold. "use_exist" and "SMTPAuthorization" are the check boxes
     * ("true" or "false").
     */
    public static HashMap buildConfiguration(HttpServletRequest request, AppSettings settings) {
        HashMap configuration = new HashMap();
        putField(configuration, request, "server", settings.getString(AppSettings.databaseHost));
        putField(configuration, request, "port", settings.getString(AppSettings.databasePort));
        putField(configuration, request, "username", settings.getString(AppSettings.databaseUser));
        putField(configuration, request, "password", settings.getString(AppSettings.databasePassword));
        putField(configuration, request, "db_name", settings.getString(AppSettings.databaseName));
        putField(configuration, request, "system_language", settings.getString(AppSettings.systemLanguage));
        putField(configuration, request, "smtphost", settings.getString(AppSettings.smtpHost));
        putField(configuration, request, "smtpport", settings.getString(AppSettings.smtpPort));
        putField(configuration, request, "SMTPServerUser", settings.getString(AppSettings.smtpUser));
        putField(configuration, request, "SMTPServerPassword", settings.getString(AppSettings.smtpPassword));
        putField(configuration, request, "max_c", settings.getString(AppSettings.systemCacheSize));
        putField(configuration, request, "waiting_time", settings.getString(AppSettings.systemWaitingTime));
        putField(configuration, request, "admin_login", settings.getString(AppSettings.administratorName));
        putField(configuration, request, "admin_password", settings.getString(AppSettings.administratorPassword));

        // The "server" parameter tells whether the form was submitted. Browsers send a check box
        // only when it is ticked, so after a submit an absent box means false; before one,
        // use_exist comes from databaseDrop ("true" in any case gives true) and SMTPAuthorization
        // is true when a stored SMTP user is non-empty.
        boolean sent = request.getParameter("server") != null;
        configuration.put("use_exist", String.valueOf(sent
            ? request.getParameter("use_exist") != null
            : Boolean.valueOf(settings.getString(AppSettings.databaseDrop)).booleanValue()));
        configuration.put("SMTPAuthorization", String.valueOf(sent
            ? request.getParameter("SMTPAuthorization") != null
            : settings.getString(AppSettings.smtpUser).length() != 0));
        return configuration;
    }

    private static void putField(HashMap configuration, HttpServletRequest request, String field, String stored) {
        String sent = request.getParameter(field);
        // A sent value, even an empty string, overrides the stored one; only an absent parameter
        // falls back.
        configuration.put(field, sent != null ? sent : stored);
    }

    private static void addTo(ArrayList list, Collection servers, boolean unique) {
        for (Iterator i = servers.iterator(); i.hasNext();) {
            // Entries are trimmed and blank ones skipped. Each added server joins the list, so
            // with unique set, duplicates within servers are caught too: [" a ", "a", ""] gives
            // just "a". The comparison is exact and case-sensitive.
            String server = String.valueOf(i.next()).trim();
            if (server.length() == 0 || (unique && list.contains(server))) {
                continue;
            }
            list.add(server);
        }
    }

    /**
     * The child element at the end of the first count parts of the path, or null.
     */
    private static Element findElement(Element root, String[] parts, int count) {
        Element current = root;
        // A count of 0 returns the root. At each level only the first child with a matching name
        // is taken, and the walk ends with null as soon as one step finds nothing.
        for (int p = 0; p < count && current != null; p++) {
            Element next = null;
            NodeList children = current.getChildNodes();
            for (int n = 0; n < children.getLength() && next == null; n++) {
                Node child = children.item(n);
                if (child instanceof Element && parts[p].equals(child.getNodeName())) {
                    next = (Element) child;
                }
            }
            current = next;
        }
        return current;
    }

    /**
     * Like findElement, creating the elements that are missing.
     */
    private static Element makeElement(Document doc, Element root, String[] parts, int count) {
        Element current = root;
        for (int p = 0; p < count; p++) {
            // The path is walked one level at a time: for "System/SMTP/Host" with an existing
            // <System>, only <SMTP> and <Host> are created.
            Element next = findElement(current, new String[] { parts[p] }, 1);
            if (next == null) {
                next = doc.createElement(parts[p]);
                current.appendChild(next);
            }
            current = next;
        }
        return current;
    }

    private static String encode(NamedOption option, Object value) {
        // A null value is written as empty text, so a non-encoded option reads back as "" rather
        // than null.
        String text = value == null ? "" : String.valueOf(value);
        if (!option.isEncoded()) {
            return text;
        }
        // Example: "ab" gives the UTF-8 bytes 0x61 0x62, which encode to "YWI=".
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(NamedOption option, String text) throws IOException {
        // Trimming removes the whitespace that the indenting output adds around text. A
        // non-encoded value also loses its own leading and trailing spaces this way, while an
        // encoded value keeps them inside the Base64.
        text = text.trim();
        if (!option.isEncoded()) {
            return text;
        }
        try {
            return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Malformed Base64 in the file is reported as IOException, like a parse error.
            throw ioError(e);
        }
    }

    private static IOException ioError(Exception cause) {
        // The cause's message is kept and the cause is chained, so the original stack trace stays
        // available.
        IOException e = new IOException(cause.getMessage());
        e.initCause(cause);
        return e;
    }
}
