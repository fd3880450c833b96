package es.uvigo.esei.dgss.teama.microstories;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.htmlunit.WebClient;
import org.htmlunit.WebResponse;
import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlImage;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starts the built war on Payara Micro as the README does and uses it through HtmlUnit. */
class MicrostoriesIT {

    private static final String HOME = "http://localhost:8080/microstories-1.0.0-SNAPSHOT/";

    private static Process server;
    private WebClient browser;

    @BeforeAll
    static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                "target/payara-micro-5.2022.5.jar", "--nocluster", "--deploy", "target/microstories-1.0.0-SNAPSHOT.war")
                .redirectErrorStream(true).redirectOutput(new File("target/payara.log")).start();
        long deadline = System.currentTimeMillis() + 180_000;
        while (!answers()) {
            assertTrue(server.isAlive() && System.currentTimeMillis() < deadline, "no server: see target/payara.log");
            Thread.sleep(1000);
        }
    }

    private static boolean answers() {
        try {
            return ((HttpURLConnection) new URL(HOME).openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    @BeforeEach
    void openBrowser() {
        browser = new WebClient();
    }

    @AfterEach
    void closeBrowser() {
        browser.close();
    }

    private static List<String> texts(HtmlPage page, String xpath) {
        return page.getByXPath(xpath).stream().map(node -> ((DomNode) node).asNormalizedText()).collect(toList());
    }

    @Test
    void homePageShowsTheTenNewestStories() throws Exception {
        HtmlPage home = browser.getPage(HOME);

        assertEquals(List.of("Snow", "Cellar", "Signal", "Dance", "Map", "The witness", "Colony", "Letters", "Knock",
                "The last legion"), texts(home, "//div[@class='story']//a"));
        String shortened = texts(home, "//p[@class='content']").get(4);
        assertTrue(shortened.startsWith("Grandfather drew the map") && shortened.endsWith("..."), shortened);
        assertEquals("Thriller and Romance", texts(home, "//p[@class='themes']").get(0));
        assertEquals("24/12/2022", texts(home, "//p[@class='date']").get(0));
        assertEquals("9 views", texts(home, "//p[@class='views']").get(0));
        WebResponse image = home.<HtmlImage>getFirstByXPath("//img").getWebResponse(true);
        assertEquals(200, image.getStatusCode());
        assertEquals("image/jpeg", image.getContentType());
    }
}
