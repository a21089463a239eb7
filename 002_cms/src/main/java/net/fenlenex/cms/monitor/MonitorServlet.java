/*
 * Serves monitoring requests whose body is a gzipped, Java-serialized Map from command name to
 * argument. Deserialization resolves only the classes named in ARGUMENT_TYPES, arrays of them and
 * arrays of primitives, and it refuses proxy classes. Each entry goes to a fresh Command bound to
 * the servlet context, and the command's result replaces the entry's value. The same map is then
 * serialized back, gzipped, as the response.
 */
package net.fenlenex.cms.monitor;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.logic.util.Log2;

/**
 * Servlet answering monitoring commands.
 */
public class MonitorServlet extends HttpServlet {

    /**
     * Class names that resolveClass may load. java.lang.Number is needed because serialization
     * also resolves the superclass descriptor of Long, Integer and the other boxed numbers.
     */
    private static final Set ARGUMENT_TYPES = new HashSet(Arrays.asList(new String[] {
        "java.util.HashMap", "java.util.Hashtable", "java.util.LinkedHashMap", "java.util.TreeMap",
        "java.lang.String", "java.lang.Number", "java.lang.Long", "java.lang.Integer",
        "java.lang.Short", "java.lang.Byte", "java.lang.Double", "java.lang.Float",
        "java.lang.Boolean", "java.lang.Character"
    }));

    private static boolean isAcceptedType(String name) {
        String type = name;
        boolean array = false;
        // Strips every array dimension, so "[[Ljava.lang.Long;" is checked as java.lang.Long.
        while (type.startsWith("[")) {
            type = type.substring(1);
            array = true;
        }
        if (array) {
            // A single remaining character is a primitive element type such as J or I, which is
            // accepted at any array depth.
            if (type.length() == 1) {
                return true;
            }
            if (type.startsWith("L") && type.endsWith(";")) {
                type = type.substring(1, type.length() - 1);
            }
        }
        return ARGUMENT_TYPES.contains(type);
    }
    
    /**
     * Reads a gzipped, serialized map of command names to arguments,
     * replaces each argument with the result of the matching Command
     * method and writes the map back gzipped.
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

        req.getSession();
        ObjectInputStream ois = 
        new ObjectInputStream(new GZIPInputStream(req.getInputStream())) {
            protected Class resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
                if (!isAcceptedType(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected type");
                }
                return super.resolveClass(desc);
            }

            protected Class resolveProxyClass(String[] interfaces)
            throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "unexpected type");
            }
        };

        // If reading fails, the error is logged and this empty map is kept, so the response
        // carries an empty map.
        Map cmdMap = new HashMap();
        try {
            cmdMap = (Map)ois.readObject(); 
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        } finally {
            ois.close();
        }
        Iterator cmdList = cmdMap.keySet().iterator();
        while(cmdList.hasNext()) {
            String cmd = (String)cmdList.next();
            Object arg = cmdMap.get(cmd);

            Command cmdHandler = new Command(getServletContext());
            // Replacing the value of an existing key is not a structural change, so the key
            // iterator stays valid. A missing method or a failed command stores null.
            cmdMap.put(cmd, cmdHandler.invokeCommand(cmd, arg));

        }
        ObjectOutputStream oos = 
        new ObjectOutputStream(new GZIPOutputStream(res.getOutputStream()));

        try {
            oos.writeObject(cmdMap);
            oos.flush();
        } finally {
            // Closing finishes the gzip stream and writes its trailer; without that the client
            // cannot read the complete response.
            oos.close();
        }
    }
}
