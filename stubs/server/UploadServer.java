// Stand-in for the app's upload server, which can't be had here: a small working server on the JDK's
// HTTP server that reads the photo screen's multipart form, checks it against the members of
// stubs/members.csv with the app's own CipherHelper, keeps the photo and answers in the app's JSON.
package server;

import com.quasarix.otoreport.library.CipherHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class UploadServer {

    static final String PHOTO_UPLOAD = "10106";
    static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    final CipherHelper cipher = new CipherHelper();
    final Map<String, String[]> members = new HashMap<>();
    final String minVersion;
    final File photoDir;
    HttpServer http;

    /** Members come from a CSV file under the header id,key,saldo,komisi,poin,nama,flashnews. */
    public UploadServer(File membersFile, String minVersion, File photoDir) throws IOException {
        List<String> lines = Files.readAllLines(membersFile.toPath(), UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] member = line.split(",", -1);
            members.put(member[0], member);
        }
        this.minVersion = minVersion;
        this.photoDir = photoDir;
    }

    public void start(int port) throws IOException {
        photoDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            body = reply(parse(exchange));
        } catch (Exception e) {
            status = 400;
            body = e.toString();
        }
        byte[] out = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    String reply(Map<String, byte[]> form) throws Exception {
        if (!PHOTO_UPLOAD.equals(text(form, "D0001"))) {
            throw new IllegalArgumentException("not a photo upload");
        }
        String version = text(form, "V1001") + "." + text(form, "V1002") + "." + text(form, "V1003");
        if (compareVersions(version, minVersion) < 0) {
            return json("0101", encrypt("Versi baru"), "0102", encrypt("Perbarui aplikasi ke versi " + minVersion),
                    "0103", encrypt("Perbarui"));
        }
        String id = decrypt(text(form, "1001"), "");
        String[] member = members.get(id);
        if (member == null || !id.equals(decrypt(text(form, "1011"), member[1]))) {
            return json("0001", "04", "0101", encrypt("Sesi berakhir"), "0102", encrypt("Silakan masuk kembali."));
        }
        String photoCase = text(form, "1222");
        String idNumber = text(form, "1221");
        byte[] photo = form.get("file");
        String status = "01";
        String message;
        if (photo == null || photo.length == 0) {
            message = "Foto tidak ada.";
        } else if (photoCase.equals("idcard") && idNumber.isEmpty()) {
            message = "Nomor KTP belum diisi.";
        } else {
            Files.write(new File(photoDir, id + "-" + photoCase + "-" + System.nanoTime() + ".jpg").toPath(), photo);
            status = "00";
            message = "Foto " + photoCase + " diterima, nomor KTP " + idNumber + ".";
        }
        return json("0001", status, "0011", encrypt(message), "saldo", member[2], "komisi", member[3],
                "poin", member[4], "nama", member[5], "flashnews", member[6]);
    }

    /** The form's parts by name; a request that isn't multipart has none. */
    static Map<String, byte[]> parse(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, byte[]> form = new HashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (headersEnd >= 0 && name.find() && name.start() < headersEnd) {
                form.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1));
            }
        }
        return form;
    }

    static String text(Map<String, byte[]> form, String name) {
        return form.containsKey(name) ? new String(form.get(name), ISO_8859_1) : "";
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    String encrypt(String text) throws Exception {
        return CipherHelper.encode(cipher.encrypt(text, ""));
    }

    /** The plain text, or null when it doesn't decrypt with that key. */
    String decrypt(String text, String key) {
        try {
            return new String(cipher.decrypt(text, key), UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    static String json(String... pairs) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i > 0 ? "," : "").append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
        }
        return json.append('}').toString();
    }

    static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Arguments: [port (8765, as the app's server_url)] [minimum app version (1.0.0)]. */
    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(new File("stubs/members.csv"), args.length > 1 ? args[1] : "1.0.0",
                new File("target/uploads"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Upload server stand-in on http://localhost:" + server.http.getAddress().getPort() + "/");
    }
}
