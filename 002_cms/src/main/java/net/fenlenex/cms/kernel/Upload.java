/*
 * Holds the descriptive fields of an upload and its content stream, with no validation or
 * processing; the constructor leaves every string except the name null.
 */
package net.fenlenex.cms.kernel;

import java.io.InputStream;

/** Container for binary data uploads(physical files and data streams) */

public class Upload {

  private String path;
  private String type;
  private String url;
  private String filename;
  /**
   * Holds the stream exactly as it is given; this class neither reads it nor closes it.
   */
  private InputStream content;
  private String name;
  private String description;

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  /**
   * The size defaults to 0 and is not derived from the content stream.
   */
  private long size;

  /**
   * The name starts as an empty string, while the content and description stay null.
   */
  public Upload() {
    this.name = "";
    this.type = null;
    this.path = null;
    this.filename = null;
    this.url = null;
    this.size = 0L;
  }

  public String getName() {
    return name;
  }

  public InputStream getContent() {
    return content;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setContent(InputStream content) {
    this.content = content;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
