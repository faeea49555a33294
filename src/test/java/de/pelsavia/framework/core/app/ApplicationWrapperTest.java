/*
 * Tests the app's process start on the phone: a config properties file already on disk is read
 * into FcmsProperties, and web contents stay closed to debugging.
 */
package de.pelsavia.framework.core.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.PhoneWebView;
import de.pelsavia.framework.core.config.FcmsProperties;
import de.pelsavia.framework.utility.BaseClass;

public class ApplicationWrapperTest extends Phone {

    @Test
    public void processStartReadsThePropertiesStoredOnDisk() throws Exception {
        // the app keeps its files dir from its first start in this run
        Path stored = BaseClass.getInstance() == null ? dataFile("files/fcms_config.properties")
                : Paths.get(BaseClass.getInstance().getInternalFilesDir(), "fcms_config.properties");
        // Needed for the files-dir path; dataFile already creates its own directories.
        Files.createDirectories(stored.getParent());
        Files.write(stored, "helpUrl=/hilfe/stored.html\n".getBytes(StandardCharsets.ISO_8859_1));

        startApp();

        assertEquals("/hilfe/stored.html", FcmsProperties.getInstance().getString("helpUrl"));
    }

    @Test
    public void releaseBuildKeepsItsWebContentsClosedToDebugging() throws Exception {
        startApp();
        // Reads the static flag set by the shadowed setWebContentsDebuggingEnabled; it stays false
        // unless the app enables it.
        assertFalse(PhoneWebView.debuggable());
    }
}
