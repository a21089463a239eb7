package net.fenlenex.cms.logic.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads or writes the whole file at the given path using the platform default charset.
 */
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
        try{
            R = new FileReader(F);
            c = new char[(int)F.length()];
            R.read(c);
            R.close();
        }catch (IOException x){
            Log2.logError(this.getClass(), x);
            // Callers get null for any read error; the cause is only logged.
            return null;
        }
        return new String(c);
    }
    
    /*for Writing string object into a file */
    public void write(String Line){
        FileWriter f = null;
        File F = new File(path);
        try{
            // FileWriter truncates an existing file, so the string replaces the previous content.
            f = new FileWriter(F);
            f.write(Line);
            f.flush();
            f.close();
        }catch (IOException x){
            Log2.logError(this.getClass(), x);
        }
    }
    
}
