/*
 * Sends a stored resource to the client, either whole (inline or as a download attachment) or as a
 * scaled JPEG thumbnail. buildParams turns the request into one map: the user from the session, an
 * IE flag from User-Agent, and ids or sizes parsed from the last URI segment or from query
 * parameters. serveResource reads only that map, looks the resource up through Engine and picks
 * the output path. Thumbnails are decoded by ImageLoader first and ImageIO second; if both fail,
 * the original bytes go out unscaled. getLastModified builds the same map, so it sees the same
 * resource as serveResource.
 */
package net.fenlenex.cms.view.servlets;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.image.decoder.ImageLoader;
import net.fenlenex.cms.logic.util.Log2;

/**
 * This servlet provides download and thumbnail creation for resources.
 */ 
public class ResourceViewer extends ContextualizableServlet {
	public static final String RES_PREFIX_STANDARD_INDIRECT= "/resource/";	
	public static final String RES_PREFIX_STANDARD_DIRECT= "/rsview";			  
	public static final String RES_PREFIX_SIMPLE= "/res/";
	
	/**
	 * Used both as the session attribute name and as the params key holding the User object.
	 */
	private static final String USER_KEY= "user";
	/**
	 * Params key for a Boolean that picks the file-name encoding in Content-Disposition.
	 */
	private static final String IE_FLAG_KEY= "isInternetExplorer";	
	private static final String CHARSET_UTF8= "UTF-8";
	
	public void execute(HttpServletRequest req,	HttpServletResponse res) throws ServletException, IOException {
  		serveResource(buildParams(req), res, req);	
	}										
  
  /**
   * This method takes the URL parameters and/or parses some resource "magic" 
   * inside the request URL itself. Produces nothing, but classifies the request
   * and populates the keys/value pair map for the further serving methods
   * @param req
   * @return
   */
  private Map buildParams(HttpServletRequest req) {
  	Map params= new HashMap();
  	params.put(ResourceViewer.USER_KEY, (User)req.getSession().getAttribute(ResourceViewer.USER_KEY));
	String ua= req.getHeader("User-Agent");
	// Only a match past position 0 counts, so a header that begins with MSIE is not flagged.
	int msiepos= (ua != null) ? ua.indexOf("MSIE") : -1;
	params.put(ResourceViewer.IE_FLAG_KEY, new Boolean(msiepos > 0));

	
	if(req.getParameter("id") == null) {
	
		String URI= req.getRequestURI();
	  
		// Path form, used only when there is no id query parameter: the last segment, cut at the
		// first '&', is split on '_' and each token is keyed by its prefix, e.g.
		// /resource/sid3_id42_x100_y80 gives sid=3, id=42, x=100, y=80, while a token like
		// download becomes type.
		if(URI.indexOf("resource") != -1) {
			int slashIdx= URI.lastIndexOf('/');
			int ampIdx= URI.indexOf('&');
			if(ampIdx == -1) {
				ampIdx= URI.length();
			} else {
				// A '&' in the path marks the request with r; getLastModified then reports the
				// current time for it.
				params.put("r", "yes");
			}
			if(slashIdx != -1) {
				String theRest= URI.substring(slashIdx + 1, ampIdx);
				
				StringTokenizer urlst = new StringTokenizer(theRest, "_");
	  	
				while(urlst.hasMoreTokens()) {
					String name= urlst.nextToken();
					if(name.startsWith("sid")) {
						params.put("sid", name.substring(3));
					} else if (name.startsWith("id")) {
						params.put("id", name.substring(2));
					} else if(name.startsWith("x")) {
						params.put("x", name.substring(1));
					} else if(name.startsWith("y")) {
						params.put("y", name.substring(1));
					} else {
						params.put("type", name);
					}
				}
			}
		}
	}

	// Query parameters are copied last, so they override any value taken from the path; only the
	// first value of a repeated parameter is kept.
	Set keys= req.getParameterMap().entrySet();
	for(Iterator paramsIter= keys.iterator(); paramsIter.hasNext(); ) {
		Entry entry= (Entry)paramsIter.next();
		params.put(entry.getKey(), ((String[])entry.getValue())[0]);
	}
  	return params;
  } 
 
