/*
 * Downloads one file from whichever peer can deliver it first, showing progress in a Swing
 * progress bar. The constructor works out the local target path from the first '|'-separated field
 * of download-location.txt and keeps that path inside the chosen folder. run walks the peer
 * entries in order, sends each peer the requested path on port 5555, and streams the reply into
 * the local file. It stops at the first peer whose stream is read to its end, and shows one error
 * dialog only if no peer got that far.
 */
package p2pclient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.UIManager;

import p2p.ReadTextFile;

class downloadThread extends Thread {
        JProgressBar progressBar;
        /**
         * Each entry is expected to map an InetAddress key to a String path on that peer; run
         * casts both, so other types throw ClassCastException.
         */
        Iterator entryIter;
        /**
         * key, value, peerIP and filePath are overwritten for every peer tried and end up holding
         * the last entry read.
         */
        Object key;
        Object value;
        InetAddress peerIP;
        String filePath;
        /**
         * The expected byte count, used only to turn bytes received into a progress percentage.
         */
        float myFileSize;
        String myFileName;

        downloadThread(JProgressBar iprogressBar, Iterator ientryIter,
                String localFileName, float fileSize) {
            progressBar = iprogressBar;
            entryIter = ientryIter;
            myFileName = localFileName;
            myFileSize = fileSize;
            String[] downloadFolder = null;
            try {
                File downloadLocationFile = new File(
                        "download-location.txt");
                ReadTextFile getDownloadLocation = new ReadTextFile();
                downloadFolder = getDownloadLocation.getContents(
                        downloadLocationFile).split("\\|");
            } catch (Exception ex) {
                // Any failure reading the location file leaves downloadFolder null, so the file
                // name is used as given, relative to the working directory.
                System.out.println("It seems you have not selected any downloads folder yet.");
            }
            String folder = "";
            String separator = "";
            if (downloadFolder != null && !downloadFolder[0].equals("")) {
                folder = downloadFolder[0];
                String OS = UIManager.getSystemLookAndFeelClassName();
                // The system look-and-feel class name is the only signal used to pick the path
                // separator; every other platform gets '/'.
                if (OS.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
                    separator = "\\";
                } else {
                    separator = "/";
                }
                myFileName = folder + separator + myFileName;
            }
            if (!isInside(new File(folder.equals("") ? "." : folder),
                    new File(myFileName))) {
                myFileName = folder + separator
                        + new File(localFileName).getName();
            }
        }

        private static boolean isInside(File base, File target) {
            try {
                String basePath = base.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                // Without the trailing separator, base /dl would wrongly accept /dl2/x.txt as a
                // prefix match.
                if (!basePath.endsWith(File.separator)) {
                    basePath = basePath + File.separator;
                }
                return targetPath.startsWith(basePath);
            } catch (IOException ex) {
                // A path that can't be resolved is treated as outside, so the caller falls back to
                // the bare file name.
                return false;
            }
        }

        /**
         * Closes the connection to a peer, which closes its streams too.
         */
        private static void closeConnection(Socket connection) {
            try {
                connection.close();
            } catch (IOException ex) {
                Logger.getLogger(ClientUI.class.getName()).log(
                        Level.SEVERE, null, ex);
            }
        }

        @Override
        public void run() {
            boolean downloaded = false;
            byte[] bytearray = null;
            // Try each peer that has the file until one download completes
            while (downloaded == false && entryIter.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIter.next();
                key = entry.getKey();
                value = entry.getValue();
                peerIP = (InetAddress) key;
                filePath = (String) value;
                File downfile = new File(myFileName);
                Socket clientconnection = null;
                try {
                    // A peer that can't be reached is skipped and the next one is tried
                    clientconnection = new Socket(peerIP, 5555);
                } catch (IOException ex) {
                    continue;
                }
                OutputStream out = null;
                InputStream in = null;
                try {
                    in = clientconnection.getInputStream();
                    out = clientconnection.getOutputStream();
                    // The ObjectOutputStream framing carries the length, and it is flushed before
                    // the raw path bytes go straight to out, so the peer reads the int before the
                    // path.
                    ObjectOutputStream objectOut = new ObjectOutputStream(
                            out);
                    bytearray = ClientUI.toBytes(filePath);
                    int size = bytearray.length;
                    objectOut.writeInt(size);
                    objectOut.flush();
                    out.write(bytearray);
                    out.flush();
                } catch (IOException ex) {
                    Logger.getLogger(ClientUI.class.getName()).log(
                            Level.SEVERE, null, ex);
                    // The request did not reach this peer, so the next one is tried
                    closeConnection(clientconnection);
                    continue;
                }
                byte[] buffer = new byte[1024];
                BufferedOutputStream buffout = null;
                try {
                    // FileOutputStream truncates the file, so each peer tried starts the local
                    // copy over from empty.
                    buffout = new BufferedOutputStream(
                            new FileOutputStream(downfile));
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(ClientUI.class.getName()).log(
                            Level.SEVERE, null, ex);
                    // No peer can help when the local file can't be made
                    closeConnection(clientconnection);
                    // Returning here skips the error dialog at the end, so only the log records
                    // this case.
                    return;
                }
                int num;
                float counter = 0;
                progressBar.setValue(0);
                progressBar.setStringPainted(true);
                System.out.println("Downloading...");
                try {
                    while ((num = in.read(buffer)) != -1) {
                        buffout.write(buffer, 0, num);
                        counter += num;
                        // With myFileSize 2048, reading 1024 bytes gives counter 1024 and a bar
                        // value of 50.
                        int x = (int) ((counter / myFileSize) * 100);
                        progressBar.setValue(x);
                    }
                    System.out.println("File downloaded");
                    // Completion means only that the peer closed its stream; the byte count is not
                    // compared with myFileSize.
                    downloaded = true;
                } catch (IOException ex) {
                    Logger.getLogger(ClientUI.class.getName()).log(
                            Level.SEVERE, null, ex);
                }
                try {
                    buffout.close();
                    // Closing a socket's input or output stream also closes the socket itself.
                    in.close();
                    out.close();
                } catch (IOException ex) {
                    Logger.getLogger(ClientUI.class.getName()).log(
                            Level.SEVERE, null, ex);
                    closeConnection(clientconnection);
                }
            }
            // The error comes once, when every peer was tried and none completed
            if (downloaded == false) {
                System.out.println("Peer(s) not available right now, or socket configuration is wrong. Please try again later.");
                JOptionPane.showMessageDialog(null,
                        "Peer(s) not available right now, or socket configuration is wrong. Please try again later.",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }

    }
