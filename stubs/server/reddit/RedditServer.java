// Stand-in for Reddit's two hosts, www.reddit.com and v.redd.it, which these machines can't reach:
// an HTTPS server on this machine that serves a folder host by host (folder/<host>/<path>; a path
// ending in / serves that folder's index.html; a missing file answers 404). While it runs, this
// JVM's https proxy points at it and HttpsURLConnection trusts its certificate for both names, so
// the app reaches it through its own addresses.
package reddit;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class RedditServer implements Closeable {
    final MockWebServer server = new MockWebServer();
    final SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public RedditServer(final File folder) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("www.reddit.com").addSubjectAlternativeName("v.redd.it").build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).addTrustedCertificate(certificate.certificate()).build();
        server.useHttps(certificates.sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            // Each new connection starts with a plain CONNECT; the requests after it come through the tunnel.
            volatile boolean tunnelOpen;

            @Override
            public MockResponse peek() {
                return tunnelOpen ? new MockResponse.Builder().build() : new MockResponse.Builder().inTunnel().build(); }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                tunnelOpen = request.getMethod().equals("CONNECT");
                if(tunnelOpen)
                    return new MockResponse.Builder().inTunnel().build();
                String path = request.getUrl().encodedPath();
                File file = new File(folder, request.getUrl().host() + (path.endsWith("/") ? path + "index.html" : path));
                try { return new MockResponse.Builder().body(new Buffer().write(Files.readAllBytes(file.toPath()))).build(); }
                catch (IOException e) { return new MockResponse.Builder().code(404).build(); } }
        });
        server.start();
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(certificates.sslSocketFactory()); }

    @Override
    public void close() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        server.close(); }
}