  /**
   * Serves resource for the given parameters map
   * @param params the map with optional keys: user, sid (site id), id (resource id), x (thumbnail width), 
   * y (thumbnail height), type ("download" sends the resource as an attachment) 
   * built by the buildParams() or passed from other servlets using the same contract  
   * @param response
   * @param req
   * @throws IOException
   */											   
  private void serveResource(Map params, HttpServletResponse response, HttpServletRequest req) throws IOException {
  	User currentUser= (User)params.get(ResourceViewer.USER_KEY);
  	String sidStr= (String)params.get("sid");
  	long sid= 0;
  
	if(sidStr != null) {
	  	try {
	  		sid= Long.parseLong(sidStr);
	  	} catch (NumberFormatException ex) {}
	  		sidStr= null;
	}
	// A missing or unparsable sid leaves 0, and only then does the logged-in user's site apply.
	if(sid == 0 && currentUser != null) {
		sid= currentUser.getSiteId(); // by user
	}
  
	String idStr= (String)params.get("id");
	long id= 0;
  
	// An absent or unparsable id stays 0 and is still passed to the lookup below.
	if(idStr != null) {
	    try {
	    	id= new Long(idStr).longValue();
	    } catch (NumberFormatException ex) {}
	  	idStr= null;
	}
	Resource res= null;
  	try {
  		res= Engine.getInstance().getResource(id, sid);
	} catch(Exception myex) {
		Log2.logError(this.getClass(), myex);
	}

	OutputStream out= response.getOutputStream();
	
	// No resource, a lookup exception, or a resource with id 0 all get the placeholder image
	// instead of an error status.
	if(res == null || res.getId() == 0) {
		writePlaceholder(out);
		return;
	}
	
	String typeStr= (String)params.get("type"); 
	
  	// Downloads go out as attachments and are recorded in the event log with the resource name
  	// when a user is logged in.
  	if(typeStr != null && typeStr.equals("download")) {
	  	writeAttachment(response, res, ((Boolean)params.get(ResourceViewer.IE_FLAG_KEY)).booleanValue());
		if(currentUser != null) {
			EventLog.queueLoggerEvent(64, currentUser, new String[] {res.getName()});
		}
	  	out.flush();
	  	out.close();
	  	return;
  	}															  										   
  
  	String xStr = (String)params.get("x");
  	String yStr = (String)params.get("y");
	
	try {
  		// Without any size the resource is sent inline; a failure part-way writes the placeholder
  		// after whatever was already sent.
  		if(xStr == null && yStr == null) {
			try {
  		  		writeInline(response, res, ((Boolean)params.get(ResourceViewer.IE_FLAG_KEY)).booleanValue());
				out.close();
			} catch (Exception e) {
				writePlaceholder(out);
				return;
			}
  		  	return;
  		}
  	
  		// A missing dimension becomes -1, which scaleImage reads as "derive it from the other"; a
  		// non-numeric value throws NumberFormatException, which the outer catch only logs.
  		double destPointX= (xStr != null)?(Integer.parseInt(xStr)):-1;
		double destPointY= (yStr != null)?(Integer.parseInt(yStr)):-1;
		
		String contentType= res.getType();
		BufferedImage sourceImage= null;
		BufferedImage destinationImage= null;
		boolean useStandardTwainParser= true;  
		
		InputStream imgIn= null;
		try {
			ImageLoader loader= new ImageLoader();
			imgIn= res.getContentIStream();
			// ImageLoader is tried first; any Throwable falls through to ImageIO on a freshly
			// opened stream, because the first one may have been partly consumed.
			loader.load(new BufferedInputStream(imgIn));
			sourceImage= loader.getImage();
			destinationImage= scaleImage(sourceImage, destPointX, destPointY, (String)params.get("proportional"));
			writeJpeg(destinationImage, out);
			out.close();
			return;
		} catch(Throwable ex) {
			closeQuietly(imgIn);
			imgIn= null;
			// fall back to the standard JPEG decoder
			if(useStandardTwainParser) {
				try {
					imgIn= res.getContentIStream();
					sourceImage= ImageIO.read(imgIn);		
					destinationImage= scaleImage(sourceImage, destPointX, destPointY, (String)params.get("proportional"));
					writeJpeg(destinationImage, out);
					out.close();
					return;
				} catch(Throwable t) {}
			}
			// Both decoders failed, so the original bytes are sent inline at their stored size.
			Log2.logRoot("Cannot resize image with id=" + res.getId() + ". Viewing 'as is'");
			writeInline(response, res, ((Boolean)params.get(ResourceViewer.IE_FLAG_KEY)).booleanValue());
			out.close();
			return;
		} finally {
			closeQuietly(imgIn);
		}
	} catch (Throwable te) {
		// An OutOfMemoryError during decoding or scaling gets the placeholder; every other failure
		// is only logged, so the client may get an empty or partial body.
		System.gc();		
		if(te instanceof OutOfMemoryError)
			writePlaceholder(out);
		else	 
		Log2.logError(this.getClass(), te);
	}	
  }										
  
  private void writeInline(HttpServletResponse response,
						    Resource res, boolean isIE) throws IOException {
	writeResource(response, res, isIE, false);
  }
  
