// Stand-in for the update server, on 127.0.0.1: offers a folder zipped, encrypted and hashed.
// Usage: UpdateServer PORT VERSION FOLDER
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UpdateServer implements HttpHandler {

    private final HttpServer server;
    private final String version;
    private final File folder;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    public UpdateServer(int port, String version, File folder) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.version = version;
        this.folder = folder;
        server.createContext("/", this);
    }

    public static void main(String[] args) throws Exception {
        UpdateServer updateServer = new UpdateServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
        updateServer.start();
        System.out.println("Update server: " + updateServer.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/interface.php";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply = files.get(exchange.getRequestURI().getPath());
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                reply = answer(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
        if (reply != null) {
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    private String answer(String request) throws Exception {
        String fileVersion = new JSONObject(request).getJSONObject("interface")
                .getJSONObject("para").getString("fileVersion");
        String initKey = new BigInteger(128, new SecureRandom()).toString(16);
        byte[] plain = zip();
        byte[] key = MessageDigest.getInstance("MD5").digest(("YOUR_KEY_SEED" + initKey).getBytes());
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] file = cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
        String path = "/bundle/" + initKey + ".zip";
        files.put(path, file);

        JSONObject data = new JSONObject();
        data.put("fileUrl", getUrl().replace("/interface.php", path));
        data.put("fileMd5", fileMd5(file));
        data.put("isUpdate", version.equals(fileVersion) ? 0 : 1);
        data.put("initKey", initKey);
        data.put("fileVersion", version);
        return new JSONObject().put("data", data).toString();
    }

    protected String fileMd5(byte[] file) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file)));
    }

    protected String entryName(String path) {
        return path;
    }

    private byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "");
        zip.close();
        return bytes.toByteArray();
    }

    private void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
        for (File child : dir.listFiles()) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                zip.putNextEntry(new ZipEntry(name + "/"));
                addToZip(zip, child, name + "/");
            } else {
                zip.putNextEntry(new ZipEntry(entryName(name)));
                zip.write(Files.readAllBytes(child.toPath()));
            }
        }
    }
}
