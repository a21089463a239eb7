package net.fenlenex.cms.kernel;

import java.util.Comparator;

/**
 * The stored state combines workflow flags. getState turns approved pages into time-dependent
 * publication states.
 */
public class Page extends SiteArea implements Cloneable, Comparable{
    static final long serialVersionUID = -7944892942084556460L;
    private long templateId;        							// identifier of page's template
    private boolean status;         							// if page is active
    private long authorId;          							// page's author identifier;
    private long xmlId;             							// identifier of page's xml data

    private String language;									// Language of page

    private long publicationTime;   							// publication time, if it = 0, then it will available till unpublication time
    private long unpublicationTime; 							// unpublication time, if it = 0 then time is unlimited
    private long lastModified;                  				// date of last update
    private int  state    = 1;									// State of page
    private boolean news = false;                  				// if true - page is a news page
    private boolean main;                          				// if true - page is a main page
    private String title = "";									// additional information about page
    private boolean hasImage;
    private boolean hasSummary;
    private String summary = "";
    private long imageId;

    // Define state of page
    public final static int PAGE_DRAFT                   = 0x00000001; 	// 1
    public final static int PAGE_WAITING_FOR_APPROVE     = 0x00000002;	// 2
    public final static int PAGE_REJECTED                = 0x00000004; 	// 4
    public final static int PAGE_APPROVED                = 0x00000008; 	// 8
                                                          
    public final static int PAGE_WAITING_FOR_PUBLICATION = 0x00000018;	// 24	= 8 + 16
    public final static int PAGE_PUBLISHED               = 0x00000028;	// 40	= 8 + 32
    public final static int PAGE_OUT_OF_DATE             = 0x00000048;	// 72	= 8 + 64
                                                          
    public final static int PAGE_CHANGED                      = 0x00000088;	// 136 = 8 + 128
    public final static int PAGE_WAITING_FOR_PUBLICATION_CHANGED =
                                                             PAGE_WAITING_FOR_PUBLICATION + PAGE_CHANGED;
    public final static int PAGE_PUBLISHED_CHANGED        = 
                                                             PAGE_PUBLISHED + PAGE_CHANGED;
    public final static int PAGE_OUT_OF_DATE_CHANGED        = 
                                                             PAGE_OUT_OF_DATE + PAGE_CHANGED;

    /**
     * Error page; its state cannot be changed
     */
    private boolean errorPage = false;
    
    /**
     * Id of shadow page for edition.
     */
    private long shadowPageId;
    
    /**
     * Comparator
     */
    public class StateOrder implements Comparator {
        /**
         * Compares the values returned by getState, which depend on the current time, so the order
         * can change between calls.
         */
        boolean ascending;
        public StateOrder(boolean ascending) {
            this.ascending = ascending;
        }
        public int compare(Object o1, Object o2) {
            int stateA = ((Page)o1).getState();
            int stateB = ((Page)o2).getState();
            int diff = stateA - stateB;
            return this.ascending ? diff : -diff;
        }
    }

    public Page() {
    }

	/**
	 * The id argument becomes the parent id, not this page's own id.
	 */
	public Page(String name, long id, long authorId, long templateId, int state) {
        this.state = state;
        this.setName(name);
        this.setParentId(id);
        this.authorId = authorId;
        this.templateId = templateId;
    }

    public long getAuthorId(){
        return this.authorId;
    }

    public long getPublicationTime(){
        return this.publicationTime;
    }

    public boolean getStatus(){
        return this.status;
    }

    public long getTemplateID(){
        return this.templateId;
    }

    public long getUnpublicationTime(){
        return this.unpublicationTime;
    }

    public long getXMLID(){
        return this.xmlId;
    }

    public void setAuthorID(long authorId){
        this.authorId = authorId;
    }

    public void setPublicationTime(long publicationTime){
        this.publicationTime = publicationTime;
    }

    public void setStatus(boolean status){
        this.status = status;
    }

    public void setTemplateID(long templateId){
        this.templateId = templateId;
    }

