package server;

import java.awt.BorderLayout;
import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The service's window: a console that shows a line for each event of the server.
 */
public class ServerUI extends JFrame {

    JTextArea consoleArea = new JTextArea(15, 50);

    public ServerUI() {
        super("Security service");
        consoleArea.setEditable(false);
        getContentPane().add(new JScrollPane(consoleArea), BorderLayout.CENTER);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pack();
    }

    public void println(String line) {
        System.out.println(line);
        consoleArea.append(line + "\n");
    }

    /**
     * Starts the server again on another port, after the last one failed.
     */
    public void restartServer(int port) {
        try {
            println("Starting server in port " + port);
            new ChatServer(port, this).start();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        }
    }
}
