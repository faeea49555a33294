package de.pelsavia.framework.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.pelsavia.framework.Phone;

public class AppConfigHandlerTest extends Phone {

    private final AndroidConfigDirFactory files = new AndroidConfigDirFactory();

    @Before
    public void start() throws Exception {
        startApp();
    }

    @After
    public void serverUp() throws Exception {
        // Runs after each test, so a server set down here is up again for the tests that follow.
        server().setDown(false);
    }

    private int configRequests() throws Exception {
        // Counts the config fetches from the server's request log by path.
        return (int) server().requests().stream().filter(r -> r.getPath().contains("fetchAndroidConfig")).count();
    }

    @Test
    public void missingConfigIsFetchedStoredAndAnswered() throws Exception {
        files.deleteConfig(files.getPathToProperties());
        // A zero timestamp and cleared properties leave nothing fresh to answer from.
        files.storeTimeStamp(0);
        FcmsProperties.getInstance().clear();

        FcmsProperties props = new AppConfigHandler().load();

        assertTrue(props.getBool("pushServices"));
        assertEquals(Integer.valueOf(30), props.getInt("config.expire"));
        assertEquals("127.0.0.1", props.getString("inAppDomains.0"));
        assertEquals("/start/phone.html", props.getString("altStartingUrl.smartphoneUrl"));
        assertTrue(files.getLastTime() > 0);
    }

    @Test
    public void freshConfigMakesNoRequestAndExpiredOneIsFetched() throws Exception {
        new AppConfigHandler().load();
        int before = configRequests();
        new AppConfigHandler().load();
        assertEquals(before, configRequests());

        // Thirty-one minutes ago is past the 30 that config.expire holds, so the next load fetches
        // once.
        files.storeTimeStamp(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31));
        new AppConfigHandler().load();
        assertEquals(before + 1, configRequests());
    }

    @Test
    public void failingServerLeavesTheStoredConfigInUse() throws Exception {
        new AppConfigHandler().load();
        // A timestamp of 1 makes the stored config expired, so load tries the down server; the
        // timestamp staying 1 shows the failed fetch is not recorded.
        files.storeTimeStamp(1);
        server().setDown(true);

        FcmsProperties props = new AppConfigHandler().load();

        assertEquals(Integer.valueOf(30), props.getInt("config.expire"));
        assertEquals(1, files.getLastTime());
    }
}
