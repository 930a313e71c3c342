/*
 * Wraps a label printer reached over USB, TCP or Bluetooth. Each connect method validates its
 * target, then opens a link through ConnectionFactory with openConnection and accepts the printer
 * only if checkFirmwareVersion reads a well-formed version reply. After that, send writes raw
 * command bytes and updateStatus polls an eight-character Y/N status line that readStatusResponse
 * fetches, folding it into statusBits. The connect and receive paths record a detail code in
 * errorCode that getErrorMessage turns into text; close polls status once more before dropping the
 * link.
 */
package com.norvazo.csjlabellib.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.norvazo.csjlabellib.comm.CommException;
import com.norvazo.csjlabellib.comm.ConnectionFactory;
import com.norvazo.csjlabellib.comm.PrinterConnection;
import com.norvazo.csjlabellib.comm.PrinterException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LabelPrinter {
    private static final String CHARCODE_SHIFTJIS = "shift_jis";
    private static final String CHARCODE_UTF8 = "utf-8";
    /**
     * Snapshot of the JVM's charsets, taken once at class load and shared by every instance for
     * alias lookup.
     */
    private static SortedMap<String, Charset> charsets = Charset.availableCharsets();

    /**
     * Lowercased aliases of the Shift_JIS charset, filled by initCharsetAliases in the
     * constructor.
     */
    private ArrayList<String> shiftJisAliases;
    private ArrayList<String> utf8Aliases;

    /**
     * Decoded printer status flags, bits 0x80 down to 0x02; updateStatus sets or clears them and
     * getStatusBits reads them, bit 0x01 is never touched.
     */
    private int statusBits;

    /**
     * Null until a connect method succeeds and again after close; every read and write goes
     * through this one link.
     */
    private PrinterConnection connection;
    /**
     * Detail code for the last connect or receive failure; only openConnection resets it to 0, so
     * it stays in place until the next connect attempt.
     */
    private int errorCode;

    public LabelPrinter() {
        shiftJisAliases = new ArrayList<String>();
        utf8Aliases = new ArrayList<String>();

        statusBits = 0;
        connection = null;
        errorCode = 0;

        initCharsetAliases();
    }

    /**
     * Writes the status request and waits up to two seconds for the reply; on success, copies the
     * 9 bytes from the first 'Y' or 'N' onward into statBuf[0] and returns 0, otherwise returns
     * 1104.
     */
    private int readStatusResponse( byte[][] statBuf )
            throws PrinterException {
        int[]       rpos = { 0 };
        byte[]      buf = new byte[ 64 ];
        byte[]      resBuf = new byte[ 64 ];
        byte[]      statusCmd = { 0x01, 0x41, 0x0d, 0x0a };
        boolean     read_done = false;
        int         retval = 0;
        boolean     prefixcheck = false;
        int         prefix = rpos[0];

        try {
            // Stale bytes are dropped before the request, so the reply scan starts with this
            // command's answer.
            connection.clearBuffer();
            connection.write( statusCmd );
        } catch( Exception e ) {
            throw new PrinterException( "The device can not perform the requested operation.", ( byte )0 );
        }

        // Gives the printer time to answer before the first read.
        pause50ms();

        // Try to read until acceptable responce recieved or timeout. ////////
        long endtime = System.currentTimeMillis() + 2000;
        while( 0 < endtime - System.currentTimeMillis() ) {
            int     readed = 0;
            try {
                readed = connection.read( buf );
                // Reads pile up in resBuf at rpos[0], because a reply may arrive split across
                // several reads.
                System.arraycopy( buf, 0, resBuf, rpos[ 0 ], readed );
                // A failing read is ignored; the loop keeps polling until the deadline.
                rpos[ 0 ] += readed;
            } catch( Exception e ) {
            }
            if( 0 < rpos[ 0 ] ) {
                if( ( ! prefixcheck ) ) {
                    // Leading bytes before the first 'Y' or 'N' are skipped; prefix marks where
                    // the status text starts.
                    for( int i = 0; i < rpos[ 0 ]; i++ ) {
                        if( resBuf[ i ] == 'Y' || resBuf[ i ] == 'N' ) {
                            prefixcheck = true;
                            prefix = i;
                            break;
                        }
                    }
                }
                if( prefixcheck ) {
                    // Find 0x0D
                    int     recvlen = 0;
                    // recvlen counts bytes from prefix inclusive, so a CR only ends the reply as
                    // the ninth byte or later: for "YNNNNNNN\r" with prefix 0, the CR at index 8
                    // gives recvlen 9.
                    for( int j = prefix; j < rpos[ 0 ]; j++ ) {
                        recvlen++;
                        if( resBuf[ j ] == 0x0D &&
                                9 <= recvlen ) {
                            read_done = true;
                            break;
                        }
                    }
                }
            }
            if( read_done ) {
                break;
            }
        }
        if( read_done ) {
            // copy response buffer ////////
            System.arraycopy(
                    resBuf, prefix,
                    statBuf[ 0 ], 0, 9 );
        } else {
            retval = 1104;
        }

        return retval;
    }

    /**
     * Keeps calling ConnectionFactory until one attempt succeeds or the timeout in milliseconds
     * runs out. timeout -1 retries forever with 10000 ms per attempt. On failure it throws the
     * exception mapped from the last attempt.
     */
    private void openConnection( int timeout,int type,String id,int port,Context cntxt,UsbDevice device )
            throws PrinterException {
        int     rtry_timeout = timeout;
        boolean connected = false;
        PrinterException  exception = null;

        if( rtry_timeout == -1 ) {
            rtry_timeout = 10000;
        }

        // Cleared here so that a successful connect leaves no stale detail code for
        // getErrorMessage.
        errorCode = 0;

        long    s_time = System.currentTimeMillis();

        do {
            try {
                connection = ConnectionFactory.getInstance().createConnection
                        ( type,
                                id,
                                port,
                                cntxt,
                                device,
                                rtry_timeout );
                connected = true;
                break;
            } catch( CommException ep ) {
                switch( ep.getErrorCode() ) {
                    case 1002:
                        exception = new PrinterException(112);
                        break;
                    case 1009:
                        exception = new PrinterException(60002, ( byte )0);
                        break;
                    default:
                        exception = new PrinterException(60002, ( byte )0);
                        if( ep.getErrorCode() == 20001 ) {
                            // Factory code 20001 is reported as a socket open error; every other
                            // unlisted code is reported as a port open error.
                            errorCode = 81101;
                        } else {
                            errorCode = 81201;
                        }
                        break;
                }
                // Short back-off before the next attempt; an interrupt only shortens it.
                try { Thread.sleep( 200 ); } catch( InterruptedException e ) {}
            } catch( Exception e ) {
                exception = new PrinterException(e.getMessage());
                try { Thread.sleep( 100 ); } catch( InterruptedException ei ) {}
            }
            if( timeout != -1 ) {
                // The next attempt gets only the time left: with timeout 8000 and 3000 ms spent,
                // rtry_timeout becomes 5000.
                rtry_timeout = timeout - ( int )( System.currentTimeMillis() - s_time );
            }
        } while( ( System.currentTimeMillis() - s_time < timeout || timeout == -1 ) );

        if( ! connected ) {
            // exception holds the mapping from the last failed attempt.
            throw exception;
        }
    }

    /**
     * Null input raises 1101. A CommException from the write is mapped: 1009 to 108, 1010 to 112,
     * anything else to 111. Returns 0 when the write goes through.
     */
    private int sendBytes( byte[] bp ) throws PrinterException {
        if( bp == null ) {
            throw new PrinterException(1101);
        }
        else {
            try {
                connection.write( bp );
            } catch( CommException ep ) {
                if( ep.getErrorCode() == 1009 )
                    throw new PrinterException(108);
                else if( ep.getErrorCode() == 1010 )
                    throw new PrinterException(112);
                else
                    throw new PrinterException(111);
            }
        }
        return 0;
    }

    /**
     * Scans the charset snapshot for the canonical names shift_jis and utf-8, stores each one's
     * aliases lowercased, and stops once both are found.
     */
    private void initCharsetAliases() {
        boolean     sjis = false;
        boolean     utf8 = false;
        for( Charset chs:charsets.values() ) {
            if( sjis == false &&
                    chs.name().toLowerCase().equals( CHARCODE_SHIFTJIS ) ) {
                for( String alias : chs.aliases() ) {
                    shiftJisAliases.add( alias.toLowerCase() );
                }
                sjis = true;
            } else if( utf8 == false &&
                    chs.name().toLowerCase().equals( CHARCODE_UTF8 ) ) {
                for( String alias : chs.aliases() ) {
                    utf8Aliases.add( alias.toLowerCase() );
                }
                utf8 = true;
            }
            if (sjis && utf8) {
                break;
            }
        }
    }


    /**
     * Requests the firmware version and accepts the link only if the reply matches a version
     * pattern. It throws 60002 with detail 82101 if the request cannot be sent, and retval with
     * 82102 if no CR arrives within two seconds (60002 if nothing arrived, 60001 if something
     * did). It throws 60001 with 82103 if the reply does not match.
     */
    private void checkFirmwareVersion()
            throws PrinterException {
        int[]       rpos = { 0 };
        byte[]      buf = new byte[ 64 ];
        byte[]      resBuf = new byte[ 64 ];
        byte[]      verionReqCmd = { 0x02, 0x76, 0x0d, 0x0a };
        boolean     read_done = false;
        boolean     cd_response = false;
        int         retrycount = 1;
        int         retval = 60002;
        String      resultstring = "";

        try {
            connection.clearBuffer();
            connection.write( verionReqCmd );
        } catch( Exception e ) {
            errorCode = 82101;
            throw new PrinterException(60002, ( byte )0);
        }

        pause50ms();

        // Try to read until acceptable responce recieved or timeout. ////////
        long endtime = System.currentTimeMillis() + 2000;
        while( 0 < endtime - System.currentTimeMillis() ) {
            int     readed = 0;
            try {
                readed = connection.read( buf );
                System.arraycopy( buf, 0, resBuf, rpos[ 0 ], readed );
                rpos[ 0 ] += readed;
            } catch( Exception e ) {
                readed = 0;
            }
            if( 0 < readed ) {
                if( ! cd_response ) {
                    cd_response = true;
                }
                // Find 0x0D
                if( cd_response ) {
                    // Unlike the status reply, the first CR anywhere in the received bytes ends
                    // the version reply.
                    for( int j = 0; j < rpos[ 0 ]; j++ ) {
                        if( resBuf[ j ] == 0x0D ) {
                            read_done = true;
                            break;
                        }
                    }
                }
                // Once any byte has arrived, a later timeout is reported as 60001 rather than
                // 60002.
                retval = 60001;
            }
            else {
                if( rpos[ 0 ] == 0 ) {
                    // While nothing has arrived yet, the request is re-sent: retrycount 1 and 2
                    // trigger a resend, so there are at most two extra sends before it only counts
                    // up.
                    if( 2 < retrycount ) {
                        retrycount++;
                    }
                    else {
                        retrycount++;
                        try {
                            connection.write( verionReqCmd );
                            pause50ms();
                        } catch( Exception e ) {
                            errorCode = 82101;
                            throw new PrinterException(60002, ( byte )0);
                        }
                    }
                }
            }
            if( read_done ) {
                break;
            }
        }
        if( read_done ) {
            resultstring = new String(resBuf, 0, rpos[0]);
            // Version chaek. ////////
            Pattern pattern = Pattern.compile("^[A-Z]{2}[0-9]{4}[0-9A-Z]{2}\\x0d");
            Matcher matcher = pattern.matcher(resultstring);
            if (matcher.find()) {
            } else {
                pattern = Pattern.compile("^[RT][A-Z]{2}[0-9]{4}[0-9A-Z]{2}\\x0d");
                matcher = pattern.matcher(resultstring);
                if (matcher.find()) {
                } else {
                    errorCode = 82103;
                    throw new PrinterException(60001, ( byte )0);
                }
            }
        } else {
            errorCode = 82102;
            throw new PrinterException(retval, ( byte )0);
        }
    }

    /**
     * Sleeps until at least 50 ms have passed since entry, sleeping again for the remainder after
     * an early wake-up: waking at 30 ms leads to a further 20 ms sleep.
     */
    private static void pause50ms() {
        long    s_time = 0;
        long    last_sleep = 0;

        s_time = last_sleep = System.currentTimeMillis();
        do {
            try {
                Thread.sleep( ( long )( 50 - ( last_sleep - s_time ) ) );
            } catch( Exception e ) {
            }
            last_sleep = System.currentTimeMillis();
        } while( last_sleep - s_time < 50 );
    }


    /**
     * Polls status once before closing, with every failure ignored. The link is closed only when
     * its port reports a nonzero state, and the reference is cleared either way. Always returns 0.
     */
    public final int close() {
        try {
            int statusLength = 10;
            readStatusResponse(new byte [1][statusLength]);
        }
        catch ( Exception e ) { }

        if( connection != null ) {
            try {
                if( connection.port.getState() != 0 ) {
                    connection.close();
                }
            }
            catch( Exception e ) {}
            connection = null;
        }
        return 0;
    }

    /**
     * Returns 1006 without a context, 1101 without a USB manager or if the chosen device's first
     * interface is not printer class (7). If no device is given, it picks the first printer-class
     * device with vendor id 7568 or 10032: it returns 1003 with detail 81201 when there is no
     * printer-class device, and 1004 when none has a matching vendor. Connection problems are
     * thrown instead of returned.
     */
    public final int connectUsb(Context context, UsbDevice device)
            throws PrinterException {
        int retval = 0;

        if( context == null ) {
            return 1006;
        }

        UsbManager manager = (UsbManager)context.getSystemService( Context.USB_SERVICE );
        if( manager == null ) {
            return 1101;
        }

        UsbDevice selectedDevice = null;

        if( device == null ) {
            int     count = 0;
            Map<String, UsbDevice> list = manager.getDeviceList();
            for( UsbDevice dev : list.values() ) {
                // Only the first interface of each device is checked against the USB printer
                // class.
                if( dev.getInterface( 0 ).getInterfaceClass() == 7 ) {
                    count++;
                    int     vendorid = dev.getVendorId();
                    if( vendorid == 7568 ||
                            vendorid == 10032 ) {
                        selectedDevice = dev;
                        break;
                    }
                }
            }
            if( count == 0 ) {
                errorCode = 81201;
                return 1003;
            }
            if( selectedDevice == null ) {
                return 1004;
            }
        }
        else {
            int     vendorid = device.getVendorId();
            if( vendorid == 7568 ||
                    vendorid == 10032 ) {
                selectedDevice = device;
            }
            else {
                return 1004;
            }
        }
        // A device passed in has only had its vendor checked so far, so the class test happens
        // here.
        if( selectedDevice.getInterface( 0 ).getInterfaceClass() == 7 ) {
            // Opened as connection type 2 with a fixed 8 second retry window, keyed by the device
            // name.
            openConnection( 8000,
                    2,
                    selectedDevice.getDeviceName(),
                    0,
                    context,
                    selectedDevice );
            checkFirmwareVersion();
        } else {
            retval = 1101;
        }

        return retval;
    }



    public final int connectNetwork( String id,int port,int timeout )
            throws PrinterException {
        int retval = 0;

        if( id == null ) {
            retval = 1101;
        }
        else {
            // Check dotted decimal. ////////
            String[]    part = id.split( "\\." );
            if( part.length != 4 ) {
                retval = 1101;
            }
            else {
                for( int i = 0; i < 4; i++ ) {
                    try {
                        // Short.parseShort rejects non-numeric and empty parts through the
                        // NumberFormatException branch.
                        short x = Short.parseShort( part[ i ] );
                        if( x < 0 || 255 < x ) {
                            retval = 1101;
                            break;
                        }
                    } catch( NumberFormatException e )  {
                        retval = 1101;
                        break;
                    }
                }
            }
            if( retval == 0 ) {
                if( port > 65535 || port < 0 ){
                    retval = 1101;
                }
                else {
                    openConnection( timeout,
                            6,
                            id,
                            port,
                            null,
                            null );
                    checkFirmwareVersion();
                }
            }
        }
        return retval;
    }

    /**
     * Returns 1007 if Bluetooth is missing or off. A name without ':' is resolved among bonded
     * devices, either by exact device name or, if name is null or empty, by the first address with
     * the OUI prefix; 1008 is returned when nothing matches. The resulting address must be six
     * two-digit hex groups, else 1101. Secure selects connection type 8, otherwise type 7.
     */
    public final int connectBluetooth( String name,
                              boolean secure,
                              int timeout )
            throws PrinterException {
        int retval = 0;

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if( btAdapter == null ) {
            return 1007;
        }
        if( ! btAdapter.isEnabled() ) {
            return 1007;
        }

        // set MAC
        if( name == null || name.indexOf( ":" ) == -1 ) {
            // use pairing devices
            String      devicesName = "";
            Set<BluetoothDevice>    devices = btAdapter.getBondedDevices();
            Iterator<BluetoothDevice>    iterator = devices.iterator();
            if( name != null && name.length() != 0 ) {
                // Sercch by device name ...
                while( iterator.hasNext() ) {
                    BluetoothDevice device = iterator.next();
                    if( name.equals( device.getName() ) ) {
                        devicesName = device.getAddress();
                        break;
                    }
                }
            } else {
                // Search by the OUI of MAC ...
                String      OUI = "00:01:90";
                String      addr = "";

                while( iterator.hasNext() ) {
                    BluetoothDevice device = iterator.next();
                    addr = device.getAddress();
                    if( addr.startsWith( OUI ) ) {
                        devicesName = addr;
                        break;
                    }
                }
            }
            // devicesName keeps its initial literal when no bonded device matched, and the
            // reference comparison below checks for exactly that.
            name = devicesName;
            if( name == "" ) {
                return 1008;
            }
        }

        String[] elements = null;
        elements = name.split( ":" );
        // Example: "00:01:90:AB:CD:EF" splits into six two-character groups, each parsed as hex
        // within 0..255.
        if( elements.length == 6 ) {
            for( int i = 0; i < 6; i++ ) {
                if( elements[ i ].length() == 2 ) {
                    try {
                        short num = Short.parseShort( elements[ i ], 16 );
                        if( num < 0 || 255 < num ) {
                            return 1101;
                        }
                    } catch( NumberFormatException e )  {
                        return 1101;
                    }
                }
                else {
                    return 1101;
                }
            }
        }
        else {
            return 1101;
        }
        int type = 0;
        if( secure ){
            type = 8;
        } else {
            type = 7;
        }
        // Failures to connect or to read a valid version are thrown rather than returned.
        openConnection( timeout,
                type,
                name,
                0,
                null,
                null );
        checkFirmwareVersion();

        return retval;
    }



    /**
     * Returns 1101 for null or empty input, otherwise hands the bytes to sendBytes, whose write
     * failures are thrown as PrinterException; returns 0 after a write.
     */
    public final int send(byte[] bytes)
            throws PrinterException {

        int     retval = 0;

        if( bytes == null ) {
            retval = 1101;
        }
        else if ( bytes.length <= 0 ) {
            retval = 1101;
        } else {
            sendBytes( bytes );
        }
        return retval;
    }

    /**
     * Writes the text for the current errorCode into message[0], so the caller must pass an array
     * of at least one element; unknown codes, including 0, give empty text. Returns the code
     * itself.
     */
    public final int getErrorMessage(String[] message){
        switch (errorCode){
            case 80001:
                message[0] = "Exclusion error.";
                break;
            case 81101:
                message[0] = "Socket open error.";
                break;
            case 81201:
                message[0] = "Port open error.";
                break;
            case 82101:
                message[0] = "Command send error.";
                break;
            case 82102:
                message[0] = "No response error.";
                break;
            case 82103:
                message[0] = "Receved data error.";
                break;
            default:
                message[0] = "";
                break;
        }

        return errorCode;
    }
    /**
     * Fetches a status reply and accepts it only if it starts with eight status characters and a
     * CR. It then maps the first seven characters onto bits 0x80 down to 0x02: 'Y' sets a bit and
     * anything else clears it. Returns 0, or 1104 on any failure, in which case statusBits keeps
     * its previous value.
     */
    public final int updateStatus()	{
        int     statusLength = 10;
        int     retval = 0;
        // Ten bytes, but readStatusResponse fills only the first nine; the zeroed tail does not
        // affect the start-anchored match.
        byte[][] buf = new byte[ 1 ][ statusLength ];
        byte[]  statbit = { ( byte )0x80,
                0x40,
                0x20,
                0x10,
                0x08,
                0x04,
                0x02,
        };
        String  statBytes = "";
        Pattern pattern = Pattern.compile( "^[N|Y]{8}\\x0d" );

        // clear buffer
        Arrays.fill( buf[ 0 ] , ( byte )0x00 );
        try {
            retval = readStatusResponse( buf );
            if( retval == 0 ) {
                statBytes = new String( buf[ 0 ] );
                Matcher matcher = pattern.matcher( statBytes );
                if( ! matcher.find() ) {
                    retval = 1104;
                }
            }
            if( retval == 0 ) {
                // Only seven flags are stored: "YNNNNNNY\r" yields 0x80, because the eighth
                // character has no bit in statbit.
                for( int i = 0; i < 7; i++ ) {
                    if( buf[ 0 ][ i ] == ( byte )0x59 ) {
                        statusBits |= statbit[ i ] & 0xFF;
                    } else {
                        statusBits &= ~( statbit[ i ] & 0xFF );
                    }
                }
            }
        } catch( Exception e ) {
            retval = 1104;
        }
        return retval;
    }

    /**
     * Returns the flags from the last successful updateStatus, or 0 if none has succeeded yet.
     */
    public final int getStatusBits(){
        return statusBits;
    }

}
