/*
 * Holds a site's binary resource in one of three forms: an in-memory byte array, a pending input
 * stream, or a file in the site's storage directory named by the resource id. updateContent and
 * createContent write the bytes if present, otherwise the stream, and then drop the stream. Reads
 * fall back to the stored file when no bytes are held. Streams opened over that file are tracked
 * so that finalize can close them. The site id and the element id must both be nonzero before any
 * file operation.
 */
package net.fenlenex.cms.kernel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import net.fenlenex.cms.base.FileUtil;
import net.fenlenex.cms.logic.util.Log2;

public class Resource extends Element implements Serializable {
	
	public static final String UNKNOWN_RESOURCE_TYPE = "unknown";

	private byte[] content = null;
	private transient InputStream contentStream = null;
	private long contentLength =  0;
	private String type = UNKNOWN_RESOURCE_TYPE;
	private boolean system = false;
	private long date = 0;
	/**
	 * The default name is random: for example "resource0.25" becomes "resource0025" once dots are
	 * replaced with zeros.
	 */
	private String filename = ("resource" + Math.random()).replace('.', '0');
	private long siteId = 0;
	/**
	 * This field is transient, so it is null after deserialization; getContentIStream recreates it
	 * on demand.
	 */
	private transient ArrayList openStreams = new ArrayList();

	public Resource(long siteID, byte[] content) {

		super();

		this.siteId = siteID;
		this.content = content;
	}

	public Resource(long siteID) {
		super();
		this.siteId = siteID;
	}

	public Resource() {
		super();
	}


	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	private long getSiteId() {
		return siteId;
	}

	/**
	 * With no bytes in memory and a nonzero site id, the stored file is read. With site id 0, the
	 * in-memory array is returned even when it is null.
	 */
	public byte[] getContent() throws IOException {
		if (content == null && getSiteId() != 0)
			return FileUtil.readBytes(getStoragePath());
		else
			return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public InputStream getContentIStream() throws IOException {
		FileInputStream is = FileUtil.openInput(getStoragePath());
		if (openStreams == null)
			openStreams = new ArrayList();
		openStreams.add(is);
		return is;
	}

	public void setContent(InputStream data_from_client) throws IOException {
		contentStream = data_from_client;
	}

	/**
	 * Byte content wins when both bytes and a stream are set. The stream is cleared after writing
	 * because it has been consumed. When neither is set, nothing is written.
	 */
	public void updateContent() throws Exception {
		if (content != null) {
			FileUtil.writeFileBytes(getStoragePath(), content);
		}
		else
			if (contentStream != null) {
				FileUtil.writeFileStream(getStoragePath(), contentStream);
				contentStream = null;
			}
	}

	/**
	 * Unlike updateContent, this throws IOException when there are neither bytes nor a stream.
	 */
	public void createContent() throws Exception {
		checkHasContent();
		if (content != null)
			FileUtil.writeBytes(getStoragePath(), content);
		else {
			FileUtil.writeStream(getStoragePath(), contentStream);
			contentStream = null;
		}
	}
	
	public boolean deleteContent() throws IOException {
		return FileUtil.deleteFile(getStoragePath());
	}

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean s) {
		system = s;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setContentLenght(long l) {
		contentLength = l;
	}

	public long getContentLength() {
		return contentLength;
	}

	/**
	 * Reports the length of the in-memory array when there is one, otherwise the stored file's
	 * length; the contentLength field is not consulted.
	 */
	public long getSize() throws IOException {

		long size = 0;
		if (content != null)
			size = content.length;
		else
			size = FileUtil.fileLength(getStoragePath());
		return size;
	}

	/**
	 * The clone gets its own stream list and a fresh stream over the original's stored file as its
	 * pending content, so saving the clone copies that file. If the path cannot be built, the
	 * error is only logged.
	 */
	public Object clone() {

		Resource res = (Resource) super.clone();
		res.openStreams = new ArrayList();

		try {
			res.setContent(res.getContentIStream());
		}
		catch (IOException ex) {
			Log2.logError(this.getClass(), ex);
		}

		return res;
	}

	/**
	 * Example: site 5 and id 42 give the site path for 5, then SEPARATOR, then "42".
	 */
	private String getStoragePath() throws IOException {

		if (getSiteId() == 0 || getId() == 0)
			throw new IOException("Can't get path name because the site id or id of the object is 0.");

		return FileUtil.getSitePath(getSiteId()) + FileUtil.SEPARATOR + getId();
	}

	/**
	 * checks if the object has some data to save
	 *
	 * @exception IOException if there are no data to save
	 */
	private void checkHasContent() throws IOException {
		if (content == null && contentStream == null)
			throw new IOException("It is no data to save!");
	}

	/**
	 * close stream objects on garbage collection
	 */
	protected void finalize() throws java.io.IOException {

		for (int i = 0; openStreams != null && i < openStreams.size(); i++) {

			try {
				((InputStream) openStreams.get(i)).close();
			}
			catch (Throwable ex) {
				Log2.log(Log2.INFO_LEVEL, this.getClass(), "Cannot close inputStream");
			}
		}
	}
}
