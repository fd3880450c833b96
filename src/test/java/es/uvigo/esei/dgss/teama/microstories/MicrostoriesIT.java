/*
 * End-to-end tests that start the packaged war on Payara Micro as a child process, poll until the
 * home page answers, and drive the site through HtmlUnit. The server starts once before all tests
 * and stops after them, while each test gets its own browser. The texts helper extracts normalized
 * text by XPath, and titles and pages narrow it to story links and page numbers. Assertions depend
 * on the stories seeded in the deployed database, such as Snow being the newest and eleven stories
 * mentioning moon.
 */
package es.uvigo.esei.dgss.teama.microstories;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTextInput;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Starts the built war on Payara Micro as the README does and uses it through HtmlUnit. */
class MicrostoriesIT {

    /**
     * The context root matches the war name deployed in startServer, and tests compare page URLs
     * against it.
     */
    private static final String HOME = "http://localhost:8080/microstories-1.0.0-SNAPSHOT/";

    private static Process server;
    private WebClient browser;

    @BeforeAll
    static void startServer() throws Exception {
        // Uses the running JVM's java binary and merges standard error into the same log file
        // named in the failure message.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar",
                "target/payara-micro-5.2022.5.jar", "--nocluster", "--deploy", "target/microstories-1.0.0-SNAPSHOT.war")
                .redirectErrorStream(true).redirectOutput(new File("target/payara.log")).start();
        // Allows three minutes (180,000 ms) for deployment, checking once per second.
        long deadline = System.currentTimeMillis() + 180_000;
        while (!answers()) {
            // Fails as soon as the process has died or the deadline has passed, instead of waiting
            // forever.
            assertTrue(server.isAlive() && System.currentTimeMillis() < deadline, "no server: see target/payara.log");
            Thread.sleep(1000);
        }
    }

    /**
     * True only when the home page returns HTTP 200; refused connections while the server boots
     * count as not ready.
     */
    private static boolean answers() {
        try {
            return ((HttpURLConnection) new URL(HOME).openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        // Waits for the process to exit so it does not outlive the test run.
        server.destroy();
        server.waitFor();
    }

    @BeforeEach
    void openBrowser() {
        // A fresh client per test keeps cookies and session state from carrying over between
        // tests.
        browser = new WebClient();
    }

    @AfterEach
    void closeBrowser() {
        browser.close();
    }

    /**
     * Returns the whitespace-normalized text of every node the XPath selects, in document order.
     */
    private static List<String> texts(HtmlPage page, String xpath) {
        return page.getByXPath(xpath).stream().map(node -> ((DomNode) node).asNormalizedText()).collect(toList());
    }

    private static List<String> titles(HtmlPage page) {
        return texts(page, "//div[@class='story']//a");
    }

    private static List<String> pages(HtmlPage page) {
        // Matches both links to other pages and the current-page marker, so every page number
        // appears in order.
        return texts(page, "//a[@class='page' or @class='actualPage']");
    }

    /**
     * Fills the search form's text field and submits it with its button, returning the page that
     * follows.
     */
    private static HtmlPage search(HtmlPage page, String text) throws IOException {
        page.<HtmlTextInput>getHtmlElementById("searchForm:text").setText(text);
        return page.getHtmlElementById("searchForm:search").click();
    }

    @Test
    void homePageShowsTheTenNewestStories() throws Exception {
        HtmlPage home = browser.getPage(HOME);

        assertEquals(List.of("Snow", "Cellar", "Signal", "Dance", "Map", "The witness", "Colony", "Letters", "Knock",
                "The last legion"), titles(home));
        // The fifth entry is long enough to be cut, so it must start with its opening words and
        // end with an ellipsis.
        String shortened = texts(home, "//p[@class='content']").get(4);
        assertTrue(shortened.startsWith("Grandfather drew the map") && shortened.endsWith("..."), shortened);
        // Index 0 of each list belongs to Snow, the newest story.
        assertEquals("Thriller and Romance", texts(home, "//p[@class='themes']").get(0));
        assertEquals("24/12/2022", texts(home, "//p[@class='date']").get(0));
        assertEquals("9 views", texts(home, "//p[@class='views']").get(0));
        // Downloads the first image to confirm it is actually served as a JPEG.
        WebResponse image = home.<HtmlImage>getFirstByXPath("//img").getWebResponse(true);
        assertEquals(200, image.getStatusCode());
        assertEquals("image/jpeg", image.getContentType());
    }

    @Test
    void searchIgnoresCaseAndFillsTwoPages() throws Exception {
        // An uppercase query checks case-insensitive matching: 11 hits at 10 per page give pages 1
        // and 2, and the second page holds one story.
        HtmlPage results = search(browser.getPage(HOME), "MOON");

        assertEquals(HOME + "search.xhtml", results.getUrl().toString());
        assertEquals("11 stories found", results.getHtmlElementById("count").asNormalizedText());
        assertEquals(10, titles(results).size());
        assertEquals(List.of("1", "2"), pages(results));
        assertEquals(List.of("1"), texts(results, "//a[@class='actualPage']"));
        HtmlPage second = results.getAnchorByText("2").click();
        assertEquals(List.of("The raft"), titles(second));
        assertEquals(List.of("2"), texts(second, "//a[@class='actualPage']"));
    }

    @Test
    void storiesPerPageChangesThePages() throws Exception {
        HtmlPage results = search(browser.getPage(HOME), "moon");
        // With 5 per page, the 11 hits need ceil(11 / 5) = 3 pages.
        results.<HtmlSelect>getHtmlElementById("sizeForm:size").setSelectedAttribute("5", true);
        HtmlPage resized = results.getHtmlElementById("sizeForm:apply").click();

        assertEquals(5, titles(resized).size());
        assertEquals(List.of("1", "2", "3"), pages(resized));
    }

    @Test
    void emptySearchFindsNothing() throws Exception {
        // Runs a real search first, so the empty query must replace those results with the
        // nothing-found message and leave the field blank.
        HtmlPage empty = search(search(browser.getPage(HOME), "moon"), "");

        assertEquals("No stories found.", empty.getHtmlElementById("nothingFound").asNormalizedText());
        assertTrue(titles(empty).isEmpty());
        assertEquals("", empty.<HtmlTextInput>getHtmlElementById("searchForm:text").getText());
    }

    @Test
    void homeButtonClearsTheSearch() throws Exception {
        // The home button is pressed from a results page to check that it drops the search.
        HtmlPage home = search(browser.getPage(HOME), "moon").getHtmlElementById("homeForm:home").click();

        assertEquals(HOME + "index.xhtml", home.getUrl().toString());
        assertEquals("Snow", titles(home).get(0));
        assertEquals("", home.<HtmlTextInput>getHtmlElementById("searchForm:text").getText());
    }

    @Test
    void readingFromTheHomePageGoesNextPreviousAndBack() throws Exception {
        // Snow is the newest story, so it has no previous link and its next link leads to Cellar,
        // the second newest.
        HtmlPage story = browser.<HtmlPage>getPage(HOME).getAnchorByText("Snow").click();

        // The XPath union yields nodes in document order: the heading, then each paragraph that
        // carries an id.
        assertEquals(List.of("Snow", "Marta Vidal", "24/12/2022", "Story", "Romance Thriller",
                "The snow covered the tracks of the thief before the police arrived at dawn.", "9 views"),
                texts(story, "//h1 | //p[@id]"));
        assertNull(story.getElementById("prev"));
        HtmlPage next = story.getHtmlElementById("next").click();
        assertEquals("Cellar", next.getHtmlElementById("title").asNormalizedText());
        HtmlPage previous = next.getHtmlElementById("prev").click();
        assertEquals("Snow", previous.getHtmlElementById("title").asNormalizedText());
        HtmlPage home = previous.getHtmlElementById("backForm:back").click();
        assertEquals(HOME + "index.xhtml", home.getUrl().toString());
        assertEquals("Snow", titles(home).get(0));
    }

    @Test
    void backWorksUnderAShorterAddress() throws Exception {
        String home = HOME.replace("localhost", "127.1"); // the same server under a shorter host name
        HtmlPage story = browser.<HtmlPage>getPage(home).getAnchorByText("Snow").click();

        HtmlPage back = story.getHtmlElementById("backForm:back").click();
        // Back must keep the host the story was reached through rather than switching to
        // localhost.
        assertEquals(home + "index.xhtml", back.getUrl().toString());
    }

    @Test
    void readingFromASearchStaysWithinItsResults() throws Exception {
        // Cellar is the first moon result, so navigation follows search order: it has no previous
        // story, and its next is Signal.
        HtmlPage story = search(browser.getPage(HOME), "moon").getAnchorByText("Cellar").click();

        assertNull(story.getElementById("prev"));
        HtmlPage next = story.getHtmlElementById("next").click();
        assertEquals("Signal", next.getHtmlElementById("title").asNormalizedText());
        assertNotNull(next.getElementById("prev"));
        HtmlPage back = next.getHtmlElementById("backForm:back").click();
        // Back returns to the results with the search still applied, which the unchanged count
        // shows.
        assertEquals(HOME + "search.xhtml", back.getUrl().toString());
        assertEquals("11 stories found", back.getHtmlElementById("count").asNormalizedText());
    }
}
