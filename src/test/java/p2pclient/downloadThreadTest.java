/*
 * Tests downloadThread against a local peer that answers one request. Each test may first write
 * download-location.txt holding a folder followed by "|". It then runs the thread on the test
 * thread and checks where the 5000 bytes were saved and the progress bar's value. The peer thread
 * records the path it was asked for, and cleanup deletes the location file and the download
 * folder.
 */
package p2pclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class downloadThreadTest {
        /**
         * Read from the working directory, so every test deletes it afterwards.
         */
        static final File LOCATION = new File("download-location.txt");
        static final File FOLDER = new File("target/downloads");
        static final String REMOTE = "/shared/file.bin";
        /**
         * Seeded with Random(1) in makeFolder, so each run sends the same bytes; the length, 5000,
         * is also the size handed to downloadThread.
         */
        byte[] data = new byte[5000];
        /**
         * Set on the peer thread and read only after peer.join().
         */
        String pathArrived;

        @Before
        public void makeFolder() {
            new Random(1).nextBytes(data);
            FOLDER.mkdirs();
        }

        @After
        public void removeWhatWasMade() {
            LOCATION.delete();
            // listFiles needs the folder to exist, which makeFolder ensures; only direct children
            // are removed before the folder itself.
            for (File f : FOLDER.listFiles()) {
                f.delete();
            }
            FOLDER.delete();
        }

        /**
         * Runs a downloadThread over the given peers, as ClientUI joins it, while a peer on
         * 127.0.0.1 port 5555 answers one request with the data.
         */
        JProgressBar download(String saveAs, String... peers) throws Exception {
            ServerSocket server = new ServerSocket(5555, 1, InetAddress.getByName("127.0.0.1"));
            // If nothing connects within five seconds, accept throws, the stack trace is printed
            // and the path assertion then fails.
            server.setSoTimeout(5000);
            Thread peer = new Thread(() -> {
                // Closing the server as well frees port 5555 for the next test.
                try (server; Socket client = server.accept()) {
                    ObjectInputStream in = new ObjectInputStream(client.getInputStream());
                    // The length arrives as an int through the object stream, then the UTF-8 path
                    // bytes from the raw stream.
                    pathArrived = new String(client.getInputStream().readNBytes(in.readInt()),
                            StandardCharsets.UTF_8);
                    client.getOutputStream().write(data);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            });
            peer.start();
            Map<InetAddress, String> map = new LinkedHashMap<>();
            for (String p : peers) {
                map.put(InetAddress.getByName(p), REMOTE);
            }
            JProgressBar bar = new JProgressBar(0, 100);
            // run() instead of start() finishes the download before the assertions.
            new downloadThread(bar, map.entrySet().iterator(), saveAs, data.length).run();
            peer.join();
            assertEquals(REMOTE, pathArrived);
            return bar;
        }

        byte[] saved(String name) throws Exception {
            return Files.readAllBytes(new File(name).toPath());
        }

        @Test
        public void downloadsWholeFileIntoFolder() throws Exception {
            Files.writeString(LOCATION.toPath(), "target/downloads|");
            JProgressBar bar = download("copy.bin", "127.0.0.1");
            assertArrayEquals(data, saved("target/downloads/copy.bin"));
            assertEquals(100, bar.getValue());
        }

        @Test
        public void keepsNameLeavingFolderInsideIt() throws Exception {
            Files.writeString(LOCATION.toPath(), "target/downloads|");
            // The file ends up as x.txt inside the folder, and nothing is written to target.
            download("../x.txt", "127.0.0.1");
            assertArrayEquals(data, saved("target/downloads/x.txt"));
            assertFalse(new File("target/x.txt").exists());
        }

        @Test
        public void stopsWithoutFileWhenFolderIsMissing() throws Exception {
            Files.writeString(LOCATION.toPath(), "target/downloads/missing|");
            // The peer still gets the request, since download asserts the path, yet no folder is
            // created.
            download("copy.bin", "127.0.0.1");
            assertFalse(new File("target/downloads/missing").exists());
        }

        @Test
        public void savesRelativeToWorkingDirectoryWithoutLocation() throws Exception {
            download("target/downloads/plain.bin", "127.0.0.1");
            assertArrayEquals(data, saved("target/downloads/plain.bin"));
        }

        @Test
        public void triesNextPeerWhenOneRefuses() throws Exception {
            download("target/downloads/copy.bin", "127.0.0.2", "127.0.0.1");
            assertArrayEquals(data, saved("target/downloads/copy.bin"));
        }
    }