    public void setUnpublicationTime(long unpublicationTime){
        this.unpublicationTime = unpublicationTime;
    }

    public void setXMLID(long xmlId){
        this.xmlId = xmlId;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isPage() {
        return true;
    }

    public int getState(){
        // if not approved or published, the stored state is returned as is
        if((this.state & Page.PAGE_PUBLISHED) == 0)
            return this.state;
        // The time is read once so that every check compares against the same instant. Example for
        // stored state 8: publication in the future gives 24, and an unpublication time already
        // passed gives 72.
        long cta = System.currentTimeMillis();
        // print always
        if((0 == this.unpublicationTime) & ((0 == this.publicationTime)))
            return (Page.PAGE_PUBLISHED | (this.state & Page.PAGE_CHANGED));
        // wait for publication
        if(this.publicationTime > cta)
            return (Page.PAGE_WAITING_FOR_PUBLICATION |
                    (this.state & Page.PAGE_CHANGED));
        // published without unpublication time
        if( (this.unpublicationTime == 0))
            return (Page.PAGE_PUBLISHED | (this.state & Page.PAGE_CHANGED));
        // published with unpublication time, but it less vs current time, then its seems that page is out of date
        if(this.unpublicationTime < cta)
            return (Page.PAGE_OUT_OF_DATE | (this.state & Page.PAGE_CHANGED));
        /**
         * Unpublication time if greter vs current
         * _______________________|____________________________________
         *                     CT          UT
         */
        return (Page.PAGE_PUBLISHED | (this.state & Page.PAGE_CHANGED));
    }
    
    /**
     * Sets the state of the page. Exactly one of the four lowest flags must be set.
     * Ignored for error pages.
     */
    public void setState(int state) throws Exception {
    	// Error pages keep their state. The call returns silently.
    	if(this.errorPage)
    		return;
        // Only the low four bits are tested, and exactly one must be set. Example: 8 passes, while
        // 9 and 128 throw.
        this.state = (state & 0x0000000F);
        // Check that not set more than ones status
        int maxPower = 5;
        int val = 0;
        for(int i=0; i < maxPower; i++) {
        	if((this.state & (int)Math.pow(2, i)) != 0) {
        		val++;
        	}
        }
        if(val != 1)
            throw new net.fenlenex.cms.logic.exception.TemplateParseException("Illegal state: uncompatabile or none flags has been set");

        // Page cannot be unapproved and shadowed at one time!
        // Check for approved and changed
        if((state & (Page.PAGE_CHANGED | Page.PAGE_APPROVED)) == (Page.PAGE_CHANGED | Page.PAGE_APPROVED)) {
        	// When both approved and changed are given, the full argument is stored, so higher
        	// bits survive the mask. Example: 136 is stored as 136, while 40 is stored as 8.
        	this.state = state | Page.PAGE_CHANGED | Page.PAGE_APPROVED;
        } else if((state & (Page.PAGE_CHANGED | Page.PAGE_APPROVED)) == 0x00000080) {
        	throw new net.fenlenex.cms.logic.exception.TemplateParseException("Illegal state: Page cannot be unapproved and shadowed at one time!");
        }
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public boolean isHasSummary() {
        return hasSummary;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public void setHasSummary(boolean hasShortDesc) {
        this.hasSummary = hasShortDesc;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

	public boolean isMain() {
		return main;
	}

	public boolean isNews() {
		return news;
	}

	public void setMain(boolean main) {
		this.main = main;
	}

	public void setNews(boolean news) {
		this.news = news;
	}

	public boolean isErrorPage() {
		return errorPage;
	}

	public void setErrorPage(boolean errorPage) {
		this.errorPage = errorPage;
		// Marking a page as an error page clears its status. Unmarking leaves the status as it is.
		if(errorPage) {
			this.setStatus(false);
		}
	}

	public long getShadowPageId() {
		return shadowPageId;
	}

	public void setShadowPageId(long shadowPageId) {
		this.shadowPageId = shadowPageId;
	}
}
