/*
 * Replays a gzip-compressed XML backup with a SAX parser into a RestoreTarget and writes the
 * backed-up files on disk. The handler gathers text per element: CREATE_TABLE text becomes the
 * statement passed to createTable when that element ends, OBJECT texts fill the current row that
 * each ROW end passes to insertRow, and FILE and FOLDER elements create files and folders under
 * the site path. Values are Base64 text of Java-serialized objects, read back under a class
 * filter. Most handler errors only clear the success flag, so the parse runs on and restore
 * reports the result at the end.
 */
package net.fenlenex.cms.base.backup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.fenlenex.cms.base.FileUtil;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.logic.codec.base64.Base64Encoder;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSiteReader {
	
	private long siteId=-1;
	public long getSiteId() {
		return siteId;
	}
	
	public XmlSiteReader(InputStream in) throws IOException {
		gzip=new GZIPInputStream(in);
	}

	private GZIPInputStream gzip;

	/**
	 * Returns false if the parse throws, including a SAXException for a bad file or folder name,
	 * and otherwise the handler's flag; the site id is taken over only after a completed parse.
	 */
	public boolean restore(RestoreTarget target){
		SAXParser parser =null;
		RestoreHandler handler=null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the backup never needs entities resolved from outside the document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
			handler = new RestoreHandler(this,target);
			parser.parse(gzip,handler);
			siteId=handler.getSiteId();
		} catch (Throwable e) {
			Log2.logError(getClass(),e);
			return false;
		}
		return  handler.success;
	}
	
	public static void main(String[] args) throws IOException{
	}
	
	public static class RestoreHandler extends DefaultHandler{
		RestoreTarget target;
		String tableName;
		ArrayList rows;
		StringBuffer objectData;
		StringBuffer createSql;
		boolean success;
		boolean inObject;
		boolean inCreateTable;
		private long siteId=-1;
		public long getSiteId() {
			return siteId;
		}
		/**
		 * Names of the currently open FOLDER elements, outermost first, used as a stack.
		 */
		private Vector folders=new Vector();

		private Base64FileWriter currentFile;
		
		RestoreHandler(XmlSiteReader owner,RestoreTarget target){
			this.owner=owner;
			this.tableName=null;
			this.objectData=new StringBuffer();
			this.createSql=new StringBuffer();
			success=true;
			inObject=false;
			inCreateTable=false;
			this.siteId=-1;
			this.folders=new Vector();
			inFile=false;
			this.target=target;
		}
		private boolean inFile;
		private final XmlSiteReader owner;
		
		public void endElement (String uri, String localName, String qName) throws SAXException{
			if(qName.equals("FILE")){
				inFile=false;
				try {
					currentFile.close();
				} catch (IOException e) {success=false; Log2.logError(getClass(), e);}
			}
			if(qName.equals("FOLDER")){
				folders.remove(folders.size()-1);
			}
			// The same list is cleared and reused for the next row, so insertRow must use the
			// values before it returns.
			if(qName.equals("ROW")){
				try{
					target.insertRow(tableName,rows);
					rows.clear();
				}catch(GetConnectionException e){
					success=false;
					Log2.logError(getClass(), e);
				}
			}
			if(qName.equals("CREATE_TABLE")){
				try{
					// A value that failed to decode comes back null, and its toString throws into
					// the catch below, marking the restore failed.
					target.createTable(deserialize(createSql.toString()).toString(),tableName);
					createSql = new StringBuffer();
					inCreateTable=false;
				}catch(Exception e){
					success=false;
					Log2.logError(getClass(), e);
				}
			}
			if(qName.equals("OBJECT")){
				inObject=false;
				rows.add(deserialize(objectData.toString()));
				objectData=new StringBuffer();
			}
		}

		/**
		 * Returns the decoded object, or null after clearing success when decoding or the class
		 * check fails. Arrays are checked by their element type, so a String[] passes, while a
		 * class outside the listed JDK packages is refused.
		 */
		private Object deserialize(String string) {
			ByteArrayInputStream bais=new ByteArrayInputStream(Base64Encoder.decode(string));
			try {
				return new ObjectInputStream(bais){
					protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						Class c=super.resolveClass(desc);
						Class base=c;
						while(base.isArray()) base=base.getComponentType();
						if(!base.isPrimitive() && !isValueClass(base.getName())){
							throw new InvalidClassException(desc.getName(),"unexpected class in backup data");
						}
						return c;
					}
					protected Class resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
						throw new InvalidClassException("proxy classes are not expected in backup data");
					}
				}.readObject();
			} catch (ClassNotFoundException e) {
				success=false;
				Log2.logError(getClass(), e);
			} catch (IOException e) {
				success=false;
				Log2.logError(getClass(), e);
			}
			return null;
		}

		// column values and CREATE statements are plain JDK value types
		private static boolean isValueClass(String name){
			// The package is the text before the last dot and must equal a listed one exactly:
			// java.math.BigDecimal passes, java.util.concurrent.Foo does not.
			int dot=name.lastIndexOf('.');
			String pkg=dot<0?"":name.substring(0,dot);
			return pkg.equals("java.lang")||pkg.equals("java.math")||pkg.equals("java.sql")
					||pkg.equals("java.util")||pkg.equals("java.time");
		}

		/**
		 * Keeps each decoded name to one path segment: it may not contain a slash or backslash or
		 * be exactly ..
		 */
		private static boolean isSafeName(String name){
			return name.indexOf('/')<0 && name.indexOf('\\')<0 && !name.equals("..");
		}

		/**
		 * Joins the open folders with '/', e.g. [img, icons] gives img/icons, and no folders give
		 * an empty string.
		 */
		private String joinFolders(){
			StringBuffer sb=new StringBuffer();
			for(int i=0;i<folders.size();i++){
				if(i>0) sb.append('/');
				sb.append(folders.get(i));
			}
			return sb.toString();
		}
		
		public void startElement (String uri, String localName, String qName, Attributes attributes) throws SAXException{
			if(qName.equals("FILE")){
				inFile=true;
				try{
					String name=new String(Base64Encoder.decode(attributes.getValue(0)));
					if(!isSafeName(name)) throw new SAXException("invalid file name in backup data");
					
					String prefix=TextUtils.substringBetween(FileUtil.getSitePath(siteId).replace('\\', '/'),"","/",0,-1);
					
					// With no open folder the separator is empty: folders [img] and name a.png
					// give prefix/img/a.png, and no folders give prefix/a.png.
					String separator=folders.size()==0?"":"/"; 
					
					// site folder, then the currently open folders joined with '/', then the file name
					String path=new StringBuffer().append(prefix).append('/').
										append(
											joinFolders()
												).append(separator).append(name).toString(); 
					currentFile=new Base64FileWriter( 
										new File(path)
									);
					
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			if(qName.equals("FOLDER")){
				String name=new String(Base64Encoder.decode(attributes.getValue(0)));
				if(!isSafeName(name)) throw new SAXException("invalid folder name in backup data");
				String prefix=TextUtils.substringBetween(FileUtil.getSitePath(siteId).replace('\\', '/'),"","/",0,-1);
				String separator=folders.size()==0?"":"/"; 
				String path=
						new StringBuffer().
									append(prefix).append('/').
									append(
											joinFolders()
												).append(separator).append(name).
										append('/').toString();
				// mkdirs also creates missing parents; the name is pushed only afterwards, so the
				// path above did not include it twice.
				new File(path).mkdirs(); 
				folders.add(name);
			}
			if(qName.equals("TABLE")){
				// Only the first TABLE whose name yields a number sets the site id, and later
				// tables keep it; FILE and FOLDER paths use it, so any that come before a table
				// would use -1.
				if(siteId==-1){
					try{
						siteId=Long.parseLong(TextUtils.substringBetween(attributes.getValue(0),"_","_",1,2));
					}catch(Exception e){
						
					}
				}
				tableName=attributes.getValue(0);
				rows= new ArrayList();
			}
			if(qName.equals("OBJECT")){
				inObject=true;
			}
			if(qName.equals("CREATE_TABLE")){
				rows= new ArrayList();
				createSql = new StringBuffer();
				inCreateTable=true;
			}
		}
		
		/**
		 * SAX may deliver one element's text in several calls, so text is appended. FILE text goes
		 * straight to the open file and returns early; OBJECT and CREATE_TABLE text go to their
		 * own buffers.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException{
			if(inFile){
				try {
					currentFile.write(ch, start, length);
				} catch (Throwable e) {
					success=false;
					Log2.logError(getClass(), e);
				}
				return;
			}else if(inObject){
				objectData.append(ch,start,length);
			}
			
			if(inCreateTable){
				createSql.append(ch,start,length);
			}
		}

	}
	
	
}
