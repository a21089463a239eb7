/*
 * A thread that takes LicenseManager.lock, waits at most once for the license to be set, then runs
 * the checker while still holding the lock.
 */
package net.fenlenex.cms.logic;

import net.fenlenex.cms.base.exception.SiteException;
import net.fenlenex.cms.logic.util.ErrorLog;

class LicenseManager$1 extends Thread {
	private final LicenseManager owner;

	LicenseManager$1(LicenseManager manager) {
		this.owner = manager;
	}

	public void run() {
		synchronized (LicenseManager.lock) {
			// wait once until the license is available
			if (LicenseManager.license == null) {
				try {
					// Releases the lock until notified; after an interrupt it logs and still runs
					// the check.
					LicenseManager.lock.wait();
				} catch (InterruptedException e) {
					ErrorLog.logException(super.getClass(), e);
				}
			}
			try {
				LicenseManager.checker.check();
			} catch (SiteException e) {
				ErrorLog.logException(super.getClass(), e);
			}
		}
	}
}
