package net.fenlenex.cms.modules.smartmenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.WordExtractor;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.view.beans.base.ElementForMenuBean;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * 
 * <base><strong>SmartMenu</strong></base> is a menu module. 
 * Class has basic methods like as other modules (the basic module's methods: init, execute, destroy, notify).
 * Regular logic - is to build the menu from the site tree beans and return formed HTML string.
 * There are parametrs that can specialise such module. They are available through GUI,
 * and they can be set manually by API methods.
 * 
 * @see AbstractModule
 */

public class SmartMenu extends AbstractModule{
	private final String ITEM_TAG = "<item/>";
	private final String LINK_TAG = "<link/>";
	private final String ID_TAG = "<id_item/>";
	private final String RESOUCE_BASE = "net.fenlenex.cms.modules.smartmenu.module";

	private HashMap parameters = new HashMap();
	private ArrayList source = new ArrayList(0);

	// Default parametres
	private String beginBlockStyle = "<table>";
	private String endBlockStyle = "</table>";
	private ArrayList viewIndexPage = new ArrayList(0);
	private ArrayList beginLevelBlockStyle = new ArrayList(0);
	private ArrayList endLevelBlockStyle = new ArrayList(0);
	private ArrayList selectedItemStyle = new ArrayList(0);
	private ArrayList selectedItemStyleNoLink = new ArrayList(0);
	private ArrayList noSelectedItemStyle = new ArrayList(0);
	private int depth = 1;
	private boolean showAllLevel = true;



	/**
	 * Ids on the path of the current page
	 */
	long[] idPath = new long[0];
	/**
	 * The current page id, set by execute and compared against item ids to choose the no-link
	 * style.
	 */
	long pid = 0L;

	private ArrayList configDataBean;
	private List siteTreeBeans;

	public SmartMenu() {
		super();
		this.setName("newSmartMenu");

		noSelectedItemStyle.add("<tr><td><a href=\""+LINK_TAG+"\"><item/></a></td></tr>");
		selectedItemStyle.add("<tr><td><a style=\"color:red\" href=\""+LINK_TAG+"\"><item/></a></td></tr>");
		selectedItemStyleNoLink.add("<tr><td><span style=\"color:red\"><item/></span></td></tr>");
		beginLevelBlockStyle.add("<tr><td>----------------<br></td></tr>");
		endLevelBlockStyle.add("<tr><td>----------------<br></td></tr>");
		viewIndexPage.add("false");
	}

	
	/**
	 * Getting resource bundle of own module for special international language.
	 * 
	 * @param	language		the special international language
	 * @return					the resource bundle for incoming international language.
	 * @see		java.util.Locale
	 */
	protected ResourceBundle getResourceBundle(String language) {
		// The locale has the language only, with an empty country.
		return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(language,""));
	}

	
	/**
	 * Executing code generating module content (HTML string).
	 * 
	 * @param	parametrs	the container for module's parametrs
	 * @param	id			the identifier of the current page
	 * @param	language	the language of page
	 * @return				the menu HTML, or an empty string if parametrs are not empty
	 * @see		net.fenlenex.cms.kernel.Page
	 */
	public String execute(Map parametrs, long id, String language){
		ConnectionPool cp = ConnectionPool.getInstance();
		String result = "";
		try {
			setSiteTreeBeans(cp.loadSiteTree(this.getSiteId(),language));
		} catch (DatabaseException e) {
			Log2.logError(getClass(), e);
			setSiteTreeBeans(new ArrayList(0));
		}
		
		// This reads siteTreeBeans, so it must follow the tree load above.
		idPath = getIdPathForPage(id,language);		

		String path = FrontOffice.URL_PREFIX_SIMPLE+language+"/";


		pid = id;
		// Output is produced only for an empty parametrs map.
		if (parametrs.isEmpty()){
			if (this.getDepth() > 0){
				result += getBeginBlockStyle();
				result += buildLevel(0,0,"",language,path).toString();
				result += getEndBlockStyle();			
			}
		}
		return result;
	}

	
	/**
	 * Performing of release of all resources occupied by this module. 
	 * This module holds no resources to release.
	 */	
	public void destroy(){
		return;
	}
	
	
	/**
	 * Performing of initializing of module.
	 */
	public void init(){
		return;
	}
		
	
	/**
	 * Getting user configuration. Smart Menu takes next parametrs:
	 * 			<ul>
	 * 			<li>name - the name of module</li>
	 * 			<li>depth - the depth of displaing menu</li>
	 * 			<li>beginBlockStyle - the string that it's placed in begin of all levels</li>
	 * 			<li>endBlockStyle - the string that it's placed in end of all levels</li>
	 * 			<li>showAllLevels - the flag of showing all levels</li>
	 * 			<li>beginLevelBlockStyle - the style of begin of level</li>
	 * 			<li>endLevelBlockStyle - the style of end of level</li>
	 * 			<li>selectedItemStyle - the style of link which leads to selected page</li>
	 * 			<li>selectedItemStyle1 - the style of selected item without link</li>
	 * 			<li>noSelectedItemStyle - the style of link which leads to non-selected page</li>
	 * 			<li>source - the container for menu's items</li>
	 * 			<li>viewIndexPage - the parameter of view index page</li>		
	 * 			</ul>
	 * @param map - the container of parametrs
	 * @see java.util.HashMap
	 */
	public void setConfiguration(Map map){		
		// Stored parameters start from a copy of map on every call. Defaults filled in below go
		// into this copy, not into map.
		parameters = new HashMap();
		if (map !=  null)
			parameters.putAll(map);

		if (map.containsKey("name"))
			this.setName( NameSanitizer.sanitize( ((String[])parameters.get("name"))[0]));
		if (map.containsKey("depth"))
			this.setDepth(((String[])map.get("depth"))[0]);
		if (map.containsKey("beginBlockStyle"))
			this.setBeginBlockStyle(((String[])map.get("beginBlockStyle"))[0]);
		if (map.containsKey("endBlockStyle"))
			this.setEndBlockStyle(((String[])map.get("endBlockStyle"))[0]);
		if (map.containsKey("showAllLevels"))
			this.setShowAllLevels(((String[])map.get("showAllLevels"))[0]);
		else{
			String s = "false";
			String[] showAllLevel = {s};
			// When showAllLevels is absent, both the stored parameters and the field get "false".
			parameters.put("showAllLevels", showAllLevel);
			this.setShowAllLevels(false);
		}

		int i = 0;
		ArrayList s = new ArrayList(0);
		// Indexed keys are read from 0 upward and stop at the first gap. For example, keys 0, 1
		// and 3 yield two entries. Without key 0 the current list is kept.
		while (map.containsKey("beginLevelBlockStyle"+i)){
			s.add(((String[])map.get("beginLevelBlockStyle"+i))[0]);
			i++;
		}
		if (i !=0)
			this.setBeginLevelBlockStyle(s);


		i = 0;
		s = new ArrayList(0);
		while (map.containsKey("endLevelBlockStyle"+i)){
			s.add (((String[])map.get("endLevelBlockStyle"+i))[0]);
			i++;
		}
		if (i!=0)
			this.setEndLevelBlockStyle(s);

		i = 0;
		s = new ArrayList(0);
		while (map.containsKey("selectedItemStyle"+i)){
			s.add(((String[])map.get("selectedItemStyle"+i))[0]);
			i++;
		}
		if (i!=0)
			this.setSelectedItemStyle(s);

		i = 0;
		s = new ArrayList(0);
		while (map.containsKey("selectedItemStyle1"+i)){
			s.add(((String[])map.get("selectedItemStyle1"+i))[0]);
			i++;
		}
		if (i!=0)
			this.setSelectedItemStyleNoLink(s);


		i = 0;
		s = new ArrayList(0);
		// viewIndexPage gets one flag per beginLevelBlockStyle entry. Missing flags become "false"
		// and are written back so the stored configuration has them all.
		while (map.containsKey("beginLevelBlockStyle"+i)){
			if (map.containsKey("viewIndexPage"+i)){
				s.add(((String[])map.get("viewIndexPage"+i))[0]);
			}else{
				s.add("false");
				String view = "false";
				String[] viewIndexPage = {view};
				parameters.put("viewIndexPage"+i, viewIndexPage);
			}
			i++;
		}
		if (i !=0)
			this.setViewIndexPage(s);

		i = 0;
		s = new ArrayList(0);
		while (map.containsKey("noSelectedItemStyle"+i)){
			s.add(((String[])map.get("noSelectedItemStyle"+i))[0]);
			i++;
		}
		if (i!=0)
			this.setNoSelectedItemStyle(s);

		try{
			// A String[] source is turned into entities. Ids not greater than the site id stay as
			// strings, and ids that don't resolve or fail lookup are removed. The index steps back
			// after each removal so the next element is not skipped.
			if (map.get("source")!=null){				
				if (map.get("source") instanceof String[]){
					this.source = CollectionUtils.toArrayList((String[])parameters.get("source"));					
					for (int i1 = 0; i1 < this.source.size(); i1++){
						long entityId;
						try { entityId = ((new Long(this.source.get(i1).toString())).longValue()); }
						catch (NumberFormatException e) { this.source.remove(i1); i1--; continue; }
						if (entityId > this.getSiteId()){
							Entity entity;
							try {
								entity = Engine.getInstance().getEntity(entityId, this.getSiteId());
								if (entity!=null){
									this.source.set(i1, entity);
								}else {
									this.source.remove(i1);
									i1--;
								}
							}catch(Exception e){
								this.source.remove(i1);
								i1--;
							}
										
						}
					}
				}else if (map.get("source") instanceof String){
					this.source = new ArrayList(WordExtractor.wordList(map.get("source").toString()));
					for (int i1 = 0; i1 < this.source.size(); i1++){
						long entityId;
						try { entityId = ((new Long(this.source.get(i1).toString())).longValue()); }
						catch (NumberFormatException e) { this.source.remove(i1); i1--; continue; }
						if (entityId > this.getSiteId()){
							Entity entity;
							try {
								entity = Engine.getInstance().getEntity(entityId, this.getSiteId());
								if (entity!=null){
									this.source.set(i1, entity);
								}else {
									this.source.remove(i1);
									i1--;
								}
							}catch(Exception e){
								this.source.remove(i1);
								i1--;
							}
										
						}
					}
				}else{
					// The ids of the resolved entities are collected.
					ArrayList ids = new ArrayList();
					for (int i1 = 0; i1 < this.source.size(); i1++){
						Entity e = (Entity)this.source.get(i1);
						ids.add(new Long(e.getId()));
					}
					// This writes into the caller's map, not into parameters.
					map.put("source", ids.toString());
				}																				
			}								
		}catch(NullPointerException e){
			Log2.logError(getClass(),e);
		}
				
		
		setParamsMap(parameters);	
	}
	
	
	/**
	 * Handling of notification. This module does nothing on notifications.
	 * @param message - message code.
	 * @param sender - the id of element which has been changed.
	 * @param target - the id of the user who changed it.
	 * @param message_data - the language of the change.			 
	 */
	
	public void notify(int message, long sender, long target, String message_data){
				
		
	}
	
	
	/**
	 * Getting callable types of message for this module.
	 *  
	 * @return the empty array - this module listens to no messages.
	 */
	public int[] getListenerMessage(){
		return new int[0];
	}


	
	/**
	 * The main logic of building level. Recursive method.
	 * 
	 * @param level - the level number
	 * @param id - the id of parent object (section) of this level
	 * @param index - the prefix of item ids on this level.
	 * @param language - the language of page.
	 * @param path - the path equal to page URL or section URL.
	 * @return	the string buffer incapsulated HTML code for current level.
	 */
	
	private StringBuffer buildLevel(int level, long id, String index,String language, String path){
		
		StringBuffer result = new StringBuffer();


		ElementForMenuBean[] data = new ElementForMenuBean[0];
		Engine e = Engine.getInstance();
		
		try {
			if (level != 0){
				data = this.getBeansForParentId(id);						
				ArrayList viewIndex = isViewIndexPage();
				// At levels below the top, a level whose only child is the index page is left out
				// entirely when that level's viewIndexPage flag is "false". The size check lets
				// levels without a flag skip this rule.
				if (level < viewIndex.size() && data.length == 1 && ((String)viewIndex.get(level)).equals("false")){
					if (data[0].isIndex()){
						return result;
					}

				}
				// This sorts the new array from getBeansForParentId, not siteTreeBeans, so the
				// tree's own order is kept.
				Arrays.sort(data);
			}else{
				
				// The top level comes from the configured sources in their configured order and is
				// not sorted, unlike deeper levels.
				data = (ElementForMenuBean[])fillConfigBean().toArray(new ElementForMenuBean[0]);
			}
		} catch (Exception e1) {
			Log2.logError(getClass(),e1);
		}
		
		// A level is drawn only while it is below depth, has a beginLevelBlockStyle entry and has
		// at least one item. The end, selected and no-selected style lists must also have an entry
		// for every level drawn. A missing item style only loses that item, because the exception
		// is caught below, but a missing end style escapes this method.
		if (level < this.getDepth() && level < this.getBeginLevelBlockStyle().size() && data.length >0){
		
			result.append((String)getBeginLevelBlockStyle().get(level));
			
			// Item ids nest the parent's id. For example, the third shown item under top item "2"
			// gets "2_3", and top items get "1", "2" and so on.
			String index_predash = "";
			if (!index.equals(""))
				index_predash = index +"_";
			
			String status = "";
			// The counter grows only for items actually written, so skipped sections and hidden
			// index pages leave no gaps in the ids.
			int c = 1;
			String item_id = "";
			
			for (int i = 0; i < data.length; i++){
						   		
				try {
					if (data[i].isSection()){

						// A section links to the first reachable page inside it. An empty result
						// means nothing to open, so the section is omitted and the counter is not
						// advanced.
						String section_link = getAvailableLinkForSection(data[i].getId(),path + data[i].getLink()+"/");
						
						if (!section_link.equals("")){
							status = "";
							
							ElementForMenuBean availLast = this.getAvailableBeanForSection(data[i].getId());

																				
							// A selected section whose target page is the current page is shown
							// without a link.
							if (isSelectItem(data[i].getId()) && availLast.getId() == this.pid){
								status = (String)getSelectedItemStyleNoLink().get(level);
							}else if (isSelectItem (data[i].getId()) && availLast.getId() != this.pid){
								status = (String)getSelectedItemStyle().get(level);
								
							}else{
								status = (String)getNoSelectedItemStyle().get(level);
							}
							
							
							item_id = index_predash + c;

							String rightImgName = "";                          
							String itemName = data[i].getName();
							
							String index_replaced = TextUtils.replaceAll(status, LINK_TAG, section_link);
							index_replaced = TextUtils.replaceAll(index_replaced, ID_TAG, item_id);
							index_replaced = TextUtils.replaceAll(index_replaced, ITEM_TAG, itemName);               
							
							result.append(index_replaced);
							// Children are built only for sections on the current page's path,
							// unless showAllLevels is set.
							if (isSelectItem(data[i].getId()) || this.isShowAllLevels()){
								result.append(buildLevel(level+1,data[i].getId(), item_id, language, path+data[i].getLink()+"/"));						
							}
							c++;
						}
				 				
					}else if (!data[i].isSection() && !(((String)isViewIndexPage().get(level)).equals("false") && data[i].isIndex())){
						String image = "";

						status = "";
		
						if (isSelectItem(data[i].getId()) && data[i].getId() == this.pid){
							status = (String)getSelectedItemStyleNoLink().get(level);
							
						}else if (isSelectItem (data[i].getId()) && data[i].getId() != this.pid){
							status = (String)getSelectedItemStyle().get(level);
							
						}else{
							status = (String)getNoSelectedItemStyle().get(level);
							
						}
						

		
						String itemName = data[i].getName();
						
						String index_replaced = TextUtils.replaceAll(status, LINK_TAG, path+data[i].getLink());
						index_replaced = TextUtils.replaceAll(index_replaced, ID_TAG, index_predash + c);
						index_replaced = TextUtils.replaceAll(index_replaced, ITEM_TAG, itemName);
						c++;
						result.append(index_replaced);
							
					}
				
				} catch (Exception e1) {
					Log2.logError(getClass(),e1);
				}
						
			} 


			result.append((String)getEndLevelBlockStyle().get(level));	
			return result;
			
		}
		
		return result;
		
	}
	
	/**
	 * The index page of the section wins. Otherwise children are tried in sorted order: the first
	 * page returns at once, and a subsection counts only if it yields a link itself. Each section
	 * adds its link and "/" to the path.
	 */
	private String getAvailableLinkForSection(long id, String path){
		String result = "";
		Data lastAvail = null;
		
		ElementForMenuBean data_index = getIndexPageBeanForParentId(id);
		if (data_index!=null){
			return path+data_index.getLink();
		}

		ElementForMenuBean[] data = getBeansForParentId(id);
		Arrays.sort(data);
		
		for (int i = 0; i < data.length; i++){
			if (data[i].isSection()){
				// Thats section
				result = getAvailableLinkForSection(data[i].getId(),path+data[i].getLink()+"/");
				if (!result.equals(""))
					return result;
			}
			if (!data[i].isSection() ){
				return path+data[i].getLink();
			}
		}
		
		return "";
		
	}

	/**
	 * This follows the same order as getAvailableLinkForSection; a subsection counts only if it
	 * yields a bean itself. Returns null when nothing is found.
	 */
	private ElementForMenuBean getAvailableBeanForSection(long id){
	
		Data lastAvail = null;
		
		ElementForMenuBean data_index = getIndexPageBeanForParentId(id);
		if (data_index!=null){
			return data_index;
		}

		ElementForMenuBean[] data = getBeansForParentId(id);
		Arrays.sort(data);
		
		for (int i = 0; i < data.length; i++){
			if (data[i].isSection()){
				// Thats section
				ElementForMenuBean found = getAvailableBeanForSection(data[i].getId());
				if (found != null)
					return found;
			}
			if (!data[i].isSection() ){
				return data[i];
			}
		}
		
		return null;
		
	}
	
	/**
	 * A level is available when at least one item counts. Main pages don't count when the level's
	 * flag is "false".
	 */
	private boolean isAvailableLevel(Data[] datas, String language, int level){
		int accepted = 0;
		for (int i = 0; i < datas.length; i++){
			if (isAvailableData(datas[i], language)){
				if (datas[i].isPage()){
					try { 
						if (!(((String)isViewIndexPage().get(level)).equals("false")  && ((Page)datas[i]).isMain()))
							accepted++;
					} catch (Exception e) {
						Log2.logError(getClass(),e);
					}	
				}else if (datas[i].isSection()){
					accepted ++;
				}
			}
		}
		if (accepted > 0)
			return true;
		else
			return false;
	}
	
	
	private boolean isAvailableData(Data data, String language){
		try{
			Engine e = Engine.getInstance();
			// The site is looked up before the null check; any exception here makes the data count
			// as unavailable.
			Site site = e.getSite(this.getSiteId());
			if (data == null) 
				return false;
			if (data.isPage()){
				Page page = (Page)data;
				page.setLanguage(language);
				Page rPage = e.loadPageRealization(page,this.getSiteId());
				if (rPage == null)
					return false;
				// Both bits of the mask 0x28 must be set.
				if ((rPage.getState() & 0x28) != 0x28)
					return false;
				if (!rPage.getStatus())
					return false;			
				if (!e.hasPageLanguage(data.getId(),language,this.getSiteId()))
					return false;
				// An unpublication time of 0 means the page is never unpublished.
				if (rPage.getUnpublicationTime()!= 0 && rPage.getUnpublicationTime() < System.currentTimeMillis()){
					return false;
				}
				return true;

			}else if (data.isSection()){
				Section section = (Section)data;
				// A section viewed in a language other than the site's must have a name in that
				// language.
				if (!site.getLanguage().equals(language)){
					if (section.getNameOnLanguage(language)==null){
						return false;
					}
				}
				if (section.getStatus())
					return true;
				else
					return false;			
			}else{
				return true;
			}
		}catch(Exception e){
			Log2.logError(getClass(),e);
			return false;
		}
	}
	
	private boolean isSelectItem(long id){
		for (int i = 0; i < idPath.length; i++)
			if (id==idPath[i])
				return true;
		return false;
	}
	
	/**
	 * This yields the page id followed by its ancestor sections, leaving out the topmost ancestor
	 * found in the tree. For example, a tree R > S1 > S2 > P with current page P gives [P, S2,
	 * S1]. A section id or an unknown id gives an empty path, so nothing is selected.
	 */
	private long[] getIdPathForPage(long id, String language){		
		long[] result = new long[0];		
		Long[] path = new Long[0];
		ArrayList lPath = new ArrayList(0);		
		Engine e = Engine.getInstance();		
		long _pid = 0L;
		Long l = null;		
		ElementForMenuBean bean = getBeanByDataId(id);		
		if (bean != null && !bean.isSection()){
			l = new Long(id);
			lPath.add(l);		
			l = new Long(bean.getParentId());
			bean = getBeanByDataId(l.longValue());		
			if (bean!=null){	
				if (getBeanByDataId(bean.getParentId()) != null){
					do{						
						lPath.add(new Long(bean.getId()));
						bean = getBeanByDataId(bean.getParentId());					
					}while (bean!=null && getBeanByDataId(bean.getParentId()) != null);
				}
			}
			
			
			
			path = (Long[])lPath.toArray(new Long[0]);
			result = new long[path.length];
			for (int i = 0; i < path.length; i++){
	
				result[i] = path[i].longValue();
			}
			return result;
		}

		return result;
	}
	
	
	/**
	 * Getting relatively URL for source number.
	 * 
	 * @param id_num - the number of source
	 * @return	relatively URL of source
	 */	
	public String getSourcePath(int id_num){
		String path="";
		try {
			// The entry at id_num must be a Data. Otherwise the error is logged and "" is
			// returned.
			path= Engine.getInstance().getPath(((Data)source.get(id_num)).getId(),getSiteId());			
		} catch (Exception e) {
			Log2.logError(getClass(),e);
		}		
		return path;
	}
	
	
	/**
	 * Updating data for menu. Each source id of the configuration is shifted by the 
	 * "increment_id" value; sources that don't resolve to an entity are dropped.
	 * 
	 * @param ov - the container holding the "increment_id" value
	 */
	public void updateData(Map ov){
				
		if (ov.containsKey("increment_id")){
			HashMap hm = (HashMap)this.getConfiguration();
			ArrayList a = new ArrayList(0);		
			String[] i = new String[0];
			if (hm.containsKey("source")){
				try {
					if (hm.get("source") instanceof String)
						i = (String[])WordExtractor.wordList(hm.get("source").toString()).toArray(new String[0]);
					else
					i = (String[])hm.get("source");					
				} catch (Exception e) {Log2.logError(getClass(),e);}				
			}			
			long id = 0L;
			try{
				id = ((Long)ov.get("increment_id")).longValue();
			}catch(Exception exc){
				Log2.logError(getClass(),exc);
			}
			for (int z = 0; z < i.length; z++){
				try{
					// Each stored id is shifted by increment_id, and ids that fail to parse or
					// resolve are dropped. If increment_id is not a Long, the shift is 0.
					long inc_id = (new Long(i[z])).longValue() + id;
					Entity e = Engine.getInstance().getEntity(inc_id,this.getSiteId());
					if (e!=null)
						a.add(String.valueOf(e.getId()));
				}catch(Exception err){
					continue;
				}
			}

			hm.put("source",(String[])a.toArray(new String[0]));
			this.setParamsMap(hm);		
		}
		
	}
	
	
	/**
	 * Cloning of own module.
	 * 
	 * @return 	new object of SmartMenu class (logical copy of this instance of SmartMenu)
	 */	
	public Object clone(){
		SmartMenu sm = new SmartMenu();
		
		Field[] fields = this.getClass().getDeclaredFields();
		for (int i = 0; i < fields.length; i++){
			try {
				// Declared fields are copied by reference, so the style lists are shared with the
				// copy. Setting the final fields throws IllegalAccessException, and they are
				// skipped.
				fields[i].set(sm, fields[i].get(this));
			} catch (IllegalAccessException e) {continue;}
		}
		// source gets its own list so that resolving or reordering in one menu leaves the other
		// alone.
		sm.source = (ArrayList)this.source.clone();
		sm.setId(this.getId());
		sm.setName(this.getName());
		sm.setSiteId(this.getSiteId());
		return sm;
	}
	
	
	/**
	 * Setting begin block style of current menu.
	 * 
	 * @param style - the style of current menu
	 */
	public void setBeginBlockStyle(String style){
		this.beginBlockStyle = style;
	}
	
	
	/**
	 * Getting begin block style.
	 * 
	 * @return begin block style
	 */
	public String getBeginBlockStyle(){
		return beginBlockStyle;
	}
	
	
	/**
	 * Setting end block style of current menu.
	 * 
	 * @param style - the style of current menu
	 */
	public void setEndBlockStyle(String style){
		this.endBlockStyle = style;
	}
	
	
	/**
	 * Getting end block style.
	 * 
	 * @return end block style.
	 */
	public String getEndBlockStyle(){
		return endBlockStyle;
	}
	
	
	/**
	 * Setting depth level of current menu
	 *
	 * @param depth - the depth level
	 */
	public void setDepth(int depth){
		this.depth = depth;
	}
	
	
	/**
	 * Setting depth level of current menu
	 * 
	 * @param depth - the depth level
	 */
	public void setDepth(String depth){
		try{
			// An unparsable depth falls back to 1. A depth of 0 or below makes execute return only
			// an empty string.
			this.depth = Integer.parseInt(depth);
		}catch(Exception e){
			this.depth = 1;
		}
	}
	
	
	/**
	 * Getting depth level.
	 * 
	 * @return depth level
	 */
	public int getDepth(){
		return depth;
	}
	
	
	/**
	 * Setting begin level block style of current menu.
	 * 
	 * @param beginLevelBlockStyle - the style of current menu
	 */
	public void setBeginLevelBlockStyle(ArrayList beginLevelBlockStyle){
		this.beginLevelBlockStyle = beginLevelBlockStyle;
	}
	
	
	/**
	 * Getting begin level block style of current menu level.
	 * 
	 * @return for current level begin block style
	 */
	public ArrayList getBeginLevelBlockStyle(){
		return beginLevelBlockStyle;
	}
	
	
	/**
	 * Setting end level block style of current menu.
	 * 
	 * @param endLevelBlockStyle - the style of current menu
	 */
	public void setEndLevelBlockStyle(ArrayList endLevelBlockStyle){
		this.endLevelBlockStyle = endLevelBlockStyle;
	}
	
	
	/**
	 * Getting end level block style.
	 * 
	 * @return end level block style
	 */
	public ArrayList getEndLevelBlockStyle(){
		return endLevelBlockStyle;
	}
	
	
	/**
	 * Setting condition of style for selected element.
	 * Using the next tags:
	 * <ul>
	 * <li><strong>item/</strong> - the TAG for name of link</li>
	 * <li><strong>id_item/</strong> - the TAG for position of link on level</li>
	 * <li><strong>link/</strong> - the TAG for link address</li>
	 * </ul>
	 * 
	 * @param selectedItemStyle - the style of selected element
	 * 
	 */
	public void setSelectedItemStyle(ArrayList selectedItemStyle){
		this.selectedItemStyle = selectedItemStyle;
	}
	
	
	/**
	 * Getting condition of style for selected element.
	 * 
	 * @return selected style
	 */
	public ArrayList getSelectedItemStyle(){
		return selectedItemStyle;
	}
	
	
	public void setSelectedItemStyleNoLink(ArrayList selectedItemStyleNoLink){
		this.selectedItemStyleNoLink = selectedItemStyleNoLink;
	}
	
	public ArrayList getSelectedItemStyleNoLink(){
		return selectedItemStyleNoLink;
	}
	
	
	/**
	 * Setting condition of style for no selected element.
	 * Using the next tags:
	 * <ul>
	 * <li><strong>item/</strong> - the TAG for name of link</li>
	 * <li><strong>id_item/</strong> - the TAG for position of link on level</li>
	 * <li><strong>link/</strong> - the TAG for link address</li>
	 * </ul>
	 * 
	 * @param noSelectedItemStyle - the style of no selected element
	 */
	public void setNoSelectedItemStyle(ArrayList noSelectedItemStyle){
		this.noSelectedItemStyle = noSelectedItemStyle;
	}
	
	
	/**
	 * Getting condition of style for no selected element.
	 * 
	 * @return no selected style
	 */
	public ArrayList getNoSelectedItemStyle(){
		return noSelectedItemStyle;
	}
	
	
	/**
	 * Setting list of sources.
	 * 
	 * @param source - the container of sources.
	 */
	public void setSource(ArrayList source){
		this.source = source;
	}
	
	
	/**
	 * Getting list of sources.
	 * 
	 * @return list of sources
	 */
	public ArrayList getSource(){
		return source;
	}
	
	
	/**
	 * Setting flags of showing index page for each level.
	 * 
	 * @param showIndexPage - the flags of showing index page
	 */	
	public void setViewIndexPage(ArrayList showIndexPage){
		this.viewIndexPage = showIndexPage;
	}
	
	
	/**
	 * Getting flags of showing index page for each level. 
	 * 
	 * @return flags of showing index page
	 */
	public ArrayList isViewIndexPage(){
		return viewIndexPage;
	}
	
	
	public void setShowAllLevels(boolean flag){
		this.showAllLevel = flag;
	}
	public void setShowAllLevels(String flag){
		// Only "true", in any case, turns the flag on. A null flag throws.
		if (flag.toLowerCase().equals("true"))
			this.showAllLevel = true;
		else
			this.showAllLevel = false;
	}
	
	public boolean isShowAllLevels(){
		return showAllLevel;
	}
		
	
	/**
	 * Getting array of beans for all sources
	 * @return the array of source beans
	 */
	public ArrayList getConfigDataBean() {
		return configDataBean;
	}

	
	/**
	 * Setting array of beans for all sources
	 * @param configDataBean - the array of source beans
	 */	
	public void setConfigDataBean(ArrayList configDataBean) {
		this.configDataBean = configDataBean;
	}
	
	
	/**
	 * Each source bean's link is prefixed with its ancestors' links, stopping at the ancestor
	 * whose parentId is 0; that ancestor's own link is not added. For example, B under S1 under R
	 * (parent 0) gives "S1link/Blink". Sources whose walk ends without reaching such an ancestor
	 * are dropped.
	 */
	private ArrayList fillConfigBean(){
		ArrayList result = new ArrayList();
		
		for (int i = 0; i < source.size(); i++){
			Entity data = (Data)source.get(i);
			
			ElementForMenuBean bean = null;
			
			if (data!=null)
				bean = getBeanByDataId(data.getId());
			if (bean!=null){
				String link = bean.getLink();
				ElementForMenuBean parent = getBeanByDataId(bean.getParentId());
				while (parent != null){
					if (parent.getParentId() != 0){
						link = parent.getLink()+"/"+link;
						parent = getBeanByDataId(parent.getParentId());
					}else
						break;
					
				}
				if (parent != null){
					bean.setLink(link);
					result.add(bean);
				}
			}
		}
		
		return result;
	}
		
	/**
	 * This returns cloneBean() of the first match, or null. It is a linear scan of the tree on
	 * every call.
	 */
	private ElementForMenuBean getBeanByDataId(long id){
		for (int i = 0; i < siteTreeBeans.size(); i++){
			if (((ElementForMenuBean)siteTreeBeans.get(i)).getId()==id)
				return ((ElementForMenuBean)siteTreeBeans.get(i)).cloneBean();
		}
		return null;
	}	
	
	private ElementForMenuBean[] getBeansForParentId(long id){
		ArrayList result = new ArrayList(0);	
		for (int i = 0; i < siteTreeBeans.size(); i++){
			if (((ElementForMenuBean)siteTreeBeans.get(i)).getParentId()==id){
				// Unlike getBeanByDataId, this adds the stored beans themselves.
				result.add(((ElementForMenuBean)siteTreeBeans.get(i)));
			}
		}
		return (ElementForMenuBean[])result.toArray(new ElementForMenuBean[0]);
	}

	/**
	 * This returns the first index page whose parent is the given section, in tree order, or null
	 * when there is none.
	 */
	private ElementForMenuBean getIndexPageBeanForParentId(long parentId){
		Page index = null;
		for (int i = 0; i < siteTreeBeans.size(); i++){
			ElementForMenuBean data = ((ElementForMenuBean)siteTreeBeans.get(i));
			if (data.isSection())
				continue;
			if (data.getParentId() == parentId && data.isIndex())
				return data;
			
		}		
		return null;
	}


	public List getSiteTreeBeans() {
		return siteTreeBeans;
	}


	public void setSiteTreeBeans(List siteTreeBeans) {
		this.siteTreeBeans = siteTreeBeans;
	}
	
	/**
	 * This re-resolves every source entity and removes those that no longer resolve, stepping the
	 * index back after each removal.
	 */
	private void updateData(){
		
		for (int i = 0; i < source.size(); i++){
			Data e = (Data)source.get(i);
			try{
				Entity e1 = Engine.getInstance().getEntity(e.getId(),this.getSiteId());
				if (e1!=null)
					source.set(i, e1);
				else{
					source.remove(i);
					i--;
				}
			}catch(Exception exc){
				source.remove(i);
				i--;
			}
			
		}
		
	}
}
