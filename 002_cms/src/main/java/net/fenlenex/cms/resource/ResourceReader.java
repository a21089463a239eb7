package net.fenlenex.cms.resource;

import java.io.IOException;
import java.io.InputStream;

import net.fenlenex.cms.logic.util.Log2;

public class ResourceReader{
    /**
     * Reads external resources and returns string() with their content
     * (ex. an xml, MIME types list etc).
     * @param resource - string with name of the needed resource, relative to the package of BundleCache (ex. MIME.list)
     * @return String with all the content of the resource
     */
    public static String readResource(String resource) {
        InputStream bfr = (new BundleCache()).getClass().getResourceAsStream(resource);
        byte[] bt=new byte[0];
        try {
            bt = new byte[bfr.available()];
            bfr.read(bt, 0, bfr.available());
        } catch (IOException ex) {
            Log2.logError(ResourceReader.class, ex);
        }

        return new String(bt);
    }
}
