package com.norvazo.csjlabellib.comm;

import java.io.IOException;

/**
 * One open link to a printer, over a socket's streams or a USB interface.
 */
public final class PrinterConnection {
    /**
     * The link itself; its state is 1 while open and 0 once closed.
     */
    public final Port port;

    PrinterConnection(Port port) {
        this.port = port;
    }

    public abstract static class Port {
        private volatile int state = 1;

        public int getState() {
            return state;
        }

        abstract void write(byte[] bytes) throws IOException;

        /**
         * Reads what has arrived, without waiting for more; 0 when nothing has.
         */
        abstract int read(byte[] buf) throws IOException;

        void close() throws IOException {
            state = 0;
        }
    }

    /**
     * Drops whatever the printer sent that was not read yet.
     */
    public void clearBuffer() throws CommException {
        byte[] buf = new byte[64];
        while (read(buf) > 0) {
        }
    }

    public void write(byte[] bytes) throws CommException {
        try {
            port.write(bytes);
        } catch (IOException e) {
            throw new CommException(1010, e);
        }
    }

    public int read(byte[] buf) throws CommException {
        try {
            return port.read(buf);
        } catch (IOException e) {
            throw new CommException(1010, e);
        }
    }

    public void close() throws CommException {
        try {
            port.close();
        } catch (IOException e) {
            throw new CommException(1010, e);
        }
    }
}
