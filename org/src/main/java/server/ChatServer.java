/*
 * Runs a WebSocket server that greets each new connection with a status text, hands every text
 * message to emsignerParser and sends the returned string back to the sender, and logs events to a
 * ServerUI window. main starts it on the first entry of ports. When an error arrives with no
 * connection, closeUI asks the window to restart on the next port, up to a fixed number of tries,
 * and then shows an error dialog and exits.
 */
package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;

import org.dalvetix.emsignerParser;
import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ChatServer extends WebSocketServer {

    /**
     * Static count of failed starts; closeUI increments it and then uses it to index ports, so
     * ports[0] is used only for the first start.
     */
    static int attempts = 0;
    /**
     * Candidate ports, used in order: the first at startup, then one more for each failed start.
     */
    static int[] ports = {8080, 1645, 1812, 2083, 2948};
    ServerUI console;
    int portNumber;
	
    static String version = "1.2";

    public ChatServer( int port, ServerUI parent ) throws UnknownHostException {
        super( new InetSocketAddress( port ) );
        console = parent;
        portNumber = port;
    }

    public ChatServer( InetSocketAddress address ) {
            super( address );
    }

    @Override
    public void onOpen( WebSocket conn, ClientHandshake handshake ) {
       // Three newline-separated key = value lines; on the first port this reads status = success,
       // port = 8080, version = 1.2.
       String status="status = success\nport = "+portNumber+"\n"+"version = "+version;
	   conn.send( status );
       console.println(conn.getRemoteSocketAddress().getAddress().getHostAddress() + " connected to the server" );
    }


    @Override
    public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
               console.println( conn + " disconnected from server." );
    }

    @Override
    public void onMessage( WebSocket conn, String message ) {
		// A fresh parser is made for each message, so no parser state carries between messages or
		// connections.
		emsignerParser signer = new emsignerParser();
		String out = signer.ParseRequest(message);
		conn.send(out);
	}
    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
}

    public void onFragment(WebSocket conn, Framedata fragment){
       console.println( "received fragment: " + fragment );
    }

    public static void main( String[] args ) throws InterruptedException ,IOException {
			        ServerUI console = new ServerUI();
			        console.setVisible( true );
			        new ChatServer( ports[0], console ).start();
			    }


    @Override
    public void onError( WebSocket conn, Exception ex ) {
            ex.printStackTrace();
            // An error tied to a connection is only logged; one with no connection, such as the
            // listen socket failing to bind, starts the port retry.
            if( conn != null ) {
			        console.println("some errors like port binding failed may not be assignable to a specific websocket");
            } else {
                    closeUI();
            }
            // some errors like port binding failed may not be assignable to a specific websocket
    }
	
	public void closeUI(){
		try{
	// Trace: attempts 0 moves to ports[1], and so on up to attempts 3 moving to ports[4]; at
	// attempts 4 the index becomes 5, past the five ports, so the catch block shows the dialog and
	// exits.
	if(attempts<=4){
		System.out.println("Failed to start server in port "+portNumber);
		attempts++;
		console.restartServer(ports[attempts]);
	}
	else{
		JOptionPane.showMessageDialog(console, "Failed to start emSigner service", "emSigner", JOptionPane.ERROR_MESSAGE);
		System.exit(0);
	}
		}
		catch(ArrayIndexOutOfBoundsException ex)
        {  // Catch exception if any
		   JOptionPane.showMessageDialog(console, "Failed to start emSigner service", "emSigner", JOptionPane.ERROR_MESSAGE);
		   System.exit(0);
          }
	}
}
