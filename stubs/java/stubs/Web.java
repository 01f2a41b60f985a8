/*
 * Stand-in for the cooperative's site, on this machine: its /wp-admin/admin-ajax.php as Kontrola
 * uses it (action ww_app_stav), over https on 127.0.0.1 port 443. stubs/hosts points
 * druzstvo.example here, and the trust store that build/aapt.sh makes holds its certificate; the
 * pom's argLine sets both. The devices and what waits for each come from stubs/zarizeni.tsv,
 * read on every request.
 */
package stubs;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class Web {
    public static final String AJAX = "/wp-admin/admin-ajax.php";
    private static final char[] HESLO = "stubstub".toCharArray();
    private static final Path ZARIZENI = Path.of("stubs/zarizeni.tsv");
    /** The kinds of items waiting, in the file's order: the line of text and the page for them. */
    private static final String[][] DRUHY = {
            {"Klienti ke schválení", "/muj-ucet/klienti/"},
            {"Platby v čekárně výplat", "/muj-ucet/vyplaty/"},
            {"Rozhodnutí k podpisu", "/muj-ucet/podpisy/"}};

    private static HttpContext ajax;

    private Web() {}

    /** Starts the site, once; gives its admin-ajax.php. */
    public static synchronized HttpContext spust() throws Exception {
        if (ajax != null) return ajax;
        KeyStore klice = KeyStore.getInstance("PKCS12");
        try (InputStream vstup = Files.newInputStream(Path.of("target/stub/server.p12"))) {
            klice.load(vstup, HESLO);
        }
        KeyManagerFactory spravce = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        spravce.init(klice, HESLO);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(spravce.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ajax = server.createContext(AJAX, Web::ajax);
        server.start();
        return ajax;
    }

    private static void ajax(HttpExchange vymena) throws IOException {
        try {
            Map<String, String> pole = formular(vymena.getRequestURI().getRawQuery());
            pole.putAll(formular(new String(vymena.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // admin-ajax answers an action that nothing handles with "0" and 400.
            if (!"ww_app_stav".equals(pole.get("action"))) {
                odpovez(vymena, 400, "0");
                return;
            }
            JSONObject data = stav(pole.get("id"), pole.get("token"));
            odpovez(vymena, 200, new JSONObject().put("success", true).put("data", data).toString());
        } catch (Exception e) {
            odpovez(vymena, 500, "");
        }
    }

    /** "zrusit" for an unknown device or a wrong token, else "upozorneni" when anything waits. */
    static JSONObject stav(String id, String token) throws IOException, JSONException {
        for (String radek : Files.readAllLines(ZARIZENI, StandardCharsets.UTF_8)) {
            String[] s = radek.split("\t");
            if (radek.startsWith("#") || s.length < 2 + DRUHY.length || !s[0].equals(id)) continue;
            if (!s[1].equals(token)) break;
            StringBuilder text = new StringBuilder();
            String adresa = null;
            int celkem = 0;
            for (int i = 0; i < DRUHY.length; i++) {
                int pocet = Integer.parseInt(s[2 + i].trim());
                if (pocet <= 0) continue;
                if (adresa == null) adresa = DRUHY[i][1];
                text.append(text.length() > 0 ? "\n" : "").append(DRUHY[i][0]).append(": ").append(pocet);
                celkem += pocet;
            }
            if (celkem == 0) return new JSONObject();
            return new JSONObject().put("upozorneni", new JSONObject()
                    .put("t", "Čeká na vyřízení").put("b", text.toString())
                    .put("u", "https://druzstvo.example" + adresa)
                    .put("n", celkem));
        }
        return new JSONObject().put("zrusit", true);
    }

    private static Map<String, String> formular(String text) {
        Map<String, String> pole = new HashMap<>();
        if (text == null) return pole;
        for (String par : text.split("&")) {
            int rovna = par.indexOf('=');
            if (rovna > 0)
                pole.put(URLDecoder.decode(par.substring(0, rovna), StandardCharsets.UTF_8),
                        URLDecoder.decode(par.substring(rovna + 1), StandardCharsets.UTF_8));
        }
        return pole;
    }

    private static void odpovez(HttpExchange vymena, int kod, String telo) throws IOException {
        byte[] bajty = telo.getBytes(StandardCharsets.UTF_8);
        // Every answer here, including the "0" for an unhandled action and the empty 500, is
        // labelled application/json. WordPress's admin-ajax sends its "0" as text/html, and only
        // replies built with its JSON helpers carry application/json.
        vymena.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        vymena.sendResponseHeaders(kod, bajty.length == 0 ? -1 : bajty.length);
        try (OutputStream vystup = vymena.getResponseBody()) {
            vystup.write(bajty);
        }
    }
}