  private void writeAttachment(HttpServletResponse response,
						    Resource res, boolean isIE) throws IOException {
	writeResource(response, res, isIE, true);
  }

  private void writeResource(HttpServletResponse response, Resource res, boolean isIE, boolean asAttach) throws IOException {
	  
	DateFormat formatter= new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	long size= res.getSize();
	
	// The length header uses the stored size, cast to int.
	response.setContentLength((int)size);
	response.addDateHeader("Last-Modified", res.getDate());
	response.addHeader("Cache-Control", "public, must-revalidate");
	response.addHeader("Content-Transfer-Encoding", "binary");

	// Day and month names come from Locale.US, so the value does not depend on the server locale.
	String modifiedDateString= formatter.format(new Date(res.getDate()));
  
	StringWriter writer= new StringWriter();
	String contentType= res.getType();
	String contentDisposition= "inline";
	
	// Attachments force application/octet-stream, so browsers save the file rather than render it.
	if(asAttach) {
		contentType= "application/octet-stream";
		contentDisposition= "attachment";
	}
	response.setContentType(contentType);
	// The header reads like: attachment; filename="report.pdf"; modification-date=<formatted
	// date>; size=2048.
	writer.write(contentDisposition);
	writer.write("; filename=\"");
	writer.write(this.encodeFileName(res.getName(), isIE));
	writer.write("\"; modification-date=");
	writer.write(modifiedDateString);
	writer.write("; size=");
	writer.write(String.valueOf(size));
	
	response.addHeader("Content-Disposition", writer.toString());
	InputStream in= res.getContentIStream();
	
	OutputStream out= response.getOutputStream();
	
	int length;
	byte[] buffer= new byte[10240]; // used for writing
	// start writing output
	try {
		// Copies in 10 KB chunks until end of stream; the input is closed even when a write fails,
		// but the output stays open for the caller.
		while ((length= in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
	} finally {
		in.close();
	}
	in=null;
  }

  /**
   * IE, Moz and others have their own ways to deal with national characters 
   * in the stream headers. For IE the UTF-8 bytes of the name are hex-encoded,
   * for the others they are passed as ISO-8859-1 characters.
   * @param fileName String filename
   * @param isIE indicates whether the client is Internet Explorer
   * @return the file name prepared for the Content-Disposition header
   */
  private String encodeFileName(String fileName, boolean isIE) {
	String garbageFree= "";
	if(isIE) {
		char[] chars= {'0', '1', '2', '3', '4', '5', '6', '7',
   						   '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		StringBuffer sb= new StringBuffer();
		try {
			byte[] bytes= fileName.getBytes(ResourceViewer.CHARSET_UTF8);							
			// OR-ing with 127 gives -1 only when the high bit is set, so ASCII bytes pass through
			// and every other UTF-8 byte becomes %XX, e.g. é (C3 A9) becomes %C3%A9 while a.txt
			// stays a.txt.
			for(int i= 0; i < bytes.length; i++) {
				byte b= (byte)(bytes[i] | 127);
				if(b == -1) {
					sb.append('%');				 
					// The high and low nibbles of the byte index the hex digit table.
					sb.append(chars[(bytes[i] & 240) / 16]);
					sb.append(chars[(bytes[i] & 15)]);										
				} else {
					sb.append((char)bytes[i]);
				}
			}
		} catch(UnsupportedEncodingException uee) {
				//ignore as the whole thing is about funky headers
		}
		garbageFree= sb.toString();							   		  						
	} else {
		Charset headerGarbagePassCharset= Charset.forName("ISO8859-1");
		// Each UTF-8 byte becomes the ISO-8859-1 character of the same value, so the header
		// carries the raw UTF-8 bytes; é turns into the two characters Ã©.
		garbageFree= headerGarbagePassCharset.decode(Charset.forName(ResourceViewer.CHARSET_UTF8).encode(fileName)).toString();
	}
							   							   
	return garbageFree;
}	
  
  	/**
  	 * Writes the image to the stream as a JPEG of quality 0.75.
  	 */
  	private static void writeJpeg(BufferedImage image, OutputStream out) throws IOException {
		// Uses the first registered JPEG writer; closing the image output stream afterwards pushes
		// the encoded data to out.
		ImageWriter encoder= ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param= encoder.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.75F);
		encoder.setOutput(ImageIO.createImageOutputStream(out));
		encoder.write(null, new IIOImage(image, null, null), param);
		((ImageOutputStream)encoder.getOutput()).close();
  	}

  	private BufferedImage scaleImage(BufferedImage original, double scaledWidth, double scaledHeight, String proportionallyParam) {
        double scaleX = 1.0f;
        double scaleY = 1.0f;
        double originalHeight= original.getHeight();
        double originalWidth= original.getWidth();
        // Proportional mode is on for any proportional value other than false (in any case) or 0.
        boolean isProportionally= (proportionallyParam != null && !proportionallyParam.equalsIgnoreCase("false") && !proportionallyParam.equals("0"));
        // Both sizes given: proportional mode fits inside the box, e.g. 800x600 into 200x200 tries
        // 200/800 = 0.25, the height of 150 fits, so the result is 200x150; non-proportional
        // scales each axis on its own to 200x200.
        if(scaledWidth > 0 & scaledHeight > 0) {
        	if(isProportionally) {
        		scaleY= scaleX= scaledWidth / originalWidth;										   
        		if(scaleY * originalHeight > scaledHeight) {
        			scaleY= scaleX= scaledHeight / originalHeight;
        			scaledWidth= scaleX * originalWidth; 
        		} else {
        			scaledHeight= scaleY * originalHeight;
        		}
        		
        	} else {
          		scaleX= scaledWidth / originalWidth;
          		scaleY= scaledHeight / originalHeight;
        	}
			
        } else if(scaledWidth < 0 & scaledHeight > 0) {
        		// Only a height given: proportional mode derives the width from the same factor,
        		// e.g. 800x600 to y=300 gives 400x300; otherwise the width keeps its original
        		// size.
        		if(isProportionally) {
        			scaleY= scaleX= scaledHeight / originalHeight;
        		} else {
        			scaleX= 1;
        			scaleY= scaledHeight / originalHeight;
        		}
        		scaledWidth= scaleX * originalWidth;

        } else if(scaledWidth > 0 & scaledHeight < 0) {
        		// Only a width given: 800x600 to x=200 gives 200x150 proportionally, or 200x600
        		// otherwise.
        		if(isProportionally) {
        			scaleX= scaleY = scaledWidth / originalWidth;        		 
        		} else {
        			scaleX= scaledWidth / originalWidth;
        			scaleY= 1; 
        		}
        		scaledHeight= scaleY * originalHeight;
        } 
        
        // The target keeps the source pixel type unless it is TYPE_CUSTOM, which the BufferedImage
        // constructor rejects, and then uses TYPE_INT_RGB; sizes are truncated to int.
        BufferedImage scaledImage= new BufferedImage((int)scaledWidth, (int)scaledHeight, original.getType() != BufferedImage.TYPE_CUSTOM ? original.getType() : BufferedImage.TYPE_INT_RGB);
        AffineTransform xform = AffineTransform.getScaleInstance(scaleX, scaleY);
        AffineTransformOp transform = new AffineTransformOp(xform, AffineTransformOp.TYPE_BILINEAR);
        return transform.filter(original, scaledImage);
    }

	private void writePlaceholder(OutputStream out) {
		FileInputStream fis= null;
		try {
			// Copies the placeholder GIF from the web app byte by byte; failures are logged and
			// leave whatever was already written.
			fis= new FileInputStream(getServletContext().getRealPath("/skins/default/img/t.gif"));
			
			int rd=fis.read();
			while(rd != -1) {
				out.write(rd);
				rd=fis.read();
			}  
			fis.close();
		} catch(Exception ex) {
			closeQuietly(fis);
			Log2.logError(this.getClass(), ex);
		}  
	}

	private static void closeQuietly(InputStream in) {
		if(in != null) {
			try {
				in.close();
			} catch(IOException ioe) {}
		}
	}

  public long getLastModified(HttpServletRequest req) {
  long lm= 0;
  
  Map params= buildParams(req);
  
  	// Requests marked by '&' in the path report the current time, so each call gives a newer time.
  	if(params.get("r") != null) {
		lm= System.currentTimeMillis();
  	} else {
	  	User currentUser= (User)params.get(ResourceViewer.USER_KEY);
	  	long sid= 0;
	  	// Unlike serveResource, the session user's site takes precedence here over a sid
	  	// parameter.
	  	if(currentUser != null) {
	  		sid= currentUser.getSiteId(); // by user
	  	} else if(params.get("sid") != null) {
	  		sid= Long.parseLong(((String)params.get("sid")));
	  	}
	  	
		currentUser= null;
		String idStr= (String)params.get("id");
		long id= 0;
	  
		if(idStr != null) {
		    id= new Long(idStr).longValue();
		  	idStr= null;
		}
		Resource res= null;
		try {
			res= Engine.getInstance().getResource(id, sid);
		} catch (Exception ex) {}
	
		// A missing resource or a failed lookup leaves 0.
		if(res != null) lm= res.getDate();  
  	}
	return lm;  
  }

}
