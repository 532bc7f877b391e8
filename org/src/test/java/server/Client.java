package server;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A web page's side: a WebSocket client of the service, which ChatServer's main starts once for
 * the tests, with its first port taken.
 */
public class Client extends WebSocketClient {

    static ServerSocket taken;
    static int port;
    BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    String greeting;

    Client() {
        super(URI.create("ws://localhost:" + port));
    }

    public static synchronized Client open() throws Exception {
        if (port == 0) {
            taken = new ServerSocket(0);
            ServerSocket free = new ServerSocket(0);
            port = free.getLocalPort();
            free.close();
            ChatServer.ports = new int[] { taken.getLocalPort(), port };
            ChatServer.main(new String[0]);
        }
        for (int i = 0; i < 100; i++) {
            Client client = new Client();
            if (client.connectBlocking()) {
                client.greeting = client.answers.poll(10, TimeUnit.SECONDS);
                return client;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the service did not start");
    }

    /** Sends a request of key=value lines; returns the answer. */
    public String request(String... keysAndValues) throws Exception {
        ask(keysAndValues);
        return answer();
    }

    /** Sends a request of key=value lines, whose answer comes once the dialog is done. */
    public void ask(String... keysAndValues) {
        StringBuilder request = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]).append('\n');
        }
        send(request.toString());
    }

    public String answer() throws Exception {
        return answers.poll(120, TimeUnit.SECONDS);
    }

    public void onOpen(ServerHandshake handshake) {
    }

    public void onMessage(String message) {
        answers.add(message);
    }

    public void onClose(int code, String reason, boolean remote) {
    }

    public void onError(Exception ex) {
    }
}
