package stubhost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/**
 * Stand-in for the game server that runs the TrollAC server side, with its own coding of the payloads,
 * and for the server owner's anti-cheat website.
 */
public final class Server {
    private Server() {}

    /** Sends a trollac:challenge of nine fields, "-" for an empty one, to the client. */
    static void challenge(String[] fields) {
        class_2540 buf = new class_2540();
        for (int i = 0; i < 9; i++) {
            String f = fields[i].equals("-") ? "" : fields[i];
            if (i == 2) buf.method_52964(Boolean.parseBoolean(f));
            else buf.method_10814(f);
        }
        ClientPlayNetworking.receive(class_2960.method_60655("trollac", "challenge"), buf.bytes());
    }

    /** A payload from the client: prints each trollac:attest. */
    public static void receive(class_2960 id, byte[] bytes) {
        if (!id.toString().equals("trollac:attest")) {
            System.out.println("server: unknown payload " + id);
            return;
        }
        class_2540 buf = new class_2540(bytes);
        String nonce = buf.method_10800(64);
        String version = buf.method_10800(32);
        String mods = buf.method_10800(16_000);
        String findings = buf.method_10800(8_000);
        System.out.println("server: attest nonce=" + nonce + " modVersion=" + version + " jarProof=" + buf.method_10800(64));
        mods.lines().forEach(m -> System.out.println("server: mod " + m));
        findings.lines().forEach(f -> System.out.println("server: finding " + f));
        System.out.println("server: end of attest");
    }

    /** A command packet from the client. */
    public static void command(String command) { System.out.println("server: command " + command); }

    /** Serves the files of site on the loopback address (GET) and prints what is posted to it. */
    static String website(int port, Path site) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            byte[] out = "ok\n".getBytes(StandardCharsets.UTF_8);
            int code = 200;
            if (ex.getRequestMethod().equals("POST")) {
                System.out.println("website: " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else {
                Path file = site.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
                if (file.startsWith(site) && Files.isRegularFile(file)) out = Files.readAllBytes(file);
                else code = 404;
            }
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        http.start();
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort() + "/";
    }
}
