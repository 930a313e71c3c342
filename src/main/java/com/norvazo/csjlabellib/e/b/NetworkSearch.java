package com.norvazo.csjlabellib.e.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Network search of scanAll: asks port 9100 of every host of this machine's IPv4 subnets for its
 * version, on a small thread pool, and lists the hosts that answer.
 */
final class NetworkSearch {
    private static final int PORT = 9100;
    private static final int THREADS = 32;
    private static final int CONNECT_TIMEOUT = 500;
    private static final int READ_TIMEOUT = 1000;
    // STX v CR LF, the version query of the printer class.
    private static final byte[] VERSION_CMD = {0x02, 0x76, 0x0d, 0x0a};

    private int timeout;
    private long startTime;
    private ExecutorService pool;
    private boolean stopped;
    private final ArrayList<NetworkPrinter> found = new ArrayList<NetworkPrinter>();

    /**
     * Search time in seconds.
     */
    final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Queues one probe per host, each subnet cut to at most a /24 around this machine's address.
     * Returns 0.
     */
    final int start() {
        // Host address to the interface address it was found from, each host once.
        Map<Integer, InterfaceAddress> hosts = new LinkedHashMap<Integer, InterfaceAddress>();
        for (InterfaceAddress ia : localAddresses()) {
            int addr = toInt(ia.getAddress());
            int prefix = Math.max(ia.getNetworkPrefixLength(), 24);
            int size = 1 << (32 - prefix);
            int net = addr & -size;
            // Without network and broadcast addresses, except in /31 and /32.
            int first = size > 2 ? 1 : 0;
            int last = size > 2 ? size - 2 : size - 1;
            for (int n = first; n <= last; n++) {
                if (!hosts.containsKey(net + n)) {
                    hosts.put(net + n, ia);
                }
            }
        }
        this.startTime = System.currentTimeMillis();
        this.pool = Executors.newFixedThreadPool(THREADS);
        for (Map.Entry<Integer, InterfaceAddress> host : hosts.entrySet()) {
            final int addr = host.getKey();
            final InterfaceAddress ia = host.getValue();
            this.pool.execute(new Runnable() {
                @Override
                public void run() {
                    probe(addr, ia);
                }
            });
        }
        this.pool.shutdown();
        return 0;
    }

    /**
     * True while probes are left and the time is not over.
     */
    final boolean isRunning() {
        return !this.pool.isTerminated()
                && System.currentTimeMillis() - this.startTime < this.timeout * 1000L;
    }

    /**
     * Stops the probes. Answers arriving later are not listed.
     */
    final void stop() {
        synchronized (this.found) {
            this.stopped = true;
        }
        if (this.pool != null) {
            this.pool.shutdownNow();
        }
    }

    /**
     * IP addresses that answered. status[0] becomes 0, or 1500 when none did.
     */
    final String[] getIds(int[] status) {
        NetworkPrinter[] entries = getPrinters();
        String[] ids = new String[entries.length];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = entries[n].address;
        }
        status[0] = ids.length > 0 ? 0 : 1500;
        return ids;
    }

    final NetworkPrinter[] getPrinters() {
        synchronized (this.found) {
            return this.found.toArray(new NetworkPrinter[0]);
        }
    }

    /**
     * IPv4 addresses of the interfaces that are up, loopback left out.
     */
    static InterfaceAddress[] localAddresses() {
        ArrayList<InterfaceAddress> list = new ArrayList<InterfaceAddress>();
        try {
            // Android gives null when the machine has no interface.
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all != null && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (ia.getAddress() instanceof Inet4Address && !ia.getAddress().isLoopbackAddress()) {
                        list.add(ia);
                    }
                }
            }
        } catch (SocketException ex) {
            // The interfaces cannot be read: none is listed.
        }
        return list.toArray(new InterfaceAddress[0]);
    }

    /**
     * Sends the version query to one host and lists it if it answers a line ending in CR.
     */
    private void probe(int addr, InterfaceAddress ia) {
        Socket socket = new Socket();
        try {
            InetAddress host = toAddress(addr);
            long sent = System.currentTimeMillis();
            socket.connect(new InetSocketAddress(host, PORT), CONNECT_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            OutputStream out = socket.getOutputStream();
            out.write(VERSION_CMD);
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder reply = new StringBuilder();
            int c = in.read();
            while (c != -1 && c != 0x0d) {
                reply.append((char) c);
                c = in.read();
            }
            if (c != 0x0d || reply.toString().trim().length() == 0) {
                return;
            }
            NetworkPrinter entry = new NetworkPrinter();
            entry.model = reply.toString().trim();
            entry.address = host.getHostAddress();
            entry.hostName = host.getHostName();
            entry.port = String.valueOf(PORT);
            entry.localAddress = ia.getAddress().getHostAddress();
            int prefix = Math.max(ia.getNetworkPrefixLength(), 24);
            entry.subnet = toAddress(addr & -(1 << (32 - prefix))).getHostAddress() + "/" + prefix;
            entry.prefixLength = String.valueOf(ia.getNetworkPrefixLength());
            entry.answerTime = String.valueOf(System.currentTimeMillis() - sent);
            NetworkInterface ni = NetworkInterface.getByInetAddress(ia.getAddress());
            entry.interfaceName = ni != null ? ni.getName() : "";
            synchronized (this.found) {
                if (!this.stopped) {
                    this.found.add(entry);
                }
            }
        } catch (IOException ex) {
            // No printer there.
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
    }

    private static InetAddress toAddress(int addr) throws IOException {
        return InetAddress.getByAddress(new byte[]{
                (byte) (addr >> 24), (byte) (addr >> 16), (byte) (addr >> 8), (byte) addr});
    }

    private static int toInt(InetAddress address) {
        byte[] b = address.getAddress();
        return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
    }
}
