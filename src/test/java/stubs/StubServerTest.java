package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {
    private StubServer myServer;

    @Before
    public void setUp() throws Exception {
        myServer = StubServer.start(0, null);
    }

    @After
    public void tearDown() {
        myServer.stop();
    }

    private String call(String method, String path, String body, int expectedCode) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + myServer.getPort() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(expectedCode, c.getResponseCode());
        try (InputStream in = expectedCode < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void answersFromItsData() throws Exception {
        String found = call("GET", "/location/search?query=heath", null, 200);
        assertTrue(found, found.contains("\"geoname_id\":\"6296599\"") && found.contains("\"feature_code\":\"AIRP\""));
        assertTrue(call("GET", "/location/info?id=2988507", null, 200).contains("\"timezone\":\"Europe/Paris\""));
        call("GET", "/location/info?id=1", null, 404);
        assertTrue(call("GET", "/weather?id=5128581&request=forecast", null, 200).contains("\"forecast\":[{\"time\""));
        assertTrue(call("GET", "/landscape/meadow/landscape.ywlj", null, 200).contains("\"horizonLevel\""));
        call("GET", "/landscape/meadow/missing.jpg", null, 404);
    }

    @Test
    public void postedCommentIsListed() throws Exception {
        call("POST", "/comments", "{\"landscape\":\"meadow\",\"text\":\"  \"}", 400);
        String posted = call("POST", "/comments", "{\"landscape\":\"meadow\",\"parent\":\"c1\",\"text\":\"Hi\",\"author\":\"Me\"}", 200);
        assertTrue(posted, posted.contains("\"text\":\"Hi\""));
        assertTrue(call("GET", "/comments/replies?id=c1", null, 200).contains("\"author\":\"Me\""));
        assertTrue(call("GET", "/comments?landscape=meadow", null, 200).contains("\"id\":\"c1\",\"parent\":null,\"landscape\":\"meadow\",\"text\":\"Lovely view in the morning light.\",\"author\":\"Anna\",\"time\":1767225600000,\"replyCount\":1"));
    }
}
