/*
 * Checks the JSON webservice client and the PDF download against the test server. fetchUser turns
 * the asynchronous callback into a return value through a one-slot queue. The first test sends a
 * session cookie and checks the request path and User-Agent, then closes the session and expects
 * the client's mapped 403 answer. The second test downloads a PDF and checks the page reported to
 * the listener.
 */
package de.pelsavia.framework.utility.web.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import de.pelsavia.framework.Phone;
import de.pelsavia.framework.utility.BaseClass;
import de.pelsavia.framework.utility.web.UserAgent;
import okhttp3.mockwebserver.RecordedRequest;

public class FcmsWebserviceTest extends Phone {

    private String fetchUser() throws Exception {
        BlockingQueue<String> answer = new ArrayBlockingQueue<>(1);
        new FcmsWebservice().call(r -> answer.add(String.valueOf(r.getData())), "user", "fetch", "0", new HashMap<>());
        // poll gives null after 10 seconds without an answer, so a missing callback fails the
        // assertion instead of hanging the test.
        return answer.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void callReachesTheServerWithUserAgentAndSessionAndMapsClientErrors() throws Exception {
        startApp();
        String session = server().openSession("leser");
        // The session travels as the fCMS cookie on the base domain, where the webservice call
        // picks it up.
        CookieManager.getInstance().setCookie(BaseClass.getInstance().getBaseDomainWithScheme(), "fCMS=" + session);

        assertEquals("{\"status\":1,\"data\":{\"user\":\"leser\"}}", fetchUser().trim());
        RecordedRequest request = server().requests().get(server().requests().size() - 1);
        // The arguments "user", "fetch", "0" give the path /_fWS/json/user/0/fetch/: module, id,
        // then action.
        assertEquals("/_fWS/json/user/0/fetch/", request.getPath());
        assertEquals(UserAgent.getInstance().getUserAgent(), request.getHeader("User-Agent"));

        server().closeSession(session);
        // After the session closes, the error answer is compared exactly, while the success body
        // above is compared after trim().
        assertEquals("{\"forbidden\":\"403\"}", fetchUser());
    }

    @Test
    public void pageDownloadNamedByTheServerTellsTheListenerItsPage() throws Exception {
        startApp();
        File dir = Files.createTempDirectory("pages").toFile();
        // A one-element array lets the listener lambda store the page it is told.
        int[] page = {0};

        File pdf = new HttpRequest().getPdfFile(base() + "epaper/4711/full.pdf", dir.getPath(), 3, p -> page[0] = p, null);

        assertEquals(3, page[0]);
        assertTrue(pdf.getName(), pdf.exists());
    }
}
