package p2pclient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * The client's window: it holds the progress bar and starts one downloadThread over the peers
 * given on the command line.
 */
public class ClientUI {

        /**
         * The remote path's bytes as the peer reads them.
         */
        static byte[] toBytes(String path) {
            return path.getBytes(StandardCharsets.UTF_8);
        }

        public static void main(String[] args) throws UnknownHostException {
            if (args.length < 4 || args.length % 2 != 0) {
                System.out.println("Usage: java p2pclient.ClientUI <save as> <size in bytes> <peer> <remote path> [<peer> <remote path> ...]");
                return;
            }
            // Peers are tried in the order given
            Map<InetAddress, String> peers = new LinkedHashMap<>();
            for (int i = 2; i < args.length; i += 2) {
                peers.put(InetAddress.getByName(args[i]), args[i + 1]);
            }
            JProgressBar progressBar = new JProgressBar(0, 100);
            JFrame frame = new JFrame("P2P Client");
            frame.add(progressBar);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
            new downloadThread(progressBar, peers.entrySet().iterator(), args[0],
                    Float.parseFloat(args[1])).start();
        }

    }
