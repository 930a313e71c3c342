// A stand-in for the network label printer (a device), for the tests and the app's start. It answers
// DPL's status query (SOH A) and version query (STX v); every other byte it gets is the job it
// printed, kept in one file per connection.

package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PrinterStub {
    /** The version line; checkFirmwareVersion wants two letters, four digits, two more. */
    static final String VERSION = "AB1234CD";

    /** The eight status flags (Y or N) sent back for SOH A. */
    public volatile String status = "NNNNNNNN";
    /** The port listened on (useful when 0 was asked for). */
    public final int port;

    private final ServerSocket server;
    private final File dir;
    private final List<File> jobs = new ArrayList<>();

    private PrinterStub(InetSocketAddress address, File dir) throws IOException {
        server = new ServerSocket();
        server.bind(address);
        port = server.getLocalPort();
        this.dir = dir;
        dir.mkdirs();
        Thread t = new Thread(this::acceptLoop, "PrinterStub");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Listens on address; the jobs go to a new temporary folder.
     */
    public static PrinterStub start(InetSocketAddress address) throws IOException {
        return new PrinterStub(address, Files.createTempDirectory("printed-jobs").toFile());
    }

    /**
     * The jobs printed so far, in order, read as UTF-8.
     */
    public synchronized List<String> jobs() {
        List<String> out = new ArrayList<>();
        try {
            for (File f : jobs) {
                out.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /**
     * Stops listening.
     */
    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "PrinterStub-connection");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // stopped
        }
    }

    private void serve(Socket s) {
        OutputStream job = null;
        try (s; InputStream in = new BufferedInputStream(s.getInputStream())) {
            OutputStream out = s.getOutputStream();
            boolean afterQuery = false;
            for (int b; (b = in.read()) >= 0; ) {
                // The CR LF that ends a query belongs to it.
                if (afterQuery && (b == '\r' || b == '\n')) {
                    continue;
                }
                afterQuery = false;
                int next = b == 1 || b == 2 ? in.read() : -1;
                String answer = b == 1 && next == 'A' ? status : b == 2 && next == 'v' ? VERSION : null;
                if (answer != null) {
                    // What came before is on disk before the printer answers.
                    if (job != null) {
                        job.flush();
                    }
                    out.write((answer + "\r").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    afterQuery = true;
                    continue;
                }
                if (job == null) {
                    job = new BufferedOutputStream(new FileOutputStream(newJob()));
                }
                job.write(b);
                if (next >= 0) {
                    job.write(next);
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            try {
                if (job != null) {
                    job.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private synchronized File newJob() {
        File f = new File(dir, "job-" + (jobs.size() + 1) + ".dpl");
        jobs.add(f);
        System.out.println("PrinterStub printed " + f);
        return f;
    }
}
