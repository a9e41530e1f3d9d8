/*
 * Signs a second user in to the server over its own socket and then collects everything that user
 * receives. The constructor opens the stream, authenticates with SASL PLAIN, reopens the stream
 * and binds a resource, reading each reply directly with next(). Only afterwards does a daemon
 * thread take over next() and queue each top-level stanza in mReceived. Tests write with send and
 * read with await. await keeps the stanzas that matched nothing in mSkipped so that a later call
 * can still find them. close ends the stream and waits for the reader thread.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The second user of the exchanges: a plain XMPP client on its own socket, in the wire form of
 * stubs/localserver/OmicronServer.java, that writes the stanzas a test gives it and keeps every
 * stanza it receives. It does not go through PacketManager, which belongs to the app.
 */
final class OmicronPeer implements AutoCloseable {

    private final Socket mSocket;
    private final Writer mWriter;
    private final Reader mReader;
    /**
     * Filled by the reader thread; an empty string marks a read failure.
     */
    private final BlockingQueue<String> mReceived = new LinkedBlockingQueue<>();
    /**
     * Stanzas an await passed over, searched first, in arrival order, by the next await.
     */
    private final List<String> mSkipped = new ArrayList<>();
    private final Thread mReaderThread;
    final String mJid;

    OmicronPeer(int port, String user, String password) throws IOException {
        mSocket = new Socket("127.0.0.1", port);
        mWriter = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
        mReader = new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8);
        openStream();
        // The PLAIN credentials are an empty authorization id, then the user and the password,
        // each preceded by a NUL and base64-encoded together.
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + Base64.getEncoder()
                .encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8)) + "</auth>");
        if (!next().startsWith("<success")) {
            throw new IOException("sign-in refused");
        }
        // After a successful authentication the stream is opened anew before binding.
        openStream();
        send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                + "<resource>omicron-1</resource></bind></iq>");
        String bound = next();
        // The bound address is cut from between the jid tags of the bind result.
        mJid = bound.substring(bound.indexOf("<jid>") + 5, bound.indexOf("</jid>"));
        // The thread starts only after sign-in, so next() never has two readers. It stops when
        // next() returns null at the end of the stream.
        mReaderThread = new Thread(() -> {
            try {
                for (String stanza = next(); stanza != null; stanza = next()) {
                    mReceived.add(stanza);
                }
            } catch (IOException e) {
                mReceived.add("");
            }
        }, "OmicronPeer");
        // A daemon thread, so a peer that is never closed does not keep the JVM running.
        mReaderThread.setDaemon(true);
        mReaderThread.start();
    }

    /**
     * Synchronized so that writes from different threads do not interleave within one stanza.
     */
    synchronized void send(String xml) throws IOException {
        mWriter.write(xml);
        mWriter.flush();
    }

    /** The first stanza received, now or within 20 s, that contains every part; null if none. */
    String await(String... parts) throws InterruptedException {
        // Iterates over a copy because a match is removed from mSkipped inside the loop.
        for (String stanza : new ArrayList<>(mSkipped)) {
            if (containsAll(stanza, parts)) {
                mSkipped.remove(stanza);
                return stanza;
            }
        }
        long end = System.currentTimeMillis() + 20000;
        // left is recomputed from one deadline each round, so stanzas that do not match never
        // stretch the wait past 20 s in total.
        for (long left = 20000; left > 0; left = end - System.currentTimeMillis()) {
            String stanza = mReceived.poll(left, TimeUnit.MILLISECONDS);
            if (stanza == null) {
                break;
            }
            if (containsAll(stanza, parts)) {
                return stanza;
            }
            mSkipped.add(stanza);
        }
        return null;
    }

    /** Answers an IQ with an empty result. */
    void result(String iq) throws IOException {
        // from and to are swapped so that the answer goes back to the sender of iq.
        send("<iq type='result' id='" + attribute(iq, "id") + "' to='" + attribute(iq, "from") + "'/>");
    }

    /** The stanza from the first element of that name on. */
    static String child(String stanza, String element) {
        return stanza.substring(stanza.indexOf("<" + element));
    }

    /** The first value of that attribute in the XML. */
    static String attribute(String xml, String name) {
        // Requires whitespace before the name and the same quote at both ends. For name id in
        // sid='x' id='y' it therefore yields y and not x.
        Matcher matcher = Pattern.compile("\\s" + Pattern.quote(name) + "=(['\"])(.*?)\\1").matcher(xml);
        return matcher.find() ? matcher.group(2) : null;
    }

    private static boolean containsAll(String stanza, String[] parts) {
        for (String part : parts) {
            if (!stanza.contains(part)) {
                return false;
            }
        }
        return true;
    }

    private void openStream() throws IOException {
        send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                + " to='dispatch.example' version='1.0'>");
        // Reads and drops the two elements the server sends back on an opened stream.
        next();
        next();
    }

    /** The next stream header or whole top-level element; null at the end of the stream. */
    private String next() throws IOException {
        // Tracks element depth by tags: an opening tag adds one, a closing tag subtracts one and a
        // self-closing tag leaves it unchanged. For example, <iq><bind/></iq> goes 1, 1, 0 and is
        // returned whole. Quote tracking keeps a > inside an attribute value from ending a tag.
        StringBuilder element = new StringBuilder();
        int depth = 0;
        char quote = 0;
        boolean inTag = false;
        for (int c = mReader.read(); c >= 0; c = mReader.read()) {
            element.append((char) c);
            if (inTag && quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (inTag && (c == '\'' || c == '"')) {
                quote = (char) c;
            } else if (c == '<') {
                inTag = true;
            } else if (inTag && c == '>') {
                inTag = false;
                String tag = element.substring(element.lastIndexOf("<"));
                // An XML declaration is dropped and counts for nothing.
                if (tag.startsWith("<?")) {
                    element.setLength(0);
                    continue;
                }
                depth += tag.startsWith("</") ? -1 : tag.endsWith("/>") ? 0 : 1;
                // A stream:stream header never closes, so it is returned on its own as soon as it
                // is read.
                if (depth <= 0 || tag.startsWith("<stream:stream")) {
                    return element.toString().trim();
                }
            }
        }
        // Null only when the socket's input ends.
        return null;
    }

    /** Signs off: ends the stream and waits until the server has closed it. */
    @Override
    public void close() throws IOException, InterruptedException {
        // Skipped once the socket is closed, so calling close again does nothing.
        if (!mSocket.isClosed()) {
            send("</stream:stream>");
            // The reader thread ends when the server closes its side; the join waits up to 20 s
            // for that before the socket is closed.
            mReaderThread.join(20000);
            mSocket.close();
        }
    }
}
