/*
 * Carries the settings for a tree view page: the rendered tree text, an actions name, an int mask
 * for which kinds of data to show, a resource mask string whose values are the RSMASK constants,
 * and the current node. The node is held both as a long and as a string; setNodeid updates both,
 * while setNode updates only the string.
 */
package net.fenlenex.cms.view.beans;

/**
 * Переходник между структурой бекенда и фронтенда
 * Bean для tree.jsp
 */
public class TreeBean
{
	/**
	 * RSMASK_EMPTY is null and RSMASK_ALL is the empty string, so they are different values. The
	 * default resourceMask equals RSMASK_EMPTY.
	 */
	public static final String RSMASK_EMPTY			= null;
	public static final String RSMASK_APPLICATIONS 	= "application";
	public static final String RSMASK_AUDIO 		= "audio";
	public static final String RSMASK_IMAGES		= "image";				
	public static final String RSMASK_TEXT			= "text";
	public static final String RSMASK_VIDEO			= "video";
	public static final String RSMASK_UNKNOWN		= "unknown";
	public static final String RSMASK_XWORLD		= "x-world";
	public static final String RSMASK_ALL			= "";

	private String 	tree = "";
	private String 	actions = "emptyActions";
	private long 	nodeid;
	private int 	dataMask = 1;	// маска отображения данных в дереве 
									// (содержимое, разделы и т.д.)
	private String 	resourceMask = null;	// маска отображения ресурсов в дереве (images, video и т.д.)
	private String	node = "0";		// id текущего узла дерева
	/**
	 * Конструктор
	 */
	private TreeBean()
	{
	}
	
	/**
	 * Конструктор
	 */	
	public TreeBean(String actions, int dataMask, String resourceMask)
	{
		// tree keeps its initial empty string, and nodeid and node keep their defaults 0 and "0".
		tree = this.tree;
		this.actions = actions; 
		this.dataMask = dataMask;
		this.resourceMask = resourceMask;
		
	}
	
	/**
	 * property getters
	 */	
	public String getTree() 
	{
		return tree;
	}

	public void setTree(String string) 
	{
		tree = string;
	}

	public String getActions() 
	{
		return actions;
	}

	public void setActions(String string) 
	{
		actions = string;
	}
 
	public long getNodeid() 
	{
		return nodeid;
	}

	public void setNodeid(long i) 
	{
		nodeid = i;
		// Keeps node in step with nodeid; for example, 42 gives "42".
		node = String.valueOf(nodeid);
	}

	public String getResourceMask() 
	{
		return resourceMask;
	}

	public void setResourceMask(String string) 
	{
		resourceMask = string;
	}

	public int getDataMask() 
	{
		return dataMask;
	}

	public void setDataMask(int i) 
	{
		dataMask = i;
	}

	public String getNode() 
	{
		return node;
	}

	public void setNode(String string) 
	{
		node = string;
	}

}
