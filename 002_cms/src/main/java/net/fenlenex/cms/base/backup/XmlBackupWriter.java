/*
 * Writes a gzip-compressed XML backup to a stream. It starts with a header read from a resource,
 * or a bare XML declaration if that fails. Then come a SITE element holding TABLE elements with
 * CREATE_TABLE and ROW/OBJECT entries, plus FOLDER and FILE elements for a directory tree. Table
 * values are Java-serialized and Base64-encoded, and file names and contents are Base64-encoded.
 * The siteOpen and tableOpen flags enforce the order startSite, startTable, writeCreateTable or
 * writeRow, endTable, endSite.
 */
package net.fenlenex.cms.base.backup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.zip.GZIPOutputStream;

import net.fenlenex.cms.base.backup.exception.BackupException;
import net.fenlenex.cms.logic.codec.base64.Base64Encoder;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.ResourceReader;

public class XmlBackupWriter {

	GZIPOutputStream gzip;
	PrintStream out;
	
	boolean siteOpen = false;
	boolean tableOpen = false;
	
	/**
	 * Chunk size for reading files; it is static, so a change affects every writer. 131072 is not
	 * a multiple of 3, so the Base64 of each full chunk ends in '=' padding.
	 */
	public static int bufferSize = 128 * 1024;
	
	public XmlBackupWriter (OutputStream out) throws IOException {
		gzip = new GZIPOutputStream(out);
		this.out = new PrintStream(gzip);
		try {
			this.out.println(ResourceReader.readResource("backupXmlHeader.dtd"));
		} catch (Exception e) {
			this.out.println("<?xml version = \"1.0\"?>");
		}
	}
	
	
	public synchronized void startSite (long siteId) throws BackupException {
		if (siteOpen) throw new BackupException("site not started");
		out.println("	<SITE ID=\""+siteId+"\">");
		siteOpen = true;
	}
	public synchronized void endSite () throws BackupException {		
		if (!siteOpen) throw new BackupException("site not started");
		out.println("	</SITE>");
		siteOpen = false;
		// Closing the PrintStream also closes the GZIP stream and the stream passed in, so nothing
		// written afterwards, including writeTree output, reaches the output.
		out.close();
	}
	

	public synchronized void startTable (String name) throws BackupException {	
		if (!siteOpen) throw new BackupException("site not started - tables not allowed");
		if (tableOpen) throw new BackupException("table already started");
		out.println("		<TABLE NAME=\""+name+"\">");
		tableOpen = true;
	}
	public synchronized void endTable () throws BackupException {
		if (!siteOpen) throw new BackupException("site not started - tables not allowed");
		if (!tableOpen) throw new BackupException("table not started");
		out.println("		</TABLE>");
		tableOpen = false;
	}
	
	public synchronized void writeCreateTable(String sql) throws BackupException {		
		if (!tableOpen) throw new BackupException("table not started - cannot define column");
		out.print("			<CREATE_TABLE>");
		out.print(serialize(sql));
		out.println("</CREATE_TABLE>");
	}	
	
	public synchronized void writeRow(Object[] objects) throws BackupException {
		if (!tableOpen) throw new BackupException("table not started - cannot write row");
		out.println("			<ROW>");
		
		for (int x=0; x< objects.length; x++) {
			out.print("				<OBJECT>");
			out.print(serialize(objects[x]));
			out.println("</OBJECT>");
		}
		out.println("			</ROW>");
	}
	
	private String serialize (Object object) {
		// If serialization fails, the error is logged and whatever bytes were written so far are
		// still encoded and returned.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			ObjectOutputStream o = new ObjectOutputStream(data);
			o.writeObject(object);
			o.flush();
			o.close();
		} catch (IOException e) {
			Log2.log(Log2.ERROR_LEVEL, getClass(), "Cannot convert object");
			Log2.logError(getClass(), e);
		}
		return Base64Encoder.encode(data.toByteArray());
	}
		
	
	
	/**
	 * Not synchronized and not checked against the site or table flags; the root folder is written
	 * at indent depth 2.
	 */
	public void writeTree (File root) {
		writeFolder(root, 2);
	}
	
	private  void writeFolder (File folder, int indent) {
		// Names are Base64-encoded from the platform default charset, so quotes or angle brackets
		// in them cannot break the attribute.
		out.println(TextUtils.repeat("	", indent) + "<FOLDER NAME=\"" + Base64Encoder.encode(folder.getName().getBytes()) + "\">");
		File[] files = folder.listFiles();
		for (int x=0; x< files.length; x++) {
			if (files[x].isDirectory()) {
				writeFolder(files[x], indent + 1);
			}
			else {
				writeFile(files[x], indent + 1);
			}
		}
		out.println(TextUtils.repeat("	", indent) + "</FOLDER>");
	}
	
	

	private void writeFile (File file, int indent) {
		out.print(TextUtils.repeat("	", indent) + "<FILE NAME=\"" + Base64Encoder.encode(file.getName().getBytes()) + "\">");
		try (FileInputStream fIn = new FileInputStream(file)) {
			byte[] buffer = new byte[bufferSize];			
			int read = 0;
			while ((read = fIn.read(buffer)) != -1) {
				String str;
				// A short read is copied to an exact-length array so that bytes left over from an
				// earlier chunk are not encoded.
				if (read == buffer.length) {
					str = Base64Encoder.encode(buffer);
				}
				else {
					byte[] dataRead = new byte[read];
					System.arraycopy(buffer, 0, dataRead, 0, read);
					str = Base64Encoder.encode(dataRead);
				}
				out.print(str);
			}					
		}
		catch (FileNotFoundException e) {
			Log2.logError(this.getClass(), e);	
		}
		catch (IOException e) {
			Log2.logError(this.getClass(), e);	
		}
		// The closing tag is printed even after a read error, keeping the XML well formed with
		// partial content.
		out.println("</FILE>");
	}
}
