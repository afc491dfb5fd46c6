/*
 * Stand-in for Google Cloud Storage, for local runs and tests of SPObjBench only: no registry serves a
 * Cloud Storage emulator. It serves over HTTPS the few JSON API calls that the program's Google paths
 * make (bucket get and create, multipart and resumable uploads, ranged media downloads) and keeps
 * buckets and objects in a folder. POST /token is a plain stand-in of the sign-in service: it accepts
 * any request and hands out a bearer token. Uses only the JDK; run with the source launcher:
 *
 *   java stubs/GcsStandIn.java PORT KEYSTORE.p12 KEYSTORE_PASSWORD DATA_DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GcsStandIn {
  private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");
  private static final Pattern OBJECT_PATH = Pattern.compile("(?:/download)?/storage/v1/b/([^/]+)/o/([^/?]+)");
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
  private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");

  /** An open resumable upload: where it goes and what has arrived. */
  private static class Session {
    final String bucket;
    final String name;
    final ByteArrayOutputStream data = new ByteArrayOutputStream();

    Session(String bucket, String name) {
      this.bucket = bucket;
      this.name = name;
    }
  }

  private static File root;
  /**
   * Sessions are kept only in this map, so they are lost when this process stops. Finished
   * sessions are removed, and unfinished ones stay until the process stops.
   */
  private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    root = new File(args[3]);
    root.mkdirs();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[1])) {
      keyStore.load(in, args[2].toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, args[2].toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception e) {
        e.printStackTrace();
        send(exchange, 500, "{\"error\":{\"code\":500,\"message\":\"" + e + "\"}}");
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("Cloud Storage stand-in listening on 127.0.0.1:" + args[0]);
  }

  /**
   * No request's Authorization header is looked at, unlike Cloud Storage, which answers 401
   * without valid credentials.
   */
  private static void handle(HttpExchange ex) throws Exception {
    String method = ex.getRequestMethod();
    String path = ex.getRequestURI().getRawPath();
    String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
    byte[] body = readBody(ex);
    Matcher object = OBJECT_PATH.matcher(path);
    System.out.println(method + " " + ex.getRequestURI() + " " + body.length + " bytes "
        + ex.getRequestHeaders().getFirst("Content-Range") + " " + ex.getRequestHeaders().getFirst("Range"));

    if (path.equals("/token")) {
      send(ex, 200, "{\"access_token\":\"local-token\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    } else if (method.equals("GET") && path.matches("/storage/v1/b/[^/]+")) {
      String bucket = decode(path.substring("/storage/v1/b/".length()));
      if (new File(root, bucket).isDirectory()) {
        send(ex, 200, bucketJson(bucket));
      } else {
        notFound(ex);
      }
    } else if (method.equals("POST") && path.equals("/storage/v1/b")) {
      String bucket = jsonName(body);
      // Creating a bucket that already exists succeeds here and returns it again, whereas Cloud
      // Storage refuses with 409 Conflict. The reply's location and storage class are fixed at US
      // and STANDARD, whatever the request asks for.
      new File(root, bucket).mkdirs();
      send(ex, 200, bucketJson(bucket));
    } else if (method.equals("POST") && path.matches("/upload/storage/v1/b/[^/]+/o")) {
      String bucket = decode(path.split("/")[5]);
      if (query.contains("uploadType=resumable")) {
        String id = UUID.randomUUID().toString();
        // The session is opened without checking that the bucket exists; a missing bucket only
        // shows up when the last chunk is stored.
        sessions.put(id, new Session(bucket, jsonName(body)));
        ex.getResponseHeaders().set("Location", "https://" + ex.getRequestHeaders().getFirst("Host")
            + path + "?uploadType=resumable&upload_id=" + id);
        send(ex, 200, "");
      } else {
        multipartUpload(ex, bucket, body);
      }
    } else if (method.equals("PUT") && query.contains("upload_id=")) {
      resumableChunk(ex, query.replaceAll(".*upload_id=([^&]+).*", "$1"), body);
    } else if (method.equals("GET") && object.matches()) {
      String bucket = decode(object.group(1));
      String name = decode(object.group(2));
      File file = objectFile(bucket, name);
      if (!file.isFile()) {
        notFound(ex);
      } else if (query.contains("alt=media")) {
        download(ex, file);
      } else {
        send(ex, 200, objectJson(bucket, name, file, Files.readAllBytes(file.toPath())));
      }
    } else {
      // Every other call, such as listing or deleting objects, gets 501 here, whereas Cloud
      // Storage serves them.
      send(ex, 501, "{\"error\":{\"code\":501,\"message\":\"not served by the stand-in: " + method + " " + path + "\"}}");
    }
  }

  /** A multipart/related upload: a JSON metadata part, then the object's bytes. */
  private static void multipartUpload(HttpExchange ex, String bucket, byte[] body) throws Exception {
    String type = ex.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
    String text = new String(body, StandardCharsets.ISO_8859_1);
    String[] parts = text.split(Pattern.quote(boundary));
    String metadata = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4);
    String media = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
    media = media.substring(0, media.length() - 2);
    String name = jsonName(metadata.getBytes(StandardCharsets.ISO_8859_1));
    byte[] data = media.getBytes(StandardCharsets.ISO_8859_1);
    send(ex, 200, objectJson(bucket, name, store(bucket, name, data), data));
  }

  /** One chunk of a resumable upload; answers 308 until the declared total has arrived. */
  private static void resumableChunk(HttpExchange ex, String id, byte[] body) throws Exception {
    Session session = sessions.get(id);
    if (session == null) {
      notFound(ex);
      return;
    }
    String contentRange = ex.getRequestHeaders().getFirst("Content-Range");
    Matcher m = CONTENT_RANGE.matcher(contentRange == null ? "bytes */*" : contentRange);
    if (!m.matches()) {
      send(ex, 400, "{\"error\":{\"code\":400,\"message\":\"bad Content-Range\"}}");
      return;
    }
    long received;
    synchronized (session) {
      if (m.group(2) != null) {
        long skip = session.data.size() - Long.parseLong(m.group(2));
        if (skip < 0) {
          send(ex, 400, "{\"error\":{\"code\":400,\"message\":\"chunk leaves a gap\"}}");
          return;
        }
        if (skip < body.length) {
          session.data.write(body, (int) skip, body.length - (int) skip);
        }
      }
      received = session.data.size();
    }
    if (!m.group(4).equals("*") && received == Long.parseLong(m.group(4))) {
      sessions.remove(id);
      byte[] data = session.data.toByteArray();
      send(ex, 200, objectJson(session.bucket, session.name, store(session.bucket, session.name, data), data));
    } else {
      if (received > 0) {
        ex.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
      }
      ex.sendResponseHeaders(308, -1);
    }
  }

  /** The object's bytes, or the part of them that a Range header asks for. */
  private static void download(HttpExchange ex, File file) throws IOException {
    long length = file.length();
    long start = 0;
    long end = length - 1;
    String range = ex.getRequestHeaders().getFirst("Range");
    Matcher m = RANGE.matcher(range == null ? "" : range);
    boolean ranged = m.matches();
    if (ranged) {
      start = Long.parseLong(m.group(1));
      if (!m.group(2).isEmpty()) {
        end = Math.min(end, Long.parseLong(m.group(2)));
      }
      if (start >= length) {
        ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
        send(ex, 416, "");
        return;
      }
      ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
    }
    byte[] data = new byte[(int) (end - start + 1)];
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      raf.seek(start);
      raf.readFully(data);
    }
    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
    ex.getResponseHeaders().set("x-goog-generation", String.valueOf(generation(file)));
    ex.getResponseHeaders().set("x-goog-metageneration", "1");
    ex.getResponseHeaders().set("x-goog-stored-content-length", String.valueOf(length));
    ex.sendResponseHeaders(ranged ? 206 : 200, data.length == 0 ? -1 : data.length);
    ex.getResponseBody().write(data);
  }

  private static File store(String bucket, String name, byte[] data) throws IOException {
    File file = objectFile(bucket, name);
    if (!file.getParentFile().isDirectory()) {
      // An upload into a bucket that does not exist ends in this exception and a 500 reply,
      // whereas Cloud Storage answers 404.
      throw new IOException("no such bucket: " + bucket);
    }
    Files.write(file.toPath(), data);
    return file;
  }

  private static File objectFile(String bucket, String name) throws IOException {
    return new File(new File(root, bucket), URLEncoder.encode(name, "UTF-8"));
  }

  private static long generation(File file) {
    return file.lastModified() * 1000;
  }

  private static String bucketJson(String bucket) {
    return "{\"kind\":\"storage#bucket\",\"id\":\"" + bucket + "\",\"name\":\"" + bucket
        + "\",\"metageneration\":\"1\",\"location\":\"US\",\"storageClass\":\"STANDARD\"}";
  }

  /** The object's metadata; data is what the file holds. */
  private static String objectJson(String bucket, String name, File file, byte[] data) throws Exception {
    CRC32C crc = new CRC32C();
    crc.update(data);
    byte[] crcBytes = java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
    long generation = generation(file);
    return "{\"kind\":\"storage#object\",\"id\":\"" + bucket + "/" + name + "/" + generation
        + "\",\"bucket\":\"" + bucket + "\",\"name\":\"" + name + "\",\"generation\":\"" + generation
        + "\",\"metageneration\":\"1\",\"contentType\":\"application/octet-stream\",\"size\":\"" + data.length
        + "\",\"md5Hash\":\"" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data))
        + "\",\"crc32c\":\"" + Base64.getEncoder().encodeToString(crcBytes) + "\"}";
  }

  private static String jsonName(byte[] json) {
    Matcher m = NAME.matcher(new String(json, StandardCharsets.UTF_8));
    if (!m.find()) {
      throw new IllegalArgumentException("no name in " + new String(json, StandardCharsets.UTF_8));
    }
    return m.group(1);
  }

  private static String decode(String s) throws IOException {
    return URLDecoder.decode(s, "UTF-8");
  }

  private static byte[] readBody(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    return in.readAllBytes();
  }

  private static void notFound(HttpExchange ex) throws IOException {
    send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
  }

  private static void send(HttpExchange ex, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
  }
}
