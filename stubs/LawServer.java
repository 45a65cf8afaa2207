/*
 * Stand-in for the servers the app talks to, which can't be had here: the law server
 * (www.lawdisplay.example: articles, indexes and the help page), the usage counter
 * (counter.lawdisplay.example) and the Zurich PDF host (www.zhlex.zh.ch).
 * It serves the laws in stubs/laws.txt. The hosts are pointed at this machine by
 * stubs/hosts. Alone: java stubs/LawServer.java [port] (default 80).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LawServer {

    static class Law {
        String name, source, number, title;
        /** article number -> language -> {heading, text}, articles in order */
        final Map<String, Map<String, String[]>> articles = new LinkedHashMap<>();
    }

    private static final Pattern CITATION = Pattern.compile("\\[([^\\]]+)\\]");
    private static final Pattern PDF = Pattern.compile(".*/([^/]+)\\.pdf");

    private final Map<String, Law> laws = new LinkedHashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }

    public static LawServer start(int port) throws IOException {
        LawServer law = new LawServer();
        law.load(Paths.get("stubs", "laws.txt").toString());
        law.server = HttpServer.create(new InetSocketAddress(port), 0);
        law.server.createContext("/", law::handle);
        law.server.start();
        return law;
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests served, each as host and path with query. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public synchronized int hits(String name) {
        return hits.getOrDefault(name, 0);
    }

    private void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("LAW")) {
                Law law = new Law();
                law.name = f[1];
                law.source = f[2];
                law.number = f[3];
                law.title = f[4];
                laws.put(law.name, law);
            } else if (f[0].equals("ART")) {
                laws.get(f[1]).articles.computeIfAbsent(f[2], k -> new HashMap<>()).put(f[3], new String[] {f[4], f[5]});
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Matcher pdf = PDF.matcher(path);
        byte[] body = null;
        String type = "text/html; charset=UTF-8";
        if (path.equals("/gdmobile/app_v3.php")) {
            body = search(query.getOrDefault("g", "").trim(), query.getOrDefault("l", "d"), query.getOrDefault("xs", ""));
        } else if (path.equals("/gdmobile/help.php")) {
            body = help();
        } else if (path.equals("/phpcounter/hit.php")) {
            body = String.valueOf(hit(query.getOrDefault("name", ""))).getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=UTF-8";
        } else if (pdf.matches()) {
            body = pdf(pdf.group(1));
            type = "application/pdf";
        }
        int status = 200;
        if (body == null) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain; charset=UTF-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private synchronized int hit(String name) {
        return hits.merge(name, 1, Integer::sum);
    }

    private byte[] search(String search, String lang, String excluded) {
        int space = search.lastIndexOf(' ');
        Law law = laws.get(space < 0 ? search : search.substring(0, space));
        if (law == null || excluded.contains(law.source))
            return nothingFound(search);
        if (space < 0) {
            StringBuilder index = new StringBuilder("<ul>");
            for (String number : law.articles.keySet())
                index.append("<li>").append(link(law.name + " " + number)).append("</li>");
            return page(law.name + ": " + law.title, index.append("</ul>").toString());
        }
        String number = search.substring(space + 1);
        Map<String, String[]> texts = law.articles.get(number);
        if (texts == null)
            return nothingFound(search);
        String[] text = texts.getOrDefault(lang, texts.get("d"));
        List<String> numbers = new ArrayList<>(law.articles.keySet());
        int at = numbers.indexOf(number);
        StringBuilder body = new StringBuilder("<h2><a name=\"").append(number).append("\"></a>").append(escape(text[0])).append("</h2><p>");
        Matcher citation = CITATION.matcher(escape(text[1]));
        while (citation.find())
            citation.appendReplacement(body, Matcher.quoteReplacement(link(citation.group(1))));
        citation.appendTail(body).append("</p>");
        if (!law.number.isEmpty())
            body.append("<p><a href=\"http://www.zhlex.zh.ch/Erlass/").append(law.number).append(".pdf\">")
                .append(law.name).append(" als PDF</a></p>");
        if (at > 0)
            body.append("<span id=\"artPrev\">").append(law.name).append(' ').append(numbers.get(at - 1)).append("</span> ");
        if (at < numbers.size() - 1)
            body.append("<span id=\"artNext\">").append(law.name).append(' ').append(numbers.get(at + 1)).append("</span>");
        return page(law.name + " " + number, body.toString());
    }

    private static byte[] nothingFound(String search) {
        return page("Keine Treffer", "<p>Zu «" + escape(search) + "» wurde nichts gefunden.</p>");
    }

    private static String link(String search) {
        return "<a href=\"app_v3.php?g=" + URLEncoder.encode(search, StandardCharsets.UTF_8).replace("+", "%20") + "\">"
            + escape(search) + "</a>";
    }

    private static byte[] page(String title, String body) {
        return ("<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title>"
            + "<style>.clickedURL { background-color: #FFE08A; }</style></head><body><h1>" + escape(title)
            + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] help() {
        return page("Hilfe", "<p>Suche: Abkürzung des Gesetzes, Leerschlag, Artikelnummer, z.B. <b>ZGB 1</b>, dann OK.</p>"
            + "<p>Wischen nach links zeigt den nächsten Artikel, nach rechts den vorherigen.</p>"
            + "<p>Index zeigt alle Artikel des aktuellen Gesetzes. Ein Link übernimmt seine Suche ins Eingabefeld.</p>"
            + "<p>Menü: Sprache (Deutsch, Français, Italiano), Optionen (Quellen: Bund, Kanton Zürich), Hilfe.</p>");
    }

    /** A one-page PDF of the Zurich law with this number, or null. */
    private byte[] pdf(String number) {
        Law law = laws.values().stream().filter(l -> l.number.equals(number)).findFirst().orElse(null);
        if (law == null)
            return null;
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 50 790 Td 14 TL ");
        List<String> lines = new ArrayList<>(List.of(law.name + " (LS " + number + "): " + law.title, ""));
        for (Map.Entry<String, Map<String, String[]>> article : law.articles.entrySet()) {
            String[] text = article.getValue().get("d");
            lines.add("§ " + article.getKey() + " " + text[0]);
            StringBuilder line = new StringBuilder();
            for (String word : text[1].replaceAll("[\\[\\]]", "").split(" ")) {
                if (line.length() + word.length() > 90) {
                    lines.add(line.toString().trim());
                    line.setLength(0);
                }
                line.append(word).append(' ');
            }
            lines.add(line.toString().trim());
            lines.add("");
        }
        for (String line : lines)
            content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        byte[] stream = content.append("ET").toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            "<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1) + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start
            + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }
}
