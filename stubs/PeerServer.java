// Stand-in for a peer of the network, not part of the client: it serves this machine's files on
// port 5555, one connection at a time, to requests framed as downloadThread frames them.
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PeerServer {

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(5555)) {
            System.out.println("Peer listening on port 5555");
            while (true) {
                try (Socket client = server.accept()) {
                    // The stream header and the int length, then the raw path bytes
                    ObjectInputStream in = new ObjectInputStream(client.getInputStream());
                    byte[] path = client.getInputStream().readNBytes(in.readInt());
                    String filePath = new String(path, StandardCharsets.UTF_8);
                    System.out.println("Sending " + filePath);
                    Files.copy(Paths.get(filePath), client.getOutputStream());
                } catch (IOException ex) {
                    System.out.println("Request failed: " + ex);
                }
            }
        }
    }
}
