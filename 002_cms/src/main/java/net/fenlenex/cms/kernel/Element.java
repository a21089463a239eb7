/*
 * Base for entities that answer true to isElement, carrying an author id and a language; the
 * language stays null until setLanguage is called.
 */
package net.fenlenex.cms.kernel;

public abstract class Element extends Entity {
    static final long serialVersionUID = -8841917249142235540L;
    private long authorId;
	private String language;

    protected Element() { 
	}

    public boolean isElement() {
		return true;
	}

	public long getAuthorId() {
		return authorId;
	}

	public void setAuthorId(long authorId) {
		this.authorId = authorId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
