package net.fenlenex.cms.logic.upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * Reads a multipart/form-data upload from the request: the first file sent, with its name, and the
 * form fields sent beside it. The request body can be read once, so one reader serves one request.
 */
public class FileUploadReader {

    private HttpServletRequest request;
    private String fileName;
    private Hashtable fields = new Hashtable();

    /**
     * Reads the request and returns the content of the uploaded file, or null when no file was
     * sent.
     */
    public InputStream readStream(HttpServletRequest request) throws IllegalArgumentException, IOException {
        ByteArrayOutputStream content = readContent(request);
        if (content == null) {
            return null;
        }
        return new ByteArrayInputStream(content.toByteArray());
    }

    /**
     * Reads the request and returns the bytes of the uploaded file, or null when no file was sent
     * or the request is no multipart request.
     */
    public ByteArrayOutputStream readContent(HttpServletRequest request) throws IllegalArgumentException, IOException {
        this.request = request;
        if (!ServletFileUpload.isMultipartContent(request)) {
            return null;
        }
        String charset = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
        ByteArrayOutputStream content = null;
        try {
            FileItemIterator items = new ServletFileUpload().getItemIterator(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                if (item.isFormField()) {
                    String value = Streams.asString(item.openStream(), charset);
                    // the first value of a field is kept
                    if (!fields.containsKey(item.getFieldName())) {
                        fields.put(item.getFieldName(), value);
                    }
                } else if (content == null && item.getName() != null && item.getName().length() > 0) {
                    // browsers that send the whole path of the file give it with / or \
                    String name = item.getName();
                    fileName = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                    content = new ByteArrayOutputStream();
                    Streams.copy(item.openStream(), content, true);
                }
            }
        } catch (FileUploadException e) {
            throw new IOException(e.getMessage(), e);
        }
        return content;
    }

    /**
     * The name of the uploaded file without its folders, null when no file was read.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * A form field of the upload; a parameter the request carries in its URL is found too.
     */
    public String getParameter(String name) {
        String value = (String) fields.get(name);
        if (value == null && request != null) {
            value = request.getParameter(name);
        }
        return value;
    }
}
