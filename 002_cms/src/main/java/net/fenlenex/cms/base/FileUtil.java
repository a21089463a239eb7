package net.fenlenex.cms.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Static helpers for per-site resource folders and local file input and output.
 */
public class FileUtil {
    /**
     * System-dependent string to separate components of a pathname.
     */
    public static final String SEPARATOR = File.separator;
    /**
     * An absolute path of the "resources" directory, two levels above the class path root.
     */
    public static final String RESOURCES_DIR = new File(new File(URI.create(FileUtil.class.getResource("/").toString())).getParent()).getParent() + File.separator + "resources";

    static {
    	// Runs once when the class loads; mkdir creates no missing parent folders and its result
    	// is ignored.
    	File dir = new File(FileUtil.RESOURCES_DIR);
    	if (!dir.exists()) {
    		dir.mkdir();
    	}
    }

    /**
     * Returns an absolute path of resource folder of a Site.
     * @return
     * @param siteID
     */
    public static String getSitePath(long siteID) {
        // E.g. site 7 gives RESOURCES_DIR + separator + "7".
        return RESOURCES_DIR + SEPARATOR + siteID;
    }

    /**
     * Creates a folder for a new site.
     * @return
     * @param siteID
     */
    public static boolean createSiteDir(long siteID) {
        File siteDir = new File(getSitePath(siteID));
        // Returns false if the folder already exists or cannot be made; parent folders are not
        // created.
        return siteDir.mkdir();
    }

    /**
     * Deletes the site folder including all the resources.
     * @param siteID
     * @return
     */
    public static boolean deleteSiteDir(long siteID) throws IOException {
        String dirname = getSitePath(siteID);
        return deleteRecursive(new File(dirname));
    }

