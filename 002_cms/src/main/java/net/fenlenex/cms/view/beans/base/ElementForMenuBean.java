package net.fenlenex.cms.view.beans.base;

/**
 * Базовый bean для NavBean
 */
public class ElementForMenuBean implements Comparable 
{
	/**
	 * data fields
	 */
	private long id;
	private String name;
	private String link;
	private boolean section;
	private boolean index;			// страница является индексной?
	private int zIndex;
	private long parentId;
	private String summary;
	private long publishDate;
	private boolean image;
	private long imageId;
	private String title;
	private boolean hasSummary;
    private boolean news;
	
	/**
	 * Конструктор
	 */
	public ElementForMenuBean() {}
	
	public ElementForMenuBean(long id, String name, String link, 
								boolean isSection, boolean index, int z) 
	{
	  this.id	 	= id;
	  this.name 	= name;
	  this.link 	= link;
	  this.section 	= isSection;
	  this.index	= index;
	  this.zIndex 	= z;
	}
		
	/**
	 * Сравнение элементов меню
	 */		
	public int compareTo(Object obj)
	{
	  ElementForMenuBean p = (ElementForMenuBean)obj;
	  if ( this.getZIndex() == p.getZIndex() ) return this.getName().compareTo(p.getName());
	  else {
	  	if ( this.getZIndex() == 0 ) return 1;
	  	else if ( p.getZIndex() == 0 ) return -1;
	  	else return (this.getZIndex() > p.getZIndex()) ? 1 : -1;
	  }
	}	
	
	/**
	 * property getters
	 */
	public long getId() 
	{
		return id;
	}

	public void setId(long i) 
	{
		id = i;
	}
	
	public void setIndex(boolean b) 
	{
		index = b;
	}	
	
	public boolean isIndex() 
	{
		return index;
	}
			
	public String getLink() 
	{
		return link;
	}

	public void setLink(String string) 
	{
		link = string;
	}

	public void setName(String string) 
	{
		name = string;
	}


	public String getName() 
	{
		return name;
	}

	public boolean isSection() 
	{
		return section;
	}
	
	public int getZIndex() 
	{
		return zIndex;
	}


	public void setSection(boolean b) 
	{
		section = b;
	}

	public void setZIndex(int d) 
	{
		zIndex = d;
	}
	
	public long getParentId() {
		return parentId;
	}

	public void setParentId(long l) {
		parentId = l;
	}
	
	public ElementForMenuBean cloneBean()
	{
		ElementForMenuBean bean = new ElementForMenuBean();
		bean.setId(this.getId());
		bean.setIndex(this.isIndex());
		bean.setLink(this.getLink());
		bean.setName(this.getName());
		bean.setParentId(this.getParentId());
		bean.setSection(this.isSection());
		bean.setZIndex(this.getZIndex());
		bean.setSummary(this.getSummary());
		bean.setPublishDate(this.getPublishDate());
		bean.setImageId(this.getImageId());
		bean.setImage(this.hasImage());
		bean.setTitle(this.getTitle());
		bean.setHasSummary(this.isHasSummary());
		bean.setNews(this.isNews());
		
		return bean;
	}

	/**
	 * @return Returns the summary.
	 */
	public String getSummary() 
	{
		return summary;
	}

	/**
	 * @param summary The summary to set.
	 */
	public void setSummary(String summary) 
	{
		this.summary = summary;
	}

    /**
     * @return Returns the publishDate.
     */
    public long getPublishDate() 
    {
        return publishDate;
    }

    /**
     * @param publishDate The publishDate to set.
     */
    public void setPublishDate(long publishDate) 
    {
        this.publishDate = publishDate;
    }

	/**
	 * @return Returns the image.
	 */
	public boolean hasImage() 
	{
		return image;
	}

	/**
	 * @param image The image to set.
	 */
	public void setImage(boolean image) 
	{
		this.image = image;
	}

	/**
	 * @return Returns the imageId.
	 */
	public long getImageId() 
	{
		return imageId;
	}

	/**
	 * @param imageId The imageId to set.
	 */
	public void setImageId(long imageId) 
	{
		this.imageId = imageId;
	}

	/**
	 * @return Returns the title.
	 */
	public String getTitle() 
	{
		return title;
	}

	/**
	 * @param title The title to set.
	 */
	public void setTitle(String title) 
	{
		this.title = title;
	}

	/**
	 * @param hasSummary The hasSummary to set.
	 */
	public void setHasSummary(boolean hasSummary) 
	{
		this.hasSummary = hasSummary;
	}

	/**
	 * @return hasSummary The hasSummary to get.
	 */
	public boolean isHasSummary() 
	{
		return hasSummary;
	}

	public boolean isNews() 
	{
		return news;
	}

	public void setNews(boolean b) 
	{
		news = b;
	}
}
