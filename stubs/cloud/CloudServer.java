package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

// Stand-in for the launcher's cloud service, which can't be had here: a small HTTP server on this
// machine that answers from its config file (cloud.properties beside this file; one game per token).
//   POST /microclient/api/public/pubGetInfo, form body token=...: the game's runtime config, with
//        ret "1"; ret "0" for a token that the config doesn't know.
//   GET  a runtime file under the name that the config answer gives it: <md5>_<name>.
//   GET  any other file under the config file's folder: the game and welcome pages.
// Config paths that start with / are made whole with this server's address; runtime paths are relative
// to the config file's folder and published relative to the base URL.
// Start: java stubs/cloud/CloudServer.java <port> [config file]
public class CloudServer {

    static final String INFO_PATH = "/microclient/api/public/pubGetInfo";
    static final List<String> FIELDS = List.of("gameUrl", "gameWelcomeUrl", "runtimeVer", "gameVer",
            "isClearCache", "mode", "nativeRender", "jar", "armeabi", "v7a", "x86");
    static final List<String> RUNTIME_FIELDS = List.of("jar", "armeabi", "v7a", "x86");

    private final Properties config;
    private final Path root;
    private final HttpServer server;

    public CloudServer(int port, Properties config, Path root) throws IOException
    {
        this.config = config;
        this.root = root.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public static CloudServer start(int port, Path configFile) throws IOException
    {
        return new CloudServer(port, load(configFile), configFile.toAbsolutePath().getParent());
    }

    public static Properties load(Path configFile) throws IOException
    {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(configFile))
        {
            config.load(reader);
        }
        return config;
    }

    public static void main(String[] args) throws IOException
    {
        CloudServer server = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/cloud/cloud.properties"));
        System.out.println("cloud stand-in on " + server.baseUrl());
    }

    public String baseUrl()
    {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    public void stop()
    {
        this.server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int code = 200;
        if (exchange.getRequestMethod().equals("POST") && path.equals(INFO_PATH))
        {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = this.info(token(form), "http://" + exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            Path file = this.root.resolve(path.substring(1).replaceFirst("[0-9a-f]{32}_([^/]*)$", "$1")).normalize();
            if (file.startsWith(this.root) && Files.isRegularFile(file))
            {
                body = Files.readAllBytes(file);
            }
            else
            {
                code = 404;
                body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(body);
        }
    }

    private static String token(String form)
    {
        for (String pair : form.split("&"))
        {
            if (pair.startsWith("token="))
            {
                return URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    String info(String token, String base)
    {
        if (this.config.getProperty(token + ".gameUrl") == null)
        {
            return "{\"ret\":\"0\",\"msg\":\"unknown token\"}";
        }
        StringBuilder msg = new StringBuilder();
        for (String field : FIELDS)
        {
            String value = this.config.getProperty(token + "." + field);
            if (value == null)
            {
                continue;
            }
            if (RUNTIME_FIELDS.contains(field))
            {
                value = this.publish(value);
            }
            else if (value.startsWith("/"))
            {
                value = base + value;
            }
            msg.append(msg.length() == 0 ? "" : ",").append(quote(field)).append(':').append(quote(value));
        }
        return "{\"ret\":\"1\",\"token\":" + quote(token) + ",\"msg\":{" + msg + "}}";
    }

    // The runtime file's path with its md5 in its name; as it is when the file can't be read (then GET gives 404).
    private String publish(String value)
    {
        int slash = value.lastIndexOf('/');
        try
        {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(this.root.resolve(value)));
            return "/" + value.substring(0, slash + 1) + HexFormat.of().formatHex(md5) + "_" + value.substring(slash + 1);
        }
        catch (IOException | NoSuchAlgorithmException ex)
        {
            return "/" + value;
        }
    }

    private static String quote(String value)
    {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
