/*
 * Command-line test client that reads framed event blocks from a file and replays them over a TCP
 * socket. main parses options and loads every block with readOneBlockData; sendEventData then
 * opens one connection and sends all blocks per round, sleeping between rounds. Each block is a
 * 4-byte type field, a 4-byte length field and a payload of that length, and the bytes are sent
 * exactly as read, headers included. Callers must call connect before sendData and disconnect
 * afterwards.
 */
package com.cisco.sensor.event.capture;

import com.cisco.sensor.event.parse.InvalidDataFormatException;
import com.cisco.sensor.event.parse.NumberDecoder;
import com.cisco.sensor.event.parse.SfEventBlockData;
import com.cisco.smx.common.util.CommandLineOptionParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SensorEventSimpleClient
{
    private String host;
    private int port;
    /**
     * Stays null until connect succeeds; sendData rejects writes while it is null.
     */
    private Socket sock = null;
    
    public SensorEventSimpleClient(String host, int port)
    {
        this.host = host;
        this.port = port;
    }
    
    public void connect() throws UnknownHostException, IOException
    {
        sock = new Socket(this.host, this.port);
    }
    
    public void sendData(byte[] bytes) throws IOException
    {
        OutputStream outputStream = null;
        // Writes go straight to the socket stream with no buffering or framing added; the caller
        // supplies complete blocks.
        if(sock != null && sock.isConnected())
        {
            outputStream = sock.getOutputStream();
            outputStream.write(bytes);
        }
        else throw new IOException("Socket is not connected");
    }
    
    public void disconnect()
    {
        try
        {
            // Callable before connect; a close error is ignored so the finally block in
            // sendEventData does not replace an earlier exception.
            if(sock != null) {
                sock.close();
            }
        }
        catch(IOException e) { }
    }

    public static void main(String[] args) throws InvalidDataFormatException, IOException, InterruptedException
    {
        Properties options = null;
        Vector<String> validOptions = new Vector<String>();
        validOptions.add("host");
        validOptions.add("port");
        validOptions.add("datafile");
        validOptions.add("count");
        validOptions.add("rate");
        validOptions.add("threadcount");
        
        try
        {
            // Options take the --name=value form shown in the usage text below; parsing and
            // validation against validOptions share the InvalidOption handler.
            options = CommandLineOptionParser.parseArgs(args);
            CommandLineOptionParser.validateOptions(options, validOptions);
        }
        catch(CommandLineOptionParser.InvalidOption ex)
        {
            System.out.println("Parsed an invalid option: " + ex.getMessage());
            System.out.println("Valid options are: ");
            System.out.println(" --host=<host>");
            System.out.println(" --port=<port>");
            System.out.println(" --datafile=<datafile>");
            System.out.println(" --count=<count>");
            System.out.println(" --rate=<events per second>");
            System.out.println(" --threadcount=<count of threads>");
            
            System.exit(0);
        }
        
        
        String host = "127.0.0.1";
        String sHost = (String) options.get("host");
        if(sHost != null && sHost.trim().length() > 0) {
            host = sHost;
        }
        System.out.println("Running with host: " + host);
        
        int port = 4466;
        String sPort = (String) options.get("port");
        if(sPort != null && sPort.trim().length() > 0) {
            sPort = sPort.trim();
            // A non-numeric value makes parseInt throw NumberFormatException, ending the run.
            port = Integer.parseInt(sPort);
        }
        System.out.println("Running with port: " + port);
        
        
        int count = 10;
        String sCount = (String) options.get("count");
        if(sCount != null && sCount.trim().length() > 0) {
            count = Integer.parseInt(sCount.trim());
        }
        System.out.println("Number of rounds: " + count);
        
        // datafile has no default; the whole file is parsed into memory before any connection is
        // made.
        String dataFile = (String) options.get("datafile");
        List<byte[]> dataBlocks = getEventBlockByteArrays(dataFile);
        
        // The pause between rounds is fixed at 5 seconds.
        sendEventData(host, port, dataBlocks, count, 5);
    }

    /**
     * One connection carries every round. For example, 3 blocks and count 10 send 30 blocks and
     * sleep 5 seconds after each round, about 50 seconds in all, including after the last round.
     */
    private static void sendEventData(String host, int port,
            List<byte[]> dataBlocks, int count, int intervalSecs)
            throws UnknownHostException, IOException, InterruptedException
    {
        SensorEventSimpleClient client = new SensorEventSimpleClient(host, port);
        client.connect();
        try {
            int numBlocks = dataBlocks.size();
            for(int i=0; i<count; i++) {
                for(byte[] block: dataBlocks) {
                    client.sendData(block);
                }
                
                if(intervalSecs > 0)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Sleeping ");
                    sb.append(intervalSecs).append(" seconds after sending ");
                    sb.append(numBlocks).append(" blocks...");
                    System.out.println(sb.toString());
                    
                    // Seconds are converted to milliseconds in int arithmetic before sleeping.
                    Thread.sleep(intervalSecs*1000);
                }
            }
        }
        finally {
            client.disconnect();
        }
    }
    
    public static List<byte[]> getEventBlockByteArrays(String dataFile) throws InvalidDataFormatException, IOException
    {
        // The stream is closed by the overload below once reading ends.
        FileInputStream fis = new FileInputStream(new File(dataFile));
        
        return getEventBlockByteArrays(fis);
    }
    
    /**
     * Reads blocks until a clean end of stream and keeps each as raw bytes with its 8 header
     * bytes, ready to resend.
     */
    public static List<byte[]> getEventBlockByteArrays(InputStream inputStream) throws InvalidDataFormatException, IOException
    {
        DataInputStream dis = new DataInputStream(inputStream);
        List<byte[]> blocks = new ArrayList<byte[]>();
        try {
            while(true) {
                SfEventBlockData blockData = readOneBlockData(dis);
                if(blockData == null) break;
                
                blocks.add(blockData.getDataWithHeaders());
            }
        }
        finally {
            // Closing the wrapper also closes the caller's stream, even when a malformed block
            // throws.
            dis.close();
        }
        
        return blocks;
    }
    
    /**
     * Same loop as getEventBlockByteArrays, but returns the parsed SfEventBlockData objects.
     */
    public static List<SfEventBlockData> getEventBlocks(InputStream inputStream) throws InvalidDataFormatException, IOException
    {
        DataInputStream dis = new DataInputStream(inputStream);
        List<SfEventBlockData> blocks = new ArrayList<SfEventBlockData>();
        try {
            while(true) {
                SfEventBlockData blockData = readOneBlockData(dis);
                if(blockData == null) break;
                
                blocks.add(blockData);
            }
        }
        finally {
            dis.close();
        }
        
        return blocks;
    }
    
    /**
     * Returns null only when the stream ends exactly at a block boundary; any short read inside a
     * block is reported as InvalidDataFormatException.
     */
    protected static SfEventBlockData readOneBlockData(DataInputStream dis) throws InvalidDataFormatException, IOException
    {
        byte[] header1 = new byte[4];
        int numBytesRead = dis.read(header1);
        if(numBytesRead < 0) { // End of stream
            return null;
        }
        if(numBytesRead < 4) {
            throw new InvalidDataFormatException("in complete type field");
        }
        
        byte[] header2 = new byte[4];
        numBytesRead = dis.read(header2);
        if(numBytesRead < 4) {
            throw new InvalidDataFormatException("in complete length field");
        }
        // The length counts payload bytes only, excluding the two 4-byte header fields.
        int dataLength = NumberDecoder.getSignedInt32(header2, 0, true);
        if(dataLength <= 0) {
            throw new InvalidDataFormatException("Invalid length field: " + dataLength);
        }
        
        // For a length of 20 the array is 28 bytes: type in 0-3, length in 4-7, payload in 8-27.
        byte[] dataBytes = new byte[dataLength+8];
        for(int i=0; i<4; i++) {
            dataBytes[i] = header1[i];
            dataBytes[i+4] = header2[i];
        }
        // A single read call must return the whole payload; fewer bytes, or -1 at end of stream,
        // fails the block.
        numBytesRead = dis.read(dataBytes, 8, dataLength);
        if(numBytesRead < dataLength) {
            throw new InvalidDataFormatException("In complete block data length. Expected " + dataLength + 
                    ", actual data length read: " + numBytesRead);
        }
        
        SfEventBlockData blockData = new SfEventBlockData(dataBytes);
        
        return blockData;
    }
    
}
