/*
 * Tests the reference cache of LicenseManagerImpl directly, with no service in between. A helper
 * builds a manager whose license and refs files sit in a fresh temporary directory and registers
 * license L1, so each test starts with one license and an empty cache. One test checks that the
 * reference limit is enforced; the other checks that an expired reference disappears from the refs
 * file.
 */
package org.n52.security.service.pap.binding.licman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.n52.security.common.protocol.artifact.PolicyReferenceServiceException;
import org.xml.sax.InputSource;

/**
 * The rules of the reference cache.
 */
public class LicenseManagerImplTest {

    /**
     * pMaxRefs and pCheckPeriod go straight to the constructor; the constructor's false argument
     * is passed unchanged.
     */
    private static LicenseManagerImpl manager(long pMaxRefs, long pCheckPeriod, File pDir) throws Exception {
        LicenseManagerImpl lManager = new LicenseManagerImpl(new File(pDir, "licenses").getPath(), pMaxRefs, pCheckPeriod,
            false, new File(pDir, "refs").getPath());
        DocumentBuilderFactory lDbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the root element would have no namespace URI, so it would
        // not match License.NAMESPACE as declared in the XML string.
        lDbf.setNamespaceAware(true);
        lManager.createLicense(LicenseFactory.getInstance().createLicense(lDbf.newDocumentBuilder().parse(
            new InputSource(new StringReader("<License xmlns=\"" + License.NAMESPACE + "\" id=\"L1\"/>")))
            .getDocumentElement()));
        return lManager;
    }

    @Test
    public void noMoreReferencesThanTheMaximum() throws Exception {
        // A limit of 1 means the first reference fills the cache, and its expiry one minute ahead
        // keeps it from being dropped before the second call.
        LicenseManagerImpl lManager = manager(1, 60000, Files.createTempDirectory("licman").toFile());
        lManager.createLicenseReference("L1", new Date(System.currentTimeMillis() + 60000));
        try {
            lManager.createLicenseReference("L1", new Date(System.currentTimeMillis() + 60000));
            fail("a second reference was made");
        } catch (PolicyReferenceServiceException e) {
            // the cache is full
        }
    }

    @Test
    public void expiredReferencesAreDroppedFromTheCacheFile() throws Exception {
        File lDir = Files.createTempDirectory("licman").toFile();
        // Limit 10, so only expiry can remove the reference; 50 is the period handed to the
        // constructor.
        LicenseManagerImpl lManager = manager(10, 50, lDir);
        String lRef = lManager.createLicenseReference("L1", new Date(System.currentTimeMillis() + 100)).getReference();
        assertEquals("L1", lManager.getLicenseByReference(lRef).getId());
        // 400 ms is well past both the 100 ms expiry and the 50 ms period.
        Thread.sleep(400);
        // The refs file is read as plain text; the reference string must no longer occur anywhere
        // in it.
        assertFalse(new String(Files.readAllBytes(new File(lDir, "refs").toPath())).contains(lRef));
    }
}
