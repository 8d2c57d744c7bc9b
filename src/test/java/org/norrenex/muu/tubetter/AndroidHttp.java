/*
 * Puts a URLStreamHandlerFactory in front of every http and https URL, so each connection the app
 * opens is this wrapper around a connection from the JVM's built-in handler. The wrapper forwards
 * every call to that inner connection except getInputStream, which checks the response status
 * first. TLS calls reach the inner connection only when it is an HttpsURLConnection. install must
 * run before the app makes its first http or https URL, and it sets a JVM-wide property so that
 * later calls do nothing.
 */
package org.norrenex.muu.tubetter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the JVM's http and https connections answer an error status as Android's do: there,
 * getInputStream throws FileNotFoundException for every status from 400 up, and the app's code
 * catches that type (YouTubeWebApi refreshes its token on a 401 so); the JVM's own connection
 * throws it only for 404 and 410. Installed once per JVM, before the app runs.
 */
public final class AndroidHttp extends HttpsURLConnection {

    /**
     * URL.setURLStreamHandlerFactory throws an Error when called a second time in one JVM; the
     * lock together with the property keeps this to one call.
     */
    public static synchronized void install() {
        // A system property, unlike a static field, is shared by every copy of this class that
        // another class loader loads, so it guards the whole JVM.
        if (System.getProperty("androidhttp.installed") != null) {
            return;
        }
        try {
            // URLs made before the factory keep the JVM's own handlers; a URL made in their context
            // inherits the handler.
            final URL http = new URL("http://localhost/");
            final URL https = new URL("https://localhost/");
            // Returning null for other protocols lets Java use its own handler for them, such as
            // file or jar.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            // Parsing the same address against a context URL gives the new URL
                            // that context's built-in handler, so opening it does not come back
                            // into this factory and loop.
                            URL own = new URL(url.getProtocol().equals("http") ? http : https, url.toExternalForm());
                            // The wrapper keeps the URL the app passed, so the url field it
                            // reports names what the app asked for.
                            return new AndroidHttp(url, (HttpURLConnection) own.openConnection());
                        }
                    });
            System.setProperty("androidhttp.installed", "true");
        } catch (IOException e) {
            // The context URLs are the only source of this exception; install declares none, so it
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds all the request's state; the overrides below read and write this connection, not the
     * fields inherited from the superclass.
     */
    private final HttpURLConnection connection;

    private AndroidHttp(URL url, HttpURLConnection connection) {
        // The superclass constructor only records the URL.
        super(url);
        this.connection = connection;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // getResponseCode sends the request if it has not been sent yet, so the status is known
        // before any body is read. For example, a 401 throws here, while a 200 passes on to the
        // body; the error body stays readable through getErrorStream.
        if (connection.getResponseCode() >= 400) {
            throw new FileNotFoundException(url.toString());
        }
        // Statuses below 400 get the inner connection's own stream, including its own exceptions.
        return connection.getInputStream();
    }

    // Everything else is the JVM's connection's own.

    @Override public void connect() throws IOException { connection.connect(); }
    @Override public void disconnect() { connection.disconnect(); }
    @Override public boolean usingProxy() { return connection.usingProxy(); }
    /**
     * The way to read an error body, since getInputStream throws for those statuses.
     */
    @Override public InputStream getErrorStream() { return connection.getErrorStream(); }
    @Override public OutputStream getOutputStream() throws IOException { return connection.getOutputStream(); }
    @Override public int getResponseCode() throws IOException { return connection.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { return connection.getResponseMessage(); }
    /**
     * Rules on when the method may be set are the inner connection's, and so are its exceptions.
     */
    @Override public void setRequestMethod(String method) throws java.net.ProtocolException { connection.setRequestMethod(method); }
    @Override public String getRequestMethod() { return connection.getRequestMethod(); }
    @Override public void setRequestProperty(String key, String value) { connection.setRequestProperty(key, value); }
    @Override public void addRequestProperty(String key, String value) { connection.addRequestProperty(key, value); }
    @Override public String getRequestProperty(String key) { return connection.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() { return connection.getRequestProperties(); }
    @Override public void setDoInput(boolean doInput) { connection.setDoInput(doInput); }
    @Override public boolean getDoInput() { return connection.getDoInput(); }
    @Override public void setDoOutput(boolean doOutput) { connection.setDoOutput(doOutput); }
    @Override public boolean getDoOutput() { return connection.getDoOutput(); }
    @Override public void setUseCaches(boolean useCaches) { connection.setUseCaches(useCaches); }
    @Override public boolean getUseCaches() { return connection.getUseCaches(); }
    @Override public void setConnectTimeout(int timeout) { connection.setConnectTimeout(timeout); }
    @Override public int getConnectTimeout() { return connection.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeout) { connection.setReadTimeout(timeout); }
    @Override public int getReadTimeout() { return connection.getReadTimeout(); }
    @Override public void setInstanceFollowRedirects(boolean follow) { connection.setInstanceFollowRedirects(follow); }
    @Override public boolean getInstanceFollowRedirects() { return connection.getInstanceFollowRedirects(); }
    @Override public void setFixedLengthStreamingMode(int length) { connection.setFixedLengthStreamingMode(length); }
    /**
     * Both overloads are forwarded, so whichever one the app calls sets the inner connection's
     * mode.
     */
    @Override public void setFixedLengthStreamingMode(long length) { connection.setFixedLengthStreamingMode(length); }
    @Override public void setChunkedStreamingMode(int chunk) { connection.setChunkedStreamingMode(chunk); }
    @Override public void setIfModifiedSince(long since) { connection.setIfModifiedSince(since); }
    @Override public void setAllowUserInteraction(boolean allow) { connection.setAllowUserInteraction(allow); }
    @Override public String getHeaderField(String name) { return connection.getHeaderField(name); }
    @Override public String getHeaderField(int n) { return connection.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { return connection.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { return connection.getHeaderFields(); }
    @Override public long getHeaderFieldDate(String name, long otherwise) { return connection.getHeaderFieldDate(name, otherwise); }
    @Override public int getHeaderFieldInt(String name, int otherwise) { return connection.getHeaderFieldInt(name, otherwise); }
    @Override public long getHeaderFieldLong(String name, long otherwise) { return connection.getHeaderFieldLong(name, otherwise); }
    @Override public String getContentType() { return connection.getContentType(); }
    @Override public String getContentEncoding() { return connection.getContentEncoding(); }
    @Override public int getContentLength() { return connection.getContentLength(); }
    @Override public long getContentLengthLong() { return connection.getContentLengthLong(); }
    @Override public long getDate() { return connection.getDate(); }
    @Override public long getLastModified() { return connection.getLastModified(); }
    @Override public Object getContent() throws IOException { return connection.getContent(); }

    /**
     * Null for plain http connections. In that case the TLS getters below return null and the
     * setters do nothing, instead of failing on a cast.
     */
    private HttpsURLConnection secure() {
        return connection instanceof HttpsURLConnection ? (HttpsURLConnection) connection : null;
    }

    /**
     * Called twice because secure() holds no state and only re-checks the inner connection's type.
     */
    @Override public void setSSLSocketFactory(SSLSocketFactory factory) { if (secure() != null) secure().setSSLSocketFactory(factory); }
    @Override public SSLSocketFactory getSSLSocketFactory() { return secure() == null ? null : secure().getSSLSocketFactory(); }
    @Override public void setHostnameVerifier(HostnameVerifier verifier) { if (secure() != null) secure().setHostnameVerifier(verifier); }
    @Override public HostnameVerifier getHostnameVerifier() { return secure() == null ? null : secure().getHostnameVerifier(); }
    @Override public String getCipherSuite() { return secure() == null ? null : secure().getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { return secure() == null ? null : secure().getLocalCertificates(); }
    /**
     * For https this is whatever the inner connection reports, including its
     * SSLPeerUnverifiedException.
     */
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return secure() == null ? null : secure().getServerCertificates(); }
    @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return secure() == null ? null : secure().getPeerPrincipal(); }
}
