/*
 * Stores each license as a file named after its id and serialises the License element into it.
 * Stores time-limited references to those files in a Properties map that is mirrored to a cache
 * file. Every public method and the expiry sweep synchronise on the instance, so the daemon
 * timer's sweeps and callers never touch the map or the files at the same time. A reference entry
 * holds "licenseId expiryMillis". getLicenseByReference refuses an expired entry even before the
 * next sweep removes it. Failures to read or write the cache file are only logged, so the
 * in-memory map remains the working state.
 */
package org.n52.security.service.pap.binding.licman;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.n52.security.common.protocol.artifact.PolicyReference;
import org.n52.security.common.protocol.artifact.PolicyReferenceServiceException;

/**
 * Keeps licenses as one XML file each in a folder, and references to them, each valid until its
 * expiry, in a reference cache file.
 */
public class LicenseManagerImpl {

	private static Logger sLogger = Logger.getLogger(LicenseManagerImpl.class);

	private File mSaveDir;

	/**
	 * Upper bound on live reference entries; 0 means no reference can ever be created.
	 */
	private long mMaxRefs;

	private File mRefCacheFile;

	/** reference -> "licenseId expiryMillis" **/
	private Properties mRefs = new Properties();

	/**
	 * @param pSaveDir folder of the license files
	 * @param pMaxRefs how many references may be held at once
	 * @param pCheckPeriod milliseconds between two drops of the expired references
	 * @param pDeleteCacheOnStartup whether the reference cache file is dropped now
	 * @param pRefCacheFile the reference cache file
	 */
	public LicenseManagerImpl(String pSaveDir, long pMaxRefs, long pCheckPeriod, boolean pDeleteCacheOnStartup,
			String pRefCacheFile) {
		// mkdirs creates missing parent folders too, and its result is ignored, so a folder that
		// cannot be made shows up later as a write failure.
		mSaveDir = new File(pSaveDir);
		mSaveDir.mkdirs();
		mMaxRefs = pMaxRefs;
		mRefCacheFile = new File(pRefCacheFile);
		if (pDeleteCacheOnStartup) {
			// The cache file is deleted before the existence check, so a dropped cache is never
			// loaded.
			mRefCacheFile.delete();
		}
		if (mRefCacheFile.exists()) {
			try (InputStream in = new FileInputStream(mRefCacheFile)) {
				// If loading fails partway, the entries read so far stay in the map and the
				// failure is only logged.
				mRefs.load(in);
			} catch (IOException e) {
				sLogger.error("Could not read reference cache " + mRefCacheFile, e);
			}
		}
		// The daemon timer does not keep the JVM alive. The first sweep runs after one full
		// period. Timer.schedule throws IllegalArgumentException for a period of zero or less, so
		// pCheckPeriod must be positive.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				dropExpiredReferences();
			}
		}, pCheckPeriod, pCheckPeriod);
	}

	public synchronized StatusResponse createLicense(License pLicense) throws LicenseManagerException {
		// The existence check and the write run under the same lock, so two creates of the same id
		// through this instance cannot both pass.
		if (licenseFile(pLicense.getId()).exists()) {
			throw new LicenseManagerException("License " + pLicense.getId() + " exists already");
		}
		write(pLicense);
		return new StatusResponse("success", "License created", pLicense.getId());
	}

	public synchronized StatusResponse replaceLicense(License pLicense) throws LicenseManagerException {
		if (!licenseFile(pLicense.getId()).exists()) {
			throw new LicenseManagerException("No license " + pLicense.getId());
		}
		write(pLicense);
		return new StatusResponse("success", "License replaced", pLicense.getId());
	}

	public synchronized StatusResponse deleteLicense(String pId) throws LicenseManagerException {
		// File.delete returns false both when the file is missing and when it cannot be removed,
		// and both cases give the same "No license" refusal.
		if (!licenseFile(pId).delete()) {
			throw new LicenseManagerException("No license " + pId);
		}
		return new StatusResponse("success", "License deleted", pId);
	}

	public synchronized License getLicense(String pId) throws LicenseManagerException {
		File lFile = licenseFile(pId);
		if (!lFile.exists()) {
			throw new LicenseManagerException("No license " + pId);
		}
		try {
			DocumentBuilderFactory lDbf = DocumentBuilderFactory.newInstance();
			lDbf.setNamespaceAware(true);
			// Parsing is namespace aware, so the element keeps the urn:ogc:ows4:license namespace
			// that LicenseFactory matches on.
			return new License(lDbf.newDocumentBuilder().parse(lFile).getDocumentElement());
		} catch (Exception e) {
			throw new LicenseManagerException("Could not read license " + pId, e);
		}
	}

	/**
	 * @return a new reference to the license, valid until the given expiry
	 * @throws PolicyReferenceServiceException when the cache holds the most references it may
	 */
	public synchronized PolicyReference createLicenseReference(String pId, Date pExpiration)
			throws LicenseManagerException, PolicyReferenceServiceException {
		// The license is read only to check that it exists, so a reference is never made to a
		// missing or unreadable license.
		getLicense(pId);
		// With mMaxRefs 100 and 100 entries held, the 101st request is refused until a sweep drops
		// expired ones.
		if (mRefs.size() >= mMaxRefs) {
			throw new PolicyReferenceServiceException("The reference cache holds " + mMaxRefs + " references already");
		}
		// A random UUID serves as the key, so two references to the same license never share an
		// entry.
		String lRef = UUID.randomUUID().toString();
		mRefs.setProperty(lRef, pId + " " + pExpiration.getTime());
		// Each new reference is written to disk at once; if that fails, it still works until
		// restart.
		saveReferences();
		return new PolicyReference(lRef, pExpiration);
	}

	/**
	 * @return the license of a reference that has not expired
	 */
	public synchronized License getLicenseByReference(String pRef) throws LicenseManagerException {
		// Properties is a Hashtable and throws NullPointerException on a null key, so a null
		// reference is refused here instead.
		String lEntry = pRef == null ? null : mRefs.getProperty(pRef);
		if (lEntry == null || isExpired(lEntry)) {
			throw new LicenseManagerException("No valid license reference " + pRef);
		}
		// The id is everything before the last space, so an entry "a b 5000" gives id "a b". The
		// license file is read again, so a license deleted after its reference was made is
		// refused.
		return getLicense(lEntry.substring(0, lEntry.lastIndexOf(' ')));
	}

	synchronized void dropExpiredReferences() {
		boolean lDropped = false;
		// Entries are removed through the iterator; removing them from the map during the loop
		// would throw ConcurrentModificationException.
		for (Iterator<Map.Entry<Object, Object>> i = mRefs.entrySet().iterator(); i.hasNext();) {
			if (isExpired((String) i.next().getValue())) {
				i.remove();
				lDropped = true;
			}
		}
		// The cache file is rewritten only when at least one entry was dropped.
		if (lDropped) {
			saveReferences();
		}
	}

	private boolean isExpired(String pEntry) {
		// An expiry equal to the current millisecond already counts as expired. An entry whose
		// last part is not a number throws NumberFormatException.
		return Long.parseLong(pEntry.substring(pEntry.lastIndexOf(' ') + 1)) <= System.currentTimeMillis();
	}

	private void saveReferences() {
		try (OutputStream out = new FileOutputStream(mRefCacheFile)) {
			mRefs.store(out, "license references: licenseId expiryMillis");
		} catch (IOException e) {
			sLogger.error("Could not write reference cache " + mRefCacheFile, e);
		}
	}

	private File licenseFile(String pId) {
		// The id becomes the file name directly: id "lic7" maps to "lic7.xml" in the save folder.
		return new File(mSaveDir, pId + ".xml");
	}

	private void write(License pLicense) throws LicenseManagerException {
		try (OutputStream out = new FileOutputStream(licenseFile(pLicense.getId()))) {
			// A transformer with no stylesheet copies the element as it is into the file,
			// replacing any earlier content.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(pLicense.getElement()), new StreamResult(out));
		} catch (Exception e) {
			throw new LicenseManagerException("Could not write license " + pLicense.getId(), e);
		}
	}
}
