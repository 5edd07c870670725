/*
 * Verifies that HSServerAPIConnection signs a JSON content object and sends it as the fields
 * content, sig_kv and signature. The fields travel as a POST form body, as a GET query string, or
 * as multipart parts placed before the caller's own parts. Requests go to a local echo server.
 * Each test parses the echoed body or query into a field map, and assertSigned compares it with
 * getSignedParameters for the same content.
 */
package com.tormerio.commons.connection;

import static org.junit.Assert.*;

import com.tormerio.commons.connection.httplib.HttpRequest.Method;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.EchoHttpServer;

@RunWith(RobolectricTestRunner.class)
public class HSServerAPIConnectionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private EchoHttpServer server;
    private final JSONObject content = new JSONObject();

    @Before public void setUp() throws Exception {
        server = EchoHttpServer.start();
        // The user value contains a space, an ampersand and an equals sign, so it survives the
        // round trip only if the fields are encoded and decoded correctly.
        content.put("user", "a b&c=d").put("count", 3);
    }

    @After public void tearDown() { server.stop(); }

    private JSONObject run(HSHttpConnection connection) throws Exception {
        connection.startSync();
        assertTrue(String.valueOf(connection.getError()), connection.isSucceeded());
        return connection.getBodyJSON();
    }

    /**
     * Splits on & and then on the first = only, and URL-decodes each value as UTF-8. Splitting
     * happens before decoding, so an encoded & or = inside a value cannot break the split.
     */
    private static Map<String, String> form(String encoded) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        return fields;
    }

    /** The fields carry the content, the config's SigKey and the signature the project makes of it. */
    private void assertSigned(Map<String, String> fields) {
        assertEquals(content.toString(), fields.get("content"));
        assertEquals("1", fields.get("sig_kv"));
        // The length check comes before the exact comparison with getSignedParameters, so a
        // malformed signature fails on its length first.
        assertEquals(64, fields.get("signature").length());
        assertEquals(HSServerAPIConnection.getSignedParameters(content).get("signature"), fields.get("signature"));
    }

    @Test public void postSendsSignedForm() throws Exception {
        // With Method.POST the signed fields go into a form-encoded body, as the Content-type
        // check below confirms.
        JSONObject echo = run(new HSServerAPIConnection(server.getURL() + "/echo", Method.POST, content));
        assertEquals("POST", echo.getString("method"));
        assertTrue(echo.getJSONObject("headers").getString("Content-type").startsWith("application/x-www-form-urlencoded"));
        assertSigned(form(echo.getString("body")));
    }

    @Test public void getSendsSignedQuery() throws Exception {
        JSONObject echo = run(new HSServerAPIConnection(server.getURL() + "/echo", Method.GET, content));
        assertEquals("GET", echo.getString("method"));
        assertSigned(form(echo.getString("query")));
    }

    @Test public void multipartSendsSignedFieldsBeforeTheCallersParts() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), "picture".getBytes());
        JSONObject echo = run(new HSServerAPIConnection(server.getURL() + "/echo", content,
                Collections.singletonList(new HSHttpMultiPart("file", "p.png", "image/png", file))));
        String body = echo.getString("body");
        Map<String, String> fields = new HashMap<>();
        // Each match captures a part's name and the text between the blank line ending its headers
        // and the next CRLF followed by --. The Content-Type line of a file part is optional in
        // the pattern, and the lazy .*? stops at the first boundary.
        Matcher part = Pattern.compile("name=\"([^\"]*)\"[^\r]*\r\n(?:Content-Type: [^\r]*\r\n)?\r\n(.*?)\r\n--").matcher(body);
        while (part.find()) {
            fields.put(part.group(1), part.group(2));
        }
        assertSigned(fields);
        assertEquals("picture", fields.get("file"));
        int filePart = body.indexOf("name=\"file\"");
        // Every signed field must appear in the body before the caller's file part.
        for (String name : new String[] {"content", "sig_kv", "signature"}) {
            assertTrue(name, body.indexOf("name=\"" + name + "\"") < filePart);
        }
    }
}
