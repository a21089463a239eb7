/*
 * Caches module and style lookups from another ModuleService in one shared map, and drops the
 * matching entry before passing a save or delete on to the delegate. A read builds the key,
 * returns a hit from the map, and on a miss asks the delegate and stores the answer. The
 * constructor schedules a CacheFlushTask with the TaskScheduler singleton, and each run of that
 * task empties the whole map. Every other method passes straight through without touching the map.
 */
package net.fenlenex.cms.base.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.fenlenex.cms.base.ModuleService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Unit;
import net.fenlenex.cms.logic.scheduler.SchedulerTask;
import net.fenlenex.cms.logic.scheduler.TaskScheduler;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.ModuleType;

/**
 * Caching wrapper around another ModuleService. Modules and styles share one map, modules keyed
 * "moduleID_siteID", so module 42 and site 3 give "42_3", and styles "style_styleID_siteID". All
 * other calls go straight to the delegate.
 */
public class ModuleCache implements ModuleService {

	private ModuleService delegate;
	private Map moduleCache;
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes. It is used for both the flush task's period and its
	 * reloadable value.
	 */
	private static final long CACHE_TTL_MS = 10 * 60 * 1000;

	public ModuleCache(ModuleService delegate) {
		this.delegate = delegate;
		// A synchronized HashMap. The flush task locks it, and each lookup in this class is synchronized.
		this.moduleCache = Collections.synchronizedMap(new HashMap());
		// Each ModuleCache constructed schedules its own task, and that task keeps a reference to
		// this instance.
		SchedulerTask task = new CacheFlushTask(this);
		// The first flush waits 20 minutes (1200000 ms). After that the 10-minute period applies.
		task.setDelay(20 * 60 * 1000);
		task.setPeriod(CACHE_TTL_MS);
		task.setReloadable(CACHE_TTL_MS);
		TaskScheduler.getInstance().schedule(task);
	}

	public AbstractModule saveModule(String type, String name, AbstractModule module, long siteID, long userID, long date)
			throws DatabaseException {
		// The key is built from the id the module carries when it is passed in, before the
		// delegate saves it.
		moduleCache.remove(new StringBuffer().append(module.getId()).append("_")
				.append(siteID).toString());
		return delegate.saveModule(type, name, module, siteID, userID, date);
	}

	/**
	 * Copying does not touch the map, so any entries already cached stay there until the next
	 * flush.
	 */
	public long copyModules(String sourcePrefix, String targetPrefix, long offset) {
		return delegate.copyModules(sourcePrefix, targetPrefix, offset);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#listModuleUnits(long, net.fenlenex.cms.view.beans.ModuleFilterBean)
	 */
	public Unit[] listModuleUnits(long siteID, ModuleFilterBean filter)
			throws DatabaseException {
		return delegate.listModuleUnits(siteID, filter);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#getModule(long, long)
	 */
	public AbstractModule getModule(long moduleID, long siteID)
			throws DatabaseException {
		String key = new StringBuffer().append(moduleID).append("_")
				.append(siteID).toString();
		// A null from the delegate is stored, but it reads back as null and counts as a miss, so
		// the delegate is asked again on every later call.
		AbstractModule module = (AbstractModule) moduleCache.get(key);
		if (module == null) {
			module = delegate.getModule(moduleID, siteID);
			moduleCache.put(key, module);
		}
		return module;
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#findModules(long, java.lang.String[])
	 */
	public AbstractModule[] findModules(long siteID, String[] types)
			throws DatabaseException {
		return delegate.findModules(siteID, types);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#deleteModule(long, long)
	 */
	public void deleteModule(long moduleID, long siteID) throws DatabaseException {
		moduleCache.remove(new StringBuffer().append(moduleID).append("_")
				.append(siteID).toString());
		delegate.deleteModule(moduleID, siteID);

	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#listModuleTypes(long)
	 */
	public ModuleType[] listModuleTypes(long siteID) throws DatabaseException {
		return delegate.listModuleTypes(siteID);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#listStyles(long)
	 */
	public Style[] listStyles(long siteID) throws DatabaseException {
		return delegate.listStyles(siteID);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#getStyle(long, long)
	 */
	public Style getStyle(long styleID, long siteID) throws DatabaseException {
		// The "style_" prefix keeps these keys apart from module keys, because module keys begin
		// with the numeric id.
		String key = new StringBuffer("style_").append(styleID).append("_")
				.append(siteID).toString();
		Style style = (Style) moduleCache.get(key);
		if (style == null) {
			style = delegate.getStyle(styleID, siteID);
			moduleCache.put(key, style);
		}
		return style;
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#saveStyle(net.fenlenex.cms.modules.simplemenu.Style, long)
	 */
	public Style saveStyle(Style style, long siteID) throws DatabaseException {
		// The stale style entry is found through style.getId() as passed in, before the delegate's
		// save runs.
		moduleCache.remove(new StringBuffer("style_").append(style.getId()).append("_")
				.append(siteID).toString());
		return delegate.saveStyle(style, siteID);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#deleteStyle(long, long)
	 */
	public int deleteStyle(long styleID, long siteID) throws DatabaseException {
		// Deleting the style also drops its cached entry.
		moduleCache.remove(new StringBuffer("style_").append(styleID).append("_")
				.append(siteID).toString());
		return delegate.deleteStyle(styleID, siteID);
	}

	/**
	 * A static nested class that holds the cache explicitly. Its execute locks the map itself,
	 * which is the monitor Collections.synchronizedMap uses for every call on the map.
	 */
	private static class CacheFlushTask extends SchedulerTask {

		private final ModuleCache cache;

		private CacheFlushTask(ModuleCache cache) {
			this.cache = cache;
		}

		/**
		 * Flush the cache
		 */
		public void execute() {
			if (cache.moduleCache != null) {
				synchronized (cache.moduleCache) {
					cache.moduleCache.clear();
				}
			}
		}

		/**
		 * The task has no settings: this returns a fresh empty map each time, and setConfiguration
		 * ignores what it is given.
		 */
		public Map getConfiguration() {
			return new HashMap();
		}

		public void setConfiguration(Map cfg) {
		}
	}

}
