/*
 * Streams a file from the web application directory to the client. The request URI is mapped to a
 * real path, and a missing file gets 404. Otherwise Last-Modified, Content-Length and the
 * container's MIME type are set before the bytes are copied. For text/html, the charset declared
 * in the file's first 1024 characters is appended to the content type. getLastModified uses the
 * same path mapping, so both methods agree on which file a URI names.
 */
package net.fenlenex.cms.view.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;

/**
 * Serves files from the web application directory, mapped from the request URI.
 * HTML files get the charset found in their first bytes added to the content type.
 */
public class ResourcePipe extends ContextualizableServlet {
						   
	public void execute(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		OutputStream out = res.getOutputStream();	
		String filePathname = resolvePath(req);									  

		File fileToWrite= new File(filePathname);
		// Directories and nonexistent paths both fail isFile and get 404 before any header is set.
		if(!fileToWrite.isFile()) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		res.setDateHeader("Last-Modified", fileToWrite.lastModified());
		res.setIntHeader("Content-Length", new Long(fileToWrite.length()).intValue());
		
		try {
			String mimeType= getServletContext().getMimeType(filePathname);
			String prefix= "";
			// getMimeType returns null for unknown extensions; the equals call then throws, and
			// the catch below logs it, so the response goes out without a content type.
			if(mimeType.equals("text/html")) {
				// Gets ";charset=..." or an empty string, so text/html becomes
				// text/html;charset=UTF-8 when the file declares UTF-8.
				prefix= this.getHTMLFileEncoding(fileToWrite);
			}
			res.setContentType(mimeType + prefix);
		} catch(Exception ex) {
			Log2.log(Log2.WARN_LEVEL, this.getClass(), "Cannot detect MIME-type of " + req.getRequestURI());	
		}
		
		try {
			FileInputStream fis= new FileInputStream(fileToWrite);
			try {
				// files of 3 MB and more are copied byte by byte
				if(fis.available() >= 3145728) {
					while(fis.available() > 0) {
						out.write(fis.read());
					}

				} else {
					// Below the size limit the whole file is read into one buffer sized by
					// available() and written in a single call.
					byte[] buf= new byte[fis.available()];
					fis.read(buf);
					out.write(buf);
				}
			} finally {
				fis.close();
			}
		} catch(IOException ioe) {
			Log2.log(Log2.WARN_LEVEL, this.getClass(), "Cannot read " + req.getRequestURI());
			// Once bytes have gone out the status can no longer change, so 500 is only sent on an
			// uncommitted response.
			if(!res.isCommitted()) res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}				  
	}													  
	  
  	/**
  	 * translates request URI into the physical path
  	 * @param req
  	 * @return unchecked (physical) path of a file
  	 */				
  	private String resolvePath(HttpServletRequest req) {
		String requestURI= req.getRequestURI();
		ServletContext context= getServletContext();												                    
		String filePathname= "";									    
															
		if(!FrontOffice.CONTEXT.equals("") && !FrontOffice.CONTEXT.equals("/")) {
			// With a non-root front-office context, the URI is first cut by
			// TextUtils.substringBetween before mapping; at the root it is mapped whole.
			filePathname= TextUtils.substringBetween(requestURI, "/", "", 2, 0);
			filePathname= context.getRealPath(filePathname);
		} else {
			filePathname= context.getRealPath(requestURI);
		}
		return filePathname;
									  
	}									  
		
	public String getHTMLFileEncoding(File file) {
		FileReader reader= null;								

		try {
			reader= new FileReader(file);
			char[] buf= new char[1024];
			// Only this first read is inspected, at most 1024 characters; an empty file returns -1
			// here, the String constructor then throws, and the method returns an empty string.
			int read= reader.read(buf);
			String encoding= TextUtils.extractCharset(new String(buf, 0, read));
			reader.close();					            
			StringBuffer sb= new StringBuffer();
			sb.append(";charset=").append(encoding.toString());
			return sb.toString();
		} catch(Exception ex) {
			// Any failure here yields no suffix, so the caller's content type stays bare.
			return ""; 
		} finally {
			if(reader != null) {
				try { reader.close(); } catch(IOException ioe) {}
			}
		}
	}
	
  protected long getLastModified(HttpServletRequest req) {
	// File.lastModified gives 0 for a missing file, so a URI that maps to no file reports time 0.
	String filePathname = resolvePath(req);
	File fileToWrite= new File(filePathname);
	return fileToWrite.lastModified();
  }
}
