/*
 * Stand-in for the platform's message gateway (SMS and WeChat enterprise), which can't be had here.
 * JDK only:  java stubs/MsgGateway.java [port] [outbox file]      (defaults: 8090, outbox.txt)
 * It takes MsgApi's POST {"content", "receivers": [{"touser"}], "tools": [{"tool"}]} and delivers to
 * the outbox file instead: one line a receiver a tool (tool, touser, content as JSON text, tab
 * separated), appended and printed. It answers 200 {"code":0,"msg":"ok"}.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MsgGateway {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path outbox = Path.of(args.length > 1 ? args[1] : "outbox.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/send", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            List<String> contents = values(body, "content");
            String content = contents.isEmpty() ? "" : contents.get(0);
            StringBuilder lines = new StringBuilder();
            for (String tool : values(body, "tool"))
                for (String touser : values(body, "touser"))
                    lines.append(tool).append('\t').append(touser).append('\t').append(content).append('\n');
            Files.writeString(outbox, lines, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.print(lines);
            byte[] reply = "{\"code\":0,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("message gateway on http://127.0.0.1:" + port + "/send, outbox " + outbox.toAbsolutePath());
    }

    /** The string values of a key, anywhere in the JSON text, as they are written there. */
    static List<String> values(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        List<String> found = new ArrayList<>();
        while (m.find()) found.add(m.group(1));
        return found;
    }
}
