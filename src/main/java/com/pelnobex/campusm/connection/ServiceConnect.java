/*
 * Wraps a dom4j payload in a SOAP 1.1 envelope, posts it over HttpURLConnection and turns the XML
 * reply into nested HashMaps, ArrayLists and Strings. createPayload builds the request body, and
 * callMethod fills a fresh instance from the app's baseURL and runs it. callService does the
 * exchange, using toValue to convert each Body child and readAll to drain the stream. Each
 * instance holds the settings for one call, and dom4jpayload and url must be set before
 * callService.
 */
package com.pelnobex.campusm.connection;

import android.util.Base64;

import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.NetworkHelper;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One SOAP 1.1 call to the calendar web service. The caller sets the fields, then callService()
 * posts dom4jpayload inside a SOAP envelope to url and returns the response body as nested maps.
 */
public class ServiceConnect {

    /**
     * The payload root is created in this namespace with an empty prefix, so it serialises with a
     * default xmlns declaration.
     */
    public static final String CAMPUSM_NAMESPACE = "http://campusm.gw.com/campusm";

    public cmApp app;
    public Document dom4jpayload;
    public String url;
    /**
     * The proxy settings of the service's details. They are kept as given; the request always
     * goes to url.
     */
    public String proxyAddress;
    public String proxyKey;
    public String proxyUrl;
    public boolean uniProxy;
    /**
     * Sent as a Basic Authorization header when both are set.
     */
    public String basicAuthUser;
    public String basicAuthPassword;

    /**
     * Builds a payload whose root is method in the campusm namespace, with one child per name and
     * value pair (names at even, values at odd positions). A pair whose value is null is left out.
     */
    public static Document createPayload(String method, String... namesAndValues) {
        Document dom = DocumentHelper.createDocument();
        Element root = dom.addElement(new QName(method, new Namespace("", CAMPUSM_NAMESPACE)));
        // Stepping by two with i + 1 < length drops a trailing name that has no value:
        // createPayload("m", "a", "1", "b") yields only a, and ("m", "a", null, "b", "2") yields
        // only b.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                NetworkHelper.createdom4jElementWithContent(root, namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return dom;
    }

    /**
     * Posts createPayload(method, namesAndValues) to the settings' baseURL + "/" + method.
     */
    public static HashMap<String, Object> callMethod(cmApp app, String method, String... namesAndValues) throws Exception {
        ServiceConnect service = new ServiceConnect();
        service.app = app;
        service.dom4jpayload = createPayload(method, namesAndValues);
        service.url = app.defaults.getProperty("baseURL") + "/" + method;
        return service.callService();
    }

    /**
     * Posts the envelope and parses the answer: each child of the SOAP Body becomes an entry named
     * after it (retrieveCalendarResponse, calendarViewsResponse, returnStatus), and a soap:Fault
     * puts its faultcode and faultstring at the top level. A leaf element becomes its text, an
     * element whose children are two or more of one name becomes a list of their values, and any
     * other element a map of its children. Throws on I/O errors and on a body that is not SOAP.
     */
    public HashMap<String, Object> callService() throws Exception {
        // asXML of the root carries its own xmlns declaration, so the payload keeps the campusm
        // namespace inside the soap-prefixed envelope.
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + dom4jpayload.getRootElement().asXML()
                + "</soap:Body></soap:Envelope>";
        // The body is encoded before connecting because fixed-length mode needs the byte count,
        // not the character count: an é is one char but two UTF-8 bytes.
        byte[] body = envelope.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // Connecting may take up to 15 s and each read up to 30 s. A timeout surfaces as an
            // IOException thrown to the caller.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"\"");
            if (basicAuthUser != null && basicAuthPassword != null) {
                String pair = basicAuthUser + ":" + basicAuthPassword;
                conn.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            // A SOAP Fault comes with status 500, so the error stream is read as well.
            int status = conn.getResponseCode();
            // getErrorStream may return null when the server sent no body, and that case is
            // reported as a plain HTTP status error.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            String text = readAll(in);
            Element root;
            try {
                root = DocumentHelper.parseText(text).getRootElement();
            } catch (Exception e) {
                throw new IOException("HTTP " + status + " from " + url + ": not a SOAP response", e);
            }
            // dom4j matches elements here by local name, so soap:Body is found whatever prefix the
            // server uses.
            Element soapBody = root.element("Body");
            if (soapBody == null) {
                throw new IOException("HTTP " + status + " from " + url + ": no SOAP Body");
            }
            HashMap<String, Object> result = new HashMap<String, Object>();
            // Body children with the same name share one map key, so the last one wins.
            for (Element child : soapBody.elements()) {
                if (child.getName().equals("Fault")) {
                    for (Element f : child.elements()) {
                        // Fault fields are stored as their direct text, so a nested element such
                        // as detail keeps only that text.
                        result.put(f.getName(), f.getText());
                    }
                } else {
                    result.put(child.getName(), toValue(child));
                }
            }
            return result;
        } finally {
            // This runs on success and on every exception, so the connection is always released.
            conn.disconnect();
        }
    }

    /**
     * Maps one element to a String, list or map. For a calendar element holding two calitem
     * elements the result is a list of two values. With one calitem it is a map {calitem=...}.
     * With no children it is the text, which is the empty string for an empty element. Text mixed
     * with child elements is dropped.
     */
    private static Object toValue(Element e) {
        List<Element> children = e.elements();
        if (children.isEmpty()) {
            return e.getText();
        }
        // A single child never makes a list, so callers must handle both shapes.
        boolean oneName = children.size() >= 2;
        for (Element c : children) {
            oneName = oneName && c.getName().equals(children.get(0).getName());
        }
        if (oneName) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Element c : children) {
                list.add(toValue(c));
            }
            return list;
        }
        // Within a map, repeated names among differently named siblings collapse to the last one.
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Element c : children) {
            map.put(c.getName(), toValue(c));
        }
        return map;
    }

    /**
     * The whole stream as UTF-8 text; the stream is closed.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        // Bytes are gathered whole and decoded once at the end, so a multi-byte character split
        // across two 8192-byte reads is not corrupted.
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
