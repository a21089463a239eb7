package net.fenlenex.cms.resource;

import java.util.Hashtable;
import java.util.StringTokenizer;

import jregex.MatchIterator;
import jregex.MatchResult;
import jregex.Matcher;
import jregex.Pattern;

import net.fenlenex.cms.logic.util.Log2;

public class MimeTypes {
    private static Hashtable mimeCache = null;
    public static final Pattern
        extensionPattern  = new Pattern("<\\s*extension\\s*>([^<]*)</\\s*extension\\s*>", "i"),
        mimeTypePattern   = new Pattern("<\\s*mime-type\\s*>([^<]*)</\\s*mime-type\\s*>", "i");

    /**
     * Reads the table of MIME types once and caches it.
     * @return hashtable mapping file extensions to MIME types
     */
    public static Hashtable getMimeTypes(){
        if (mimeCache!=null){
            return mimeCache;
        }
        Hashtable mime_list = new Hashtable();
        //name of the mime types file
        String in=ResourceReader.readResource("MIME.list");
        MatchIterator mi = extensionPattern.matcher(in).findAll();


        while (mi.hasMore()) {
            try{
                MatchResult mr = mi.nextMatch();
                String ext = mr.group(1);
                Matcher mm = mimeTypePattern.matcher(in.substring(mr.end()));
                mm.find();
                String mimet = mm.group(1);
                mime_list.put(ext, mimet);
            }catch(Exception ex){
                Log2.logError(MimeTypes.class, ex);
            }
        }
        mimeCache = mime_list;
        return mime_list;
    }

    /**
     * reads table of MIME types, gives a hashtable mapping file extensions to MIME types
     * whose MIME type starts with one of the white space separated prefixes
     * @param neededTypes String with names of needed type, separated by white space
     * @return mime types table with only the types included in neededTypes
     */
    public static Hashtable getMimeTypesFor(String neededTypes) {

        Hashtable mime_list = new Hashtable();
        String in=ResourceReader.readResource("MIME.list");

        MatchIterator mi = extensionPattern.matcher(in).findAll();

        while (mi.hasMore()) {
            try {
                MatchResult mr = mi.nextMatch();
                String ext = mr.group(1);
                Matcher mm = mimeTypePattern.matcher(in.substring(mr.end()));
                mm.find();
                String mimet = mm.group(1);
                StringTokenizer st = new StringTokenizer(neededTypes);
                while (st.hasMoreTokens()) {
                    String cntType = st.nextToken();
                    if (mimet.startsWith(cntType)) {
                        mime_list.put(ext, mimet);
                    }
                }
            } catch (Exception ex) {
                Log2.logError(MimeTypes.class, ex);
            }
        }
        return mime_list;
    }
}
