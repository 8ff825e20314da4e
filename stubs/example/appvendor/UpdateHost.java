// Stand-in for the update host appvendor.example, which can't be reached here. A local server
// that the JVM uses as its HTTPS proxy: it answers CONNECT itself, speaks TLS as appvendor.example
// with a certificate made in memory that HttpsURLConnection is set to trust, and serves the files
// of one folder by path (200 with Content-Length, 404 when the file is missing).
package example.appvendor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class UpdateHost implements Closeable {
  private final Path folder;
  private final SSLSocketFactory tls;
  private final ServerSocket server;

  public UpdateHost(Path folder) throws IOException {
    this.folder = folder;
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("appvendor.example").build();
    tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory();
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    System.setProperty("https.proxyHost", server.getInetAddress().getHostAddress());
    System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    Thread accept = new Thread(() -> {
      try {
        while (true) {
          Socket socket = server.accept();
          new Thread(() -> answer(socket)).start();
        }
      } catch (IOException closed) {}
    });
    accept.setDaemon(true);
    accept.start();
  }

  private void answer(Socket socket) {
    try (Socket plain = socket) {
      // The CONNECT target is read and dropped, so unlike a real HTTPS proxy this one never
      // tunnels to the named host and answers every request itself as appvendor.example.
      while (!line(plain.getInputStream()).isEmpty()) {}
      plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      try (SSLSocket secure = (SSLSocket) tls.createSocket(plain, "appvendor.example", 443, true)) {
        secure.setUseClientMode(false);
        String path = line(secure.getInputStream()).split(" ")[1];
        while (!line(secure.getInputStream()).isEmpty()) {}
        Path file = folder.resolve(path.substring(1));
        boolean found = Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : new byte[0];
        OutputStream output = secure.getOutputStream();
        output.write(("HTTP/1.1 " + (found ? "200 OK" : "404 Not Found") + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(body);
        output.flush();
      }
    } catch (IOException closed) {}
  }

  // Reads one header line byte by byte, so nothing after it is taken from the stream.
  private static String line(InputStream input) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for (int read; (read = input.read()) != -1 && read != '\n';) if (read != '\r') bytes.write(read);
    return bytes.toString(StandardCharsets.US_ASCII);
  }

  @Override
  public void close() throws IOException { server.close(); }
}
