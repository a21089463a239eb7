package net.fenlenex.cms.resource;

import java.io.ByteArrayOutputStream;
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
        byte[] bt=new byte[0];
        try (InputStream bfr = (new BundleCache()).getClass().getResourceAsStream(resource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = bfr.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            bt = out.toByteArray();
        } catch (IOException ex) {
            Log2.logError(ResourceReader.class, ex);
        }

        return new String(bt);
    }
}
