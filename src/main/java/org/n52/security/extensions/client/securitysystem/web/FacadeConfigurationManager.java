package org.n52.security.extensions.client.securitysystem.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.n52.security.client.enforcement.WSS1_1Adapter;
import org.n52.security.client.enforcement.capabilities.SecurityServiceCapabilities;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.securitysystem.SecuritySystemClient;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.xml.sax.InputSource;

/**
 * Holds the facades of one facade file: the stored ones, kept in the file, and the transient ones,
 * kept in memory only.
 */
public class FacadeConfigurationManager {

    /** logger for this class */
    private static Logger sLogger = Logger.getLogger(FacadeConfigurationManager.class);

    /** one manager per file */
    private static Map<File, FacadeConfigurationManager> sInstances = new HashMap<File, FacadeConfigurationManager>();

    private File mFile;

    /**
     * Sorted by name, so write walks facades in name order.
     */
    private Map<String, FacadeConfiguration> mStored = new TreeMap<String, FacadeConfiguration>();

    /**
     * Transient facades are never written to the file, so they last only while the program runs.
     */
    private Map<String, FacadeConfiguration> mTransient = new HashMap<String, FacadeConfiguration>();

    /**
     * @return the manager of the given file; a new one loads the file's facades when it exists
     */
    public static synchronized FacadeConfigurationManager getInstance(File pFile) {
        // Managers are keyed by File, which compares paths as written. For example, "a.xml" and
        // "./a.xml" get two managers for one file.
        FacadeConfigurationManager lManager = sInstances.get(pFile);
        if (lManager == null) {
            lManager = new FacadeConfigurationManager(pFile);
            sInstances.put(pFile, lManager);
        }
        return lManager;
    }

    private FacadeConfigurationManager(File pFile) {
        mFile = pFile;
        // A missing file gives an empty manager. The file is created at the first store or remove.
        if (!pFile.exists()) {
            return;
        }
        Properties lProps = new Properties();
        try (InputStream in = new FileInputStream(pFile)) {
            // If reading fails, only what loaded is kept, and the next store or remove rewrites
            // the file from mStored alone.
            lProps.loadFromXML(in);
        } catch (IOException e) {
            sLogger.error("Could not read facade file " + pFile, e);
        }
        for (String lKey : lProps.stringPropertyNames()) {
            // Each facade is found by its ".wssURL" key. For example, "maps.wssURL",
            // "maps.username", "maps.password" and optionally "maps.authNMethod" form the facade
            // "maps".
            if (lKey.endsWith(".wssURL")) {
                String lName = lKey.substring(0, lKey.length() - ".wssURL".length());
                // A missing username or password entry becomes null.
                Credential lCred = new PasswordCredential(lProps.getProperty(lName + ".username"), lProps.getProperty(lName + ".password"));
                String lMethod = lProps.getProperty(lName + ".authNMethod");
                mStored.put(lName, new FacadeConfiguration(lName, lProps.getProperty(lKey), lCred,
                        lMethod == null ? null : new SupportedAuthenticationMethod(lMethod), -1L));
            }
        }
    }

    /**
     * Authenticates at the WSS with the method of the given URN and holds the new facade in memory.
     *
     * @throws ServiceException when the WSS doesn't offer the method or refuses the credential
     */
    public FacadeConfiguration createTransient(String pMethodUrn, String pWssURL, Credential pCredential, String pName)
            throws ServiceException, MalformedURLException {
        String lCaps = new WSS1_1Adapter(pWssURL, null).getCapabilities("1.1", "WSS").getCapabilitiesXML();
        SupportedAuthenticationMethod lMethod = null;
        for (Object lOffered : new SecurityServiceCapabilities(new InputSource(new StringReader(lCaps))).getSupportedAuthNMethods()) {
            // URNs must match exactly. If a method is listed twice, the last match wins.
            if (((SupportedAuthenticationMethod) lOffered).getTextualRepresentation().equals(pMethodUrn)) {
                lMethod = (SupportedAuthenticationMethod) lOffered;
            }
        }
        if (lMethod == null) {
            throw new ServiceException("WSS " + pWssURL + " does not offer " + pMethodUrn, "InvalidParameterValue");
        }
        // The session id is discarded; this call only checks the credential. A refusal throws, and
        // nothing is kept.
        new SecuritySystemClient(new URL(pWssURL)).authenticate(lMethod, pCredential, false);
        FacadeConfiguration lFacade = new FacadeConfiguration(pName, pWssURL, pCredential, lMethod, -1L);
        // The lock covers only the map, not the WSS calls above. A later call with the same name
        // replaces the earlier transient facade.
        synchronized (this) {
            mTransient.put(pName, lFacade);
        }
        return lFacade;
    }

    /**
     * Adds the facade to the stored ones, or replaces the one of its name, and writes the file.
     */
    public synchronized void store(FacadeConfiguration pFacade) throws IOException {
        // getFacade prefers transient facades, so dropping one of this name lets the stored one be
        // found.
        mTransient.remove(pFacade.getFacadeServerName());
        mStored.put(pFacade.getFacadeServerName(), pFacade);
        // The maps change before the write. If writing fails, memory keeps the new state and the
        // file does not.
        write();
    }

    /**
     * Removes the facade of the given name and writes the file.
     */
    public synchronized void remove(String pName) throws IOException {
        mTransient.remove(pName);
        mStored.remove(pName);
        write();
    }

    /**
     * @return the facade of the given name, null when there is none
     */
    public synchronized FacadeConfiguration getFacade(String pName) {
        FacadeConfiguration lFacade = mTransient.get(pName);
        return lFacade != null ? lFacade : mStored.get(pName);
    }

    /**
     * @return the names of the stored facades, sorted
     */
    public synchronized Set<String> getStoredFacadeNames() {
        // This returns a copy, so callers can iterate it without holding the lock.
        return new TreeSet<String>(mStored.keySet());
    }

    /**
     * @return the path SecurityGatewayServlet is mapped at
     */
    public String getFacadeServletPath() {
        return "/facade";
    }

    private void write() throws IOException {
        Properties lProps = new Properties();
        for (FacadeConfiguration lFacade : mStored.values()) {
            String lName = lFacade.getFacadeServerName();
            lProps.setProperty(lName + ".wssURL", lFacade.getWssURL());
            // stored facades hold passwords; SSO facades are transient
            PasswordCredential lPwd = (PasswordCredential) lFacade.getPasswordCredential();
            // Username and password must be non-null, since Properties.setProperty throws
            // NullPointerException on a null value.
            lProps.setProperty(lName + ".username", lPwd.getUsername());
            lProps.setProperty(lName + ".password", lPwd.getPassword());
            if (lFacade.getAuthenticationMethod() != null) {
                lProps.setProperty(lName + ".authNMethod", lFacade.getAuthenticationMethod().getTextualRepresentation());
            }
        }
        // Opening the stream truncates the file before the new content is written.
        try (OutputStream out = new FileOutputStream(mFile)) {
            lProps.storeToXML(out, "Facades");
        }
        sLogger.info("Wrote " + mStored.size() + " facades to " + mFile);
    }
}
