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
 * Caching wrapper around another ModuleService. Modules and styles share one map keyed
 * "siteID_moduleID", so site 3 and module 42 give "3_42". All other calls go straight to the
 * delegate.
 */
public class ModuleCache implements ModuleService {

	private ModuleService delegate;
	private Map moduleCache;
	/**
	 * 10 * 60 * 1000 = 600000 ms, which is ten minutes between full flushes.
	 */
	private static final long CACHE_TTL_MS = 10 * 60 * 1000;

	public ModuleCache(ModuleService delegate) {
		this.delegate = delegate;
		// A synchronized HashMap. The flush task locks it, and each lookup in this class is synchronized.
		this.moduleCache = Collections.synchronizedMap(new HashMap());
		SchedulerTask task = new CacheFlushTask(this);
		// The first flush comes after 20 minutes (1200000 ms), then every ten minutes.
		task.setDelay(20 * 60 * 1000);
		task.setPeriod(CACHE_TTL_MS);
		task.setReloadable(CACHE_TTL_MS);
		TaskScheduler.getInstance().schedule(task);
	}

	public AbstractModule saveModule(String name, String code, AbstractModule module, long siteID, long localID, long moduleStatus)
			throws DatabaseException {
		// The entry is dropped before the delegate saves, so a later read goes back to the
		// delegate.
		moduleCache.remove(new StringBuffer().append(module.getId()).append("_")
				.append(siteID).toString());
		return delegate.saveModule(name, code, module, siteID, localID, moduleStatus);
	}

	public long copyModules(String name, String code, long siteID) {
		return delegate.copyModules(name, code, siteID);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#listModuleUnits(long, net.fenlenex.cms.view.beans.ModuleFilterBean)
	 */
	public Unit[] listModuleUnits(long arg0, ModuleFilterBean arg1)
			throws DatabaseException {
		return delegate.listModuleUnits(arg0, arg1);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#getModule(long, long)
	 */
	public AbstractModule getModule(long siteID, long moduleID)
			throws DatabaseException {
		String key = new StringBuffer().append(siteID).append("_")
				.append(moduleID).toString();
		// A null here means either no entry or a cached null. Both lead to a delegate call, so a
		// null result is fetched again every time.
		AbstractModule localOne = (AbstractModule) moduleCache.get(key);
		if (localOne == null) {
			localOne = delegate.getModule(siteID, moduleID);
			moduleCache.put(key, localOne);
		}
		return localOne;
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#findModules(long, java.lang.String[])
	 */
	public AbstractModule[] findModules(long arg0, String[] arg1)
			throws DatabaseException {
		return delegate.findModules(arg0, arg1);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#deleteModule(long, long)
	 */
	public void deleteModule(long arg0, long arg1) throws DatabaseException {
		moduleCache.remove(new StringBuffer().append(arg0).append("_")
				.append(arg1).toString());
		delegate.deleteModule(arg0, arg1);

	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#listModuleTypes(long)
	 */
	public ModuleType[] listModuleTypes(long arg0) throws DatabaseException {
		return delegate.listModuleTypes(arg0);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#listStyles(long)
	 */
	public Style[] listStyles(long arg0) throws DatabaseException {
		return delegate.listStyles(arg0);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#getStyle(long, long)
	 */
	public Style getStyle(long siteID, long moduleID) throws DatabaseException {
		String key = new StringBuffer().append(siteID).append("_")
				.append(moduleID).toString();
		Style localOne = (Style) moduleCache.get(key);
		if (localOne == null) {
			localOne = delegate.getStyle(siteID, moduleID);
			moduleCache.put(key, localOne);
		}
		return localOne;
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#saveStyle(net.fenlenex.cms.modules.simplemenu.Style, long)
	 */
	public Style saveStyle(Style arg0, long arg1) throws DatabaseException {
		moduleCache.remove(new StringBuffer().append(arg0.getId()).append("_")
				.append(arg1).toString());
		return delegate.saveStyle(arg0, arg1);
	}

	/**
	 * @see net.fenlenex.cms.base.ModuleService#deleteStyle(long, long)
	 */
	public int deleteStyle(long arg0, long arg1) throws DatabaseException {
		// Deleting the style also drops any cached entry under the same pair of ids.
		moduleCache.remove(new StringBuffer().append(arg0).append("_")
				.append(arg1).toString());
		return delegate.deleteStyle(arg0, arg1);
	}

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
					// clear() empties the map in place, so the cache keeps the same map object
					// after a flush.
					cache.moduleCache.clear();
				}
			}
		}

		public Map getConfiguration() {
			return new HashMap();
		}

		public void setConfiguration(Map cfg) {
		}
	}

}