    /**
     * Recursively deletes files and folders.
     * @param file
     * @return
     * @throws IOException
     */
    public static boolean deleteRecursive(File file) throws IOException {
        // listFiles returns null for a plain file, so the recursion stops at files.
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteRecursive(children[i]);
            }
        }
        // Results of deleting children are ignored; only the deletion of this file or folder is
        // reported.
        return file.delete();
    }

    /**
     * Stores string into local file denoted by fullPath. String is converted into an array of bytes using the default encoding.
     * @param fullPath The abstract file path
     * @param data String, which contains a text.
     */
    public static void writeText(String fullPath, String data) throws IOException {
        OutputStream output;

        output = openOutput(fullPath);
        try {
            // getBytes uses the platform default charset; readText decodes with the same charset.
            output.write(data.getBytes());
        } finally {
            output.close();
        }
    }

    /**
     * Stores an array of bytes into local file denoted by string.
     * @param fullPath The abstract file path
     * @param data An array of bytes
     */
    public static void writeBytes(String fullPath, byte[] data) throws IOException {
        OutputStream output;

        output = openOutput(fullPath);
        try {
            output.write(data);
        } finally {
            output.close();
        }
    }

    /**
     * Reads bytes from {@link InputStream} and writes them into a local file denoted by string.
     * @param fullPath
     * @param ios
     * @throws IOException
     */
    public static void writeStream(String fullPath, InputStream ios) throws IOException {
        OutputStream ous;

        ous = openOutput(fullPath);
        try {
            // The input stream is read to its end but not closed; the caller owns it.
            copyStream(ios, ous);
        } finally {
            ous.close();
        }
    }

    /**
     * Reads all the bytes from the file denoted by fullPath.
     * @param fullPath The abstract file path
     * @return An array of bytes read from the file
     */
    public static byte[] readBytes(String fullPath) throws IOException {
        return FileUtil.readAll(fullPath);
    }

    /**
     * Reads all the bytes from the file denoted by string and converts them into string using the default encoding.
     * @param fullPath The abstract file path
     * @return A string to which the file has been read
     */
    public static String readText(String fullPath) throws IOException {
        // Decodes with the platform default charset.
        return new String(FileUtil.readAll(fullPath));
    }

    /**
     * Opens a local file in read-only mode and returns resultant {@link InputStream}.
     * @param fullPath The abstract file path
     * @return A new input stream of the file
     */
    public static FileInputStream openInput(String fullPath) throws IOException {
        return new FileInputStream(new File(fullPath));
    }

    /**
     * Same as writeBytes.
     */
    public static void writeFileBytes(String fullPath, byte[] data) throws IOException {
        writeBytes(fullPath, data);
    }

    public static void writeFileText(String fullPath, String data) throws IOException {
        writeText(fullPath, data);
    }

    public static void writeFileStream(String fullPath, InputStream ios) throws IOException {
        writeStream(fullPath, ios);
    }

    /**
     * Copies all files of a site directory into a new one. Destination directory is created if it does not exist.
     * <br>
     * Adds the range to all numeric file names before copying.
     * @param srcID
     * @param destID
     * @param range
     * @throws IOException
     */
    public static void copySite(long srcID, long destID, long range) throws IOException {
        File destDir;

        destDir = new File(getSitePath(destID));
        // Only the top destination folder is created here; an existing folder is reused.
        if (!destDir.exists()) {
            if (!createSiteDir(destID)) {
                throw new IOException("Can't create site folder!");
            }
        }
        // Every file name under the source tree must be numeric, because copyDirectory adds range
        // to it.
        copyDirectory(getSitePath(srcID), getSitePath(destID), range);
    }

    /**
     * Copies all files from the source directory into  the other one. Also sub directories are created and files are copied there recursively.
     * @param srcPath Source directory to copy files from
     * @param destPath Destination directory to copy files to
     * @param range
     * @throws IOException
     */
    private static void copyDirectory(String srcPath, String destPath, long range) throws IOException {
        File srcDirectory;
        File srcFile;
        String[] directoryContent;

        srcDirectory = new File(srcPath);
        directoryContent = srcDirectory.list();

        for (int i = 0; i < directoryContent.length; i++) {
            srcFile = new File(srcPath + SEPARATOR + directoryContent[i]);
            String srcFileName = srcPath + SEPARATOR + directoryContent[i];
            if (srcFile.isFile()) {
            	// file names are numeric resource IDs, shifted by the range
            	String destFileName = "" + (Integer.parseInt(directoryContent[i]) + range);
                // E.g. file "12" with range 100 is written as "112"; a non-numeric name makes
                // parseInt throw NumberFormatException.
                String destFullPath = destPath + SEPARATOR + destFileName;
                FileInputStream input = new FileInputStream(srcFile);
                try {
                    FileOutputStream output = openOutput(destFullPath);
                    try {
                        copyStream(input, output);
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
            } else {
                // Subfolders keep their names; only file names are shifted.
                new File(destPath + SEPARATOR + directoryContent[i]).mkdir();
                copyDirectory(srcFileName, destPath + SEPARATOR + directoryContent[i], range);
            }
        }
    }

    /**
     * Returns an absolute path of file resource.
     * @return
     * @param siteID
     * @param resID
     */
    public static String getFilePath(long siteID, long resID) {
        // E.g. site 7 and resource 42 give the site path + separator + "42".
        return getSitePath(siteID) + SEPARATOR + resID;
    }

    /**
     * Determines if the specified file matches to given array of bytes.
     * @param siteID
     * @param resID
     * @param data
     * @return
     */
    public static boolean matchesFile(long siteID, long resID, byte[] data) throws IOException {
        String fullPath;
        long length;
        byte[] buffer;
        InputStream input;

        fullPath = getFilePath(siteID, resID);
        // Comparing sizes first avoids opening the file when they differ.
        length = new File(fullPath).length();
        if (length != data.length) {
            return false;
        }

        input = openInput(fullPath);
        buffer = new byte[data.length];
        input.read(buffer);
        input.close();

        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] != data[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes the file denoted by filename.
     * @param filename The abstract path name of file to delete.
     * @return True if and only if the file is deleted successfully, otherwise false.
     */
    public static boolean deleteFile(String filename) throws IOException {
        // Fails for a non-empty folder; deleteRecursive handles those.
        return new File(filename).delete();
    }

    /**
     * Returns true if and only if a file denoted by filename exists, otherwise false.
     * @param filename The abstract path name of the file.
     * @return True if and only if the file exists.
     */
    public static boolean fileExists(String filename) throws IOException {
        return new File(filename).exists();
    }

    /**
     * Returns 0 when the file does not exist.
     */
    public static long fileLength(String filename) throws IOException {
        return new File(filename).length();
    }

    private static int getBufferSize() {
        // A 512 KiB copy buffer, allocated anew for every copy.
        return 512 * 1024;
    }

    private static int copyStream(InputStream ins, OutputStream ous) throws IOException {
        byte[] buffer;
        int count = 0;
        int length = 0;

        buffer = new byte[getBufferSize()];
        // read returns -1 at the end of the stream, which ends the loop.
        while ((length = ins.read(buffer)) > 0) {
            ous.write(buffer, 0, length);
            count += length;
        }
        System.gc();
        // Returns the number of bytes copied; callers here ignore it.
        return count;
    }

    /**
     * Creates an output stream to a local file.
     * The file is created if it does not exist.
     * @param fullPath The abstract file path
     * @return A new output stream of the file
     */
    private static FileOutputStream openOutput(String fullPath) throws IOException {
        File file;

        file = new File(fullPath);
        // createNewFile needs the parent folder to exist already.
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException("Can't get output steam of file '"
                                      + fullPath + "'.");
            }
        }
        // FileOutputStream truncates an existing file, so old content is replaced.
        return new FileOutputStream(file);
    }

    /**
     * Reads the file denoted by string and returns all read bytes organized as an array.
     * @param fullPath The abstract file path
     * @return A byte array read from the file
     */
    private static byte[] readAll(String fullPath) throws IOException {
        File file;
        FileInputStream input;
        byte[] buffer;

        file = new File(fullPath);
        input = new FileInputStream(file);
        // The buffer is sized from the file length, so files must be smaller than 2 GiB to fit the
        // int cast.
        buffer = new byte[(int) file.length()];
        input.read(buffer);
        input.close();
        return buffer;
    }
}
