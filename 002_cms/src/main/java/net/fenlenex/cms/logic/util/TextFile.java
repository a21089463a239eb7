/*
 * Reads a whole file into a String and writes a String to a file, using the platform default
 * encoding through FileReader and FileWriter.
 */
package net.fenlenex.cms.logic.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

public class TextFile {
    String path;
    /* Constuctor */
    /**
     * Creates a new instance of TextFile
     */
    public TextFile(String filename) {
        path = filename;
    }
    /* for Reading a file and return it as a string object*/
    public String read(){
        File F = new File(path);
        Reader R = null;
        char[] c;
        int n = 0;
        try{
            R = new FileReader(F);
            // The file length in bytes is only an upper bound on the character count, so the
            // buffer may not be filled.
            c = new char[(int)F.length()];
            int r;
            while (n < c.length && (r = R.read(c, n, c.length - n)) > 0) n += r;
            R.close();
        }catch (IOException x){
            if (R != null) try { R.close(); } catch (IOException e) { }
            Log2.logError(this.getClass(), x);
            // Callers get null on any read error, after it is logged.
            return null;
        }
        return new String(c, 0, n);
    }
    
    /*for Writing string object into a file */
    public void write(String Line){
        FileWriter f = null;
        File F = new File(path);
        try{
            // Replaces any existing content; an error is logged and not thrown.
            f = new FileWriter(F);
            f.write(Line);
            f.flush();
            f.close();
        }catch (IOException x){
            if (f != null) try { f.close(); } catch (IOException e) { }
            Log2.logError(this.getClass(), x);
        }
    }
    
}
