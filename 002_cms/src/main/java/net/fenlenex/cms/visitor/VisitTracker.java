/*
 * Captures visit details from an HTTP request and records them in the shared VisitCache on a
 * background thread. The constructor copies the needed headers, locales and remote host, then
 * starts a thread whose run calls recordVisit. recordVisit hashes site, user agent and host data
 * into a key, reuses the cached info for that key or builds new info, then stamps the end time,
 * adds the page's data name and stores the result.
 */
package net.fenlenex.cms.visitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;

public class VisitTracker implements Runnable {
	private final long siteId;
	private final long pageId;
	private String userAgent;
	private String referer;
	private Enumeration locales;
	private String via;
	private String forwardedFor = "";
	private String remoteHost = "";
	
	public VisitTracker(HttpServletRequest request, long siteId, long pageId) throws DatabaseException {
		super();
		this.pageId = pageId;
		this.siteId = siteId;
		this.userAgent = request.getHeader("user-agent");
		this.referer = request.getHeader("referer");
		this.locales = request.getLocales();
		this.via = request.getHeader("via");
		// The forwarded-for header is captured only when a via header is present; otherwise it
		// stays empty and is left out of host resolution.
		if(via != null) {
			String forw = request.getHeader("x-forwarded-for");
			if(forw != null)
				this.forwardedFor = new String(forw);
		}
		this.remoteHost = request.getRemoteHost();
		// Started last, after every field is set, because the new thread reads those fields.
		new Thread(this).start();
	}
	
	private void recordVisit() throws DatabaseException {
		VisitCache cache = VisitCache.getInstance();
		// The key is computed before the user agent is trimmed below, so it hashes the header as
		// received.
		String visitKey = visitKey();
		VisitorInfoImpl info = null;
		// Header-derived details are filled in only for a key not yet cached; a repeat visit just
		// updates the end time and adds the page's name.
		if(cache.hasVisit(visitKey))
			info = cache.getVisit(visitKey);
		else {
			info = new VisitorInfoImpl();
			info.setStartTime(System.currentTimeMillis());
			if(referer != null)
				info.setUserAgent(referer);
			if(userAgent != null) {
				userAgent = userAgent.trim();
				if(!info.parseUserAgent(userAgent))
					info.setCountry(userAgent);
			}
			info.setPlatform(resolveHost());
			addLanguages(info);
			addViaHosts(info);
		}
		info.setEndTime(System.currentTimeMillis());
		info.addVersion(Engine.getInstance().getDataName(pageId, siteId));
		cache.storeVisit(visitKey, info,siteId);
	}
	
	/**
	 * Resolves the remote host and, behind a proxy, the forwarded-for host
	 * @return host names separated by " / "
	 */
	private String resolveHost() {
		try {
			String cname = InetAddress.getByName(remoteHost).getCanonicalHostName();
			if(cname != null && cname.length() > 0)
				remoteHost = new String(cname);
		} catch(UnknownHostException e1) {}
		// If a lookup fails, the raw value is kept. For example, remote hostA and forwarded hostB
		// give hostA / hostB, while a forwarded value equal to the remote one adds nothing.
		StringBuffer plat = new StringBuffer(remoteHost);
		if(forwardedFor.length() > 0) {
			try {
				String cname = InetAddress.getByName(forwardedFor).getCanonicalHostName();
				if(cname != null && cname.length() > 0)
					forwardedFor = new String(cname);
			} catch(UnknownHostException e2) {}
			if(!forwardedFor.equalsIgnoreCase(remoteHost))
				plat.append(" / " + forwardedFor);
		}
		return plat.toString();
	}
	
	private void addLanguages(VisitorInfoImpl info) {
		// Consumes the request's locale enumeration, so it can run only once per tracker.
		while(this.locales.hasMoreElements()) {
			Locale sloc = (Locale)this.locales.nextElement();
			info.addProperty(sloc.getLanguage());
		}
	}
	
	private void addViaHosts(VisitorInfoImpl info) {
		if(this.via != null) {
			StringTokenizer stok = new StringTokenizer(this.via, ",");
			while(stok.hasMoreTokens()) {
				String hum = stok.nextToken().trim();
				info.addLanguage(hum);
			}
		}
	}
	
	/**
	 * MD5 over site id, user agent, forwarded-for and remote host. Bytes below 0x10 give a
	 * single hex digit, so the key length varies up to 32 characters.
	 */
	private String visitKey() {
		// Create MD5 hash key for this visit
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(String.valueOf(siteId).getBytes());
			md.update(this.userAgent.getBytes());
			md.update(this.forwardedFor.getBytes());
			md.update(this.remoteHost.getBytes());
			
			StringBuffer sb = new StringBuffer();
			byte[] bd = md.digest();
			for(int i=0; i < bd.length; i++) {
				int val = ((int)bd[i]) & 0xFF;
				sb.append(Integer.toHexString(val));
			}
			return sb.toString();
		} catch(Exception nsae) {
			// Any exception in the digest block leads here, and the fallback key joins the via
			// hosts, the forwarded-for value and the site id.
			Log2.logError(getClass(), nsae);
			// create key with less reliability
			StringBuffer outKey = new StringBuffer();
			if(this.via != null) {
				StringTokenizer stok = new StringTokenizer(this.via, ",");
				while(stok.hasMoreTokens()) {
					String hum = stok.nextToken().trim();
					outKey.append(hum + "_");
				}
			}
			outKey.append(this.forwardedFor);
			outKey.append("_" + siteId);
			return outKey.toString();
		}
	}
	
	public void run() {
		try {
			this.recordVisit();
		} catch(Throwable e) {
			Log2.logError(this.getClass(), e);
		}
	}
}
