package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the publisher's web server and for the Amazon S3 bucket and Cognito identity pool
 * that magazines download from, none of which can be had here. It listens on 127.0.0.1:PORT and
 * answers:
 * - GET /PATH with the file root/PATH (feeds, covers, extended info, and the bucket's objects under
 *   root/pelriro.panenka/), headed Content-Length, Content-Type and ETag (the quoted hex MD5 of the
 *   body, which the S3 client checks);
 * - POST with X-Amz-Target AWSCognitoIdentityService.GetId or .GetCredentialsForIdentity with a new
 *   identity or fresh temporary credentials.
 * It is written on a plain ServerSocket because the JDK's HttpServer rewrites header names, which the
 * AWS SDK reads case-sensitively.
 */
public class PublisherServer {

    public static final int PORT = 8765;
    private static final Pattern IDENTITY = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]+)\"");

    /** Every request served, in order, as "METHOD /path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File root;
    private ServerSocket socket;
    private Thread accept;

    public PublisherServer(File root) {
        this.root = root;
    }

    public void start() throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(client);
                            }
                        }).start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Closes the port; it is free again when this returns. */
    public void stop() throws IOException, InterruptedException {
        socket.close();
        accept.join();
    }

    private void handle(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            String length = headers.get("content-length");
            byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String path = URLDecoder.decode(request[1].split("\\?")[0], "UTF-8");
            requests.add(request[0] + " " + path);
            OutputStream out = client.getOutputStream();
            File file = new File(root, path);
            if (request[0].equals("POST")) {
                // Only the two Cognito targets below are answered; unlike Cognito, the identity
                // pool and any logins in the body are never checked.
                cognito(out, headers.get("x-amz-target"), new String(body, "UTF-8"));
            } else if (file.isFile() && !path.contains("..")) {
                respond(out, "200 OK", type(path), Files.readAllBytes(file.toPath()));
            } else {
                respond(out, "404 Not Found", "text/plain", "Not found".getBytes("UTF-8"));
            }
        } catch (IOException | RuntimeException e) {
            // The client went away or sent no request.
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void cognito(OutputStream out, String target, String request) throws IOException {
        Matcher given = IDENTITY.matcher(request);
        // An IdentityId found in the body is echoed back; without one, every call makes a new
        // random identity.
        String identity = given.find() ? given.group(1) : "us-east-1:" + UUID.randomUUID();
        String json;
        if ("AWSCognitoIdentityService.GetId".equals(target)) {
            json = "{\"IdentityId\":\"" + identity + "\"}";
        } else if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            // The keys and token are random upper-case hex and expire after an hour; unlike S3,
            // nothing here verifies request signatures, so any credentials download.
            json = "{\"IdentityId\":\"" + identity + "\",\"Credentials\":{\"AccessKeyId\":\"ASIA" + token(16)
                    + "\",\"SecretKey\":\"" + token(40) + "\",\"SessionToken\":\"" + token(64)
                    + "\",\"Expiration\":" + expiration + "}}";
        } else {
            respond(out, "400 Bad Request", "application/x-amz-json-1.1",
                    "{\"__type\":\"UnknownOperationException\"}".getBytes("UTF-8"));
            return;
        }
        respond(out, "200 OK", "application/x-amz-json-1.1", json.getBytes("UTF-8"));
    }

    private static String token(int length) {
        StringBuilder token = new StringBuilder();
        while (token.length() < length) {
            token.append(UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT));
        }
        return token.substring(0, length);
    }

    private static String type(String path) {
        if (path.endsWith(".jpg")) {
            return "image/jpeg";
        } else if (path.endsWith(".pdf")) {
            return "application/pdf";
        } else if (path.endsWith(".zip")) {
            return "application/zip";
        }
        return "application/json";
    }

    private void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        // Always the whole body with one connection per request: a Range header is ignored, where
        // S3 would answer 206 with only the requested bytes.
        String head = "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nContent-Type: " + type
                + "\r\nETag: " + etag(body) + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        writeBody(out, body);
        out.flush();
    }

    /** The quoted hex MD5 of body. */
    protected String etag(byte[] body) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void writeBody(OutputStream out, byte[] body) throws IOException {
        out.write(body);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
