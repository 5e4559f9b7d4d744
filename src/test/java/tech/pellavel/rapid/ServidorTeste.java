/*
 * Starts one HTTP server on a free loopback port, publishes its base address in the rapid.url
 * system property, records every incoming request as a Pedido, and answers from a table of canned
 * replies keyed by method and path. A test first calls unico(), which builds the server once per
 * JVM and clears both the request log and the replies. It then registers replies with responder
 * and inspects or waits for requests with pedido, quantos and esperar. esperarQue polls while
 * idling the Robolectric main looper, so results that background threads post there are delivered
 * during the wait.
 */
package tech.pellavel.rapid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * O servidor HTTP dos testes em 127.0.0.1, alcançado pela propriedade rapid.url. Guarda cada
 * pedido e responde o que o teste mandou para aquele método e caminho (404 sem nada).
 */
final class ServidorTeste {

    /**
     * One recorded request: consulta is the raw query string and autorizacao the first
     * Authorization header, each null when the request has none.
     */
    static final class Pedido {
        final String metodo, caminho, consulta, autorizacao, corpo;

        Pedido(String metodo, String caminho, String consulta, String autorizacao, String corpo) {
            this.metodo = metodo;
            this.caminho = caminho;
            this.consulta = consulta;
            this.autorizacao = autorizacao;
            this.corpo = corpo;
        }
    }

    private static ServidorTeste unico;

    /**
     * The server's handler thread appends here while the test thread iterates, which is why a
     * copy-on-write list is used.
     */
    final List<Pedido> pedidos = new CopyOnWriteArrayList<>();
    /**
     * Key is method, a space and path, e.g. "POST /api/x"; value is {Integer status, String body}.
     */
    private final Map<String, Object[]> respostas = new ConcurrentHashMap<>();

    private ServidorTeste() throws IOException {
        // Port 0 lets the system choose a free port, so parallel JVMs do not collide; backlog 0
        // means the default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", troca -> {
            String metodo = troca.getRequestMethod(), caminho = troca.getRequestURI().getPath();
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            pedidos.add(new Pedido(metodo, caminho, troca.getRequestURI().getRawQuery(),
                    troca.getRequestHeaders().getFirst("Authorization"), corpo));
            // A request with no registered reply gets 404 with an empty body.
            Object[] r = respostas.getOrDefault(metodo + " " + caminho, new Object[]{404, ""});
            byte[] saida = ((String) r[1]).getBytes(StandardCharsets.UTF_8);
            // Length -1 tells HttpServer there is no body, so an empty reply sends no content;
            // "ok" would send length 2.
            troca.sendResponseHeaders((Integer) r[0], saida.length == 0 ? -1 : saida.length);
            try (OutputStream o = troca.getResponseBody()) {
                o.write(saida);
            }
        });
        http.start();
        // Read only after start so the chosen port is known; since the server is built once, the
        // property keeps this value for the whole JVM.
        System.setProperty("rapid.url", "http://127.0.0.1:" + http.getAddress().getPort());
    }

    /** Um servidor por JVM de teste; a MainActivity guarda o endereço quando carrega. */
    static synchronized ServidorTeste unico() {
        try {
            if (unico == null) unico = new ServidorTeste();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Clearing on every call gives each test an empty log and no replies while reusing the
        // same server and port.
        unico.pedidos.clear();
        unico.respostas.clear();
        return unico;
    }

    void responder(String metodo, String caminho, int status, String corpo) {
        respostas.put(metodo + " " + caminho, new Object[]{status, corpo});
    }

    Pedido pedido(String metodo, String caminho) {
        // Returns the earliest matching request in arrival order, or null when none has arrived.
        for (Pedido p : pedidos) if (p.metodo.equals(metodo) && p.caminho.equals(caminho)) return p;
        return null;
    }

    /** Quantos pedidos chegaram a esse caminho. */
    long quantos(String caminho) {
        return pedidos.stream().filter(p -> p.caminho.equals(caminho)).count();
    }

    /** Espera o pedido chegar, rodando o looper principal enquanto isso. */
    Pedido esperar(String metodo, String caminho) {
        esperarQue(() -> pedido(metodo, caminho) != null);
        // Looked up again after the wait because esperarQue returns nothing.
        return pedido(metodo, caminho);
    }

    /** Roda o looper principal até a condição valer (threads de fundo postam nele); 5 s no máximo. */
    static void esperarQue(BooleanSupplier condicao) {
        long fim = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs tasks already posted to the main looper before testing the condition, so
            // callbacks from background threads count.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.getAsBoolean()) return;
            // fail throws AssertionError, which is what ends the loop on timeout.
            if (System.currentTimeMillis() > fim) fail("A condição não aconteceu em 5 s");
            try {
                // Short pause between polls gives the server and background threads time to
                // progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
