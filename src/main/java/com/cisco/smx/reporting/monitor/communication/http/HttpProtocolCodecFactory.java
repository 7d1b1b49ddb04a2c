/*
 * MINA codec in which the encoder serialises a request ending in Connection: close. The decoder
 * gathers incoming bytes in a session attribute and asks parse after each read whether they now
 * hold a whole response. One encoder and one decoder object are shared by all sessions, so
 * per-session state lives only in that attribute.
 */
package com.cisco.smx.reporting.monitor.communication.http;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * HTTP/1.1 client codec of the device sessions: writes an HttpRequestMessage and reads one
 * HttpResponseMessage, whose body ends at its Content-Length or, without one, when the device
 * closes the connection.
 */
public class HttpProtocolCodecFactory implements ProtocolCodecFactory {

    /**
     * Session attribute key of the bytes received so far; prefixing it with the class name keeps
     * it apart from the plain keys set elsewhere.
     */
    private static final String BUFFER = HttpProtocolCodecFactory.class.getName() + ".buffer";

    private final ProtocolEncoder encoder = new ProtocolEncoderAdapter() {
        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
            HttpRequestMessage request = (HttpRequestMessage) message;
            // A missing body becomes zero bytes, so Content-Length: 0 is still written.
            byte[] body = request.getXMLBody() == null ? new byte[0] : request.getXMLBody().getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder();
            head.append(request.getRequestMethod()).append(' ').append(request.getPath()).append(" HTTP/1.1\r\n");
            if (request.getURL() != null) {
                head.append("Host: ").append(request.getURL().getHost());
                // URL.getPort() is -1 when the URL names no port, so the Host header then carries
                // the host alone.
                if (request.getURL().getPort() > 0) {
                    head.append(':').append(request.getURL().getPort());
                }
                head.append("\r\n");
            }
            for (NameValuePair header : request.getHeaders()) {
                head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
            }
            // Content-Type is added only for a non-empty body; the caller's headers come first and
            // are not checked against the ones added here.
            if (body.length > 0) {
                head.append("Content-Type: text/xml\r\n");
            }
            head.append("Content-Length: ").append(body.length).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            byte[] headBytes = head.toString().getBytes(StandardCharsets.ISO_8859_1);
            IoBuffer buffer = IoBuffer.allocate(headBytes.length + body.length);
            buffer.put(headBytes).put(body).flip();
            out.write(buffer);
        }
    };

    private final ProtocolDecoder decoder = new CumulativeProtocolDecoder() {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            byte[] all = (byte[]) session.getAttribute(BUFFER);
            byte[] read = new byte[in.remaining()];
            in.get(read);
            all = all == null ? read : concat(all, read);
            session.setAttribute(BUFFER, all);
            HttpResponseMessage response = parse(all, false);
            if (response != null) {
                session.removeAttribute(BUFFER);
                out.write(response);
            }
            // Returns false because the input buffer is now empty: the bytes live in the
            // attribute, and doDecode is called again when more data arrives.
            return false;
        }

        @Override
        public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
            // Runs when the session closes, so a body without Content-Length can be taken up to
            // the last byte. A response whose stated length never fully arrived is dropped.
            byte[] all = (byte[]) session.removeAttribute(BUFFER);
            if (all != null) {
                HttpResponseMessage response = parse(all, true);
                if (response != null) {
                    out.write(response);
                }
            }
        }
    };

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * @return the response held by the bytes, or null while it is incomplete
     */
    static HttpResponseMessage parse(byte[] all, boolean closed) {
        // ISO-8859-1 maps each byte to one char, so indexes into the text are byte offsets into
        // all.
        String text = new String(all, StandardCharsets.ISO_8859_1);
        int headEnd = text.indexOf("\r\n\r\n");
        if (headEnd < 0) {
            return null;
        }
        String[] lines = text.substring(0, headEnd).split("\r\n");
        // A limit of 3 keeps the spaces in the reason phrase: HTTP/1.1 404 Not Found gives 404 and
        // Not Found.
        String[] status = lines[0].split(" ", 3);
        HttpResponseMessage response = new HttpResponseMessage();
        response.setStatusCode(Integer.parseInt(status[1]));
        response.setStatusMessage(status.length > 2 ? status[2] : "");
        int contentLength = -1;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Lines without a colon, or starting with one, are skipped; a repeated header name
            // keeps its last value.
            if (colon > 0) {
                String name = lines[i].substring(0, colon).trim();
                String value = lines[i].substring(colon + 1).trim();
                response.getHeaders().put(name, value);
                if (name.equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(value);
                }
            }
        }
        // Example: with Content-Length 5 the body is the 5 bytes after the blank line. With only 3
        // bytes so far, parse returns null and waits; bytes beyond the 5 are not included.
        int bodyStart = headEnd + 4;
        int available = all.length - bodyStart;
        if (contentLength >= 0 && available >= contentLength) {
            response.setContent(Arrays.copyOfRange(all, bodyStart, bodyStart + contentLength));
            return response;
        }
        // Without a length, the body is everything after the head, and it is known to be complete
        // only once the connection has closed.
        if (contentLength < 0 && closed) {
            response.setContent(Arrays.copyOfRange(all, bodyStart, all.length));
            return response;
        }
        return null;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }
}
