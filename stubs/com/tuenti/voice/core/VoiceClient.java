package com.tuenti.voice.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.packet.PacketManager;
import com.tuenti.voice.core.manager.CallManager;
import com.tuenti.voice.core.manager.ConnectionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the outside native voice/XMPP client (a libjingle-based library) that XmppRil
 * drives. It keeps one XMPP client connection: TCP to the host and port that login gets (direct
 * TLS for encryption 1, STARTTLS for 2, plain for 0), SASL PLAIN with the user and password,
 * resource bind, then it sends the stanzas XmppRil hands it and gives every stanza it receives to
 * PacketManager.parsePacket, with the token of the tracked IQ it answers ("" and the token when a
 * tracked IQ gets no answer in time). Connection state goes to the ConnectionManager, the state of
 * peer-to-peer call sessions (Jingle session-initiate/accept/terminate) to the CallManager.
 * Voice media, STUN/relay/TURN use and the device details login gets are not carried; P2P
 * candidates are therefore never reported ready. The wire form is described in
 * stubs/localserver/OmicronServer.java.
 */
public class VoiceClient {

    private static final String TAG = "VoiceClient";

    private static final long IQ_TIMEOUT_MS = 30000L;

    private static final int CONNECT_TIMEOUT_MS = 15000;

    private static final String JINGLE_NS = "urn:xmpp:jingle:1";

    /** Chat states (XEP-0085) by the ordinal sendChatMessage gets; 0 sends none. */
    private static final String[] CHAT_STATES = {null, "active", "composing", "paused", "inactive", "gone"};

    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(['\"])(.*?)\\2", Pattern.DOTALL);

    private static final Pattern FIRST_CHILD = Pattern.compile("^<[^>]*>\\s*<([\\w:-]+)", Pattern.DOTALL);

    private ConnectionManager mConnectionManager;
    private CallManager mCallManager;
    private volatile boolean mIgnoreBadSslCertificates;
    private volatile Link mLink;

    private final AtomicInteger mNextId = new AtomicInteger();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, TAG + "-timer");
        thread.setDaemon(true);
        return thread;
    });
    /** Packet id of a tracked IQ sent -> the token PacketManager gave it. */
    private final Map<String, Integer> mTrackedIqs = new ConcurrentHashMap<>();
    /** Call id -> full JID of the peer. */
    private final Map<Long, String> mCalls = new ConcurrentHashMap<>();
    /** Packet id of a session-initiate sent -> its call id. */
    private final Map<String, Long> mCallRequests = new ConcurrentHashMap<>();

    private volatile long mLastKeepalivePacketSentTime;
    private volatile long mNonKeepalivePacketActivityTime;
    private volatile long mPreviousSavedNonKeepalivePacketSentTime;

    public void setConnectionManager(ConnectionManager connectionManager) {
        mConnectionManager = connectionManager;
    }

    public void setCallManager(CallManager callManager) {
        mCallManager = callManager;
    }

    /** Registers this client as the one PacketManager sends through. */
    public void init(Context context) {
        PacketManager.getInstance().setVoiceClient(this);
    }

    public void login(String user, String password, String resource, String stunHost, String relayHost,
                      String turnHost, String turnUser, String turnPassword, String xmppHost, int xmppPort,
                      int xmppUseSsl, int portAllocatorFlags, boolean unused, String deviceId,
                      String networkTechnology, String networkOperator, boolean roaming, String timezoneOffset,
                      String operatingSystem, String appVersion, String appPackage, String pushToken,
                      String tokenType) {
        logout();
        Link link = new Link(user, password, resource, xmppHost, xmppPort, xmppUseSsl);
        mLink = link;
        Thread thread = new Thread(link, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void logout() {
        Link link = mLink;
        mLink = null;
        if (link != null) {
            link.close(true);
            dropCalls();
            mConnectionManager.handleXmppStateChanged(XmppState.CLOSED.ordinal());
        }
    }

    public void sendIq(int token, String type, String to, String childXml) {
        sendIq(token, type, to, childXml, null);
    }

    public void sendIq(int token, String type, String to, String childXml, String packetId) {
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        writeIq(token, type, to, childXml, packetId);
    }

    public void sendPingIq(int token, String type, String to, String childXml) {
        mPreviousSavedNonKeepalivePacketSentTime = mNonKeepalivePacketActivityTime;
        mLastKeepalivePacketSentTime = System.currentTimeMillis();
        writeIq(token, type, to, childXml, null);
    }

    public void sendRawMessage(String to, String xml) {
        sendMessage(to, null, xml);
    }

    /** The message goes to via, which hands it on to the address to (XEP-0033 addressing). */
    public void sendRawMessage(String to, String xml, String via) {
        sendMessage(via, null, "<addresses xmlns='http://jabber.org/protocol/address'><address type='to' jid='"
                + escape(to) + "'/></addresses>" + xml);
    }

    public void sendRawMultiElementMessage(String to, String xml) {
        sendMessage(to, null, xml);
    }

    public void sendChatMessage(String to, int chatState, String body) {
        String state = chatState > 0 && chatState < CHAT_STATES.length
                ? "<" + CHAT_STATES[chatState] + " xmlns='http://jabber.org/protocol/chatstates'/>" : "";
        sendMessage(to, "chat", "<body>" + escape(body) + "</body>" + state);
    }

    /** Writes raw XML to the stream as it is. */
    public void sendRaw(String data) {
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        write(data);
    }

    public long getLastKeepalivePacketSentTime() {
        return mLastKeepalivePacketSentTime;
    }

    public long getNonKeepalivePacketActivityTime() {
        return mNonKeepalivePacketActivityTime;
    }

    public void setNonKeepalivePacketActivityTime(long time) {
        mNonKeepalivePacketActivityTime = time;
    }

    /** The non-keep-alive activity time as it was when the last keep-alive ping went out. */
    public long getPreviousSavedNonKeepalivePacketSentTime() {
        return mPreviousSavedNonKeepalivePacketSentTime;
    }

    /** Starts a peer-to-peer call session with the full JID. */
    public void call(String jid) {
        long callId = Math.abs(new SecureRandom().nextLong() >> 1);
        mCalls.put(callId, jid);
        String id = nextId();
        mCallRequests.put(id, callId);
        mTimer.schedule(() -> callRequestFailed(id, CallError.TIMEOUT), IQ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        Link link = mLink;
        writeIq(-1, "set", jid, jingle("session-initiate", callId,
                " initiator='" + escape(link != null ? link.mJid : "") + "'", ""), id);
        mCallManager.handleCallStateChanged(CallState.SENT_INITIATE.ordinal(), jid, callId);
    }

    public void acceptCall(long callId) {
        String jid = mCalls.get(callId);
        if (jid != null) {
            writeIq(-1, "set", jid, jingle("session-accept", callId, "", ""), null);
        }
    }

    public void declineCall(long callId, boolean busy) {
        terminate(callId, busy ? "busy" : "decline");
    }

    public void endCall(long callId) {
        terminate(callId, "success");
    }

    /** Relay and STUN addresses belong to the media side, which this stand-in does not carry. */
    public void fetch(boolean refresh) {
        Log.d(TAG, "fetch(" + refresh + "): no media addresses to fetch");
    }

    public boolean ignoreBadSslCertificates(boolean ignore) {
        mIgnoreBadSslCertificates = ignore;
        return true;
    }

    private void terminate(long callId, String reason) {
        String jid = mCalls.remove(callId);
        if (jid != null) {
            writeIq(-1, "set", jid, jingle("session-terminate", callId, "", "<reason><" + reason + "/></reason>"), null);
            mCallManager.handleCallStateChanged(CallState.SENT_TERMINATE.ordinal(), jid, callId);
        }
    }

    private static String jingle(String action, long callId, String attributes, String content) {
        return "<jingle xmlns='" + JINGLE_NS + "' action='" + action + "' sid='" + callId + "'" + attributes + ">"
                + content + "</jingle>";
    }

    private void callRequestFailed(String id, CallError error) {
        Long callId = mCallRequests.remove(id);
        if (callId == null) {
            return;
        }
        String jid = mCalls.remove(callId);
        mCallManager.handleCallError(error.ordinal(), callId);
        if (jid != null) {
            mCallManager.handleCallStateChanged(CallState.RECEIVED_TERMINATE.ordinal(), jid, callId);
        }
    }

    private void dropCalls() {
        List<Long> callIds = new ArrayList<>(mCalls.keySet());
        for (Long callId : callIds) {
            String jid = mCalls.remove(callId);
            if (jid != null) {
                mCallManager.handleCallStateChanged(CallState.DE_INIT.ordinal(), jid, callId);
            }
        }
        mCallRequests.clear();
    }

    private void handleJingle(String stanza, String from, String id) {
        writeIq(-1, "result", from, null, id);
        String jingle = stanza.substring(stanza.indexOf("<jingle"));
        String action = attribute(jingle, "action");
        long callId;
        try {
            callId = Long.parseLong(attribute(jingle, "sid"));
        } catch (NumberFormatException e) {
            return;
        }
        if ("session-initiate".equals(action)) {
            mCalls.put(callId, from);
            mCallManager.handleCallStateChanged(CallState.RECEIVED_INITIATE.ordinal(), from, callId);
        } else if ("session-accept".equals(action)) {
            mCallManager.handleCallStateChanged(CallState.RECEIVED_ACCEPT.ordinal(), from, callId);
        } else if ("session-terminate".equals(action) && mCalls.remove(callId) != null) {
            CallState state = jingle.contains("<busy") ? CallState.RECEIVED_BUSY
                    : jingle.contains("<decline") ? CallState.RECEIVED_REJECT : CallState.RECEIVED_TERMINATE;
            mCallManager.handleCallStateChanged(state.ordinal(), from, callId);
        }
    }

    private void receive(String stanza) {
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        mConnectionManager.handleLibjingleWakelock(1);
        int token = -1;
        if (stanza.startsWith("<iq")) {
            String type = attribute(stanza, "type");
            String id = attribute(stanza, "id");
            if (("set".equals(type) || "get".equals(type)) && stanza.contains(JINGLE_NS)) {
                handleJingle(stanza, attribute(stanza, "from"), id);
                return;
            }
            if (id != null && mCallRequests.containsKey(id)) {
                if ("error".equals(type)) {
                    callRequestFailed(id, CallError.UNREACHABLE);
                } else {
                    mCallRequests.remove(id);
                }
                return;
            }
            Integer tracked = id != null ? mTrackedIqs.remove(id) : null;
            if (tracked != null) {
                token = tracked;
            }
        }
        PacketManager.getInstance().parsePacket(stanza, token);
    }

    private void writeIq(int token, String type, String to, String childXml, String packetId) {
        String id = TextUtils.isEmpty(packetId) ? nextId() : packetId;
        if (token != -1) {
            mTrackedIqs.put(id, token);
            mTimer.schedule(() -> {
                if (mTrackedIqs.remove(id) != null) {
                    PacketManager.getInstance().parsePacket("", token);
                }
            }, IQ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        }
        write("<iq type='" + escape(type) + "' id='" + escape(id) + "'" + toAttribute(to) + ">"
                + (childXml != null ? childXml : "") + "</iq>");
    }

    private void sendMessage(String to, String type, String content) {
        mNonKeepalivePacketActivityTime = System.currentTimeMillis();
        write("<message" + toAttribute(to) + (type != null ? " type='" + type + "'" : "") + ">"
                + (content != null ? content : "") + "</message>");
    }

    private void write(String xml) {
        Link link = mLink;
        if (link == null || !link.mOpen) {
            Log.w(TAG, "not connected, dropping " + xml);
            return;
        }
        link.write(xml);
    }

    private String nextId() {
        return "vc" + mNextId.incrementAndGet();
    }

    private static String toAttribute(String to) {
        return TextUtils.isEmpty(to) ? "" : " to='" + escape(to) + "'";
    }

    /** The value of an attribute of the first tag in the XML, unescaped, or null. */
    static String attribute(String xml, String name) {
        int end = xml.indexOf('>');
        Matcher matcher = ATTRIBUTE.matcher(end < 0 ? xml : xml.substring(0, end));
        while (matcher.find()) {
            if (matcher.group(1).equals(name)) {
                return unescape(matcher.group(3));
            }
        }
        return null;
    }

    private static String firstChild(String xml) {
        Matcher matcher = FIRST_CHILD.matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static String unescape(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'")
                .replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** Refusal of SASL or TLS, or a stream error, ending the sign-in or the session. */
    private static final class StreamException extends Exception {
        final XmppError mError;
        final String mData;

        StreamException(XmppError error, String data) {
            super(error + " " + data);
            mError = error;
            mData = data;
        }
    }

    /**
     * Splits the incoming stream into its header, whole top-level elements and its end tag.
     */
    private static final class Framer {
        private final Reader mReader;

        Framer(Reader reader) {
            mReader = reader;
        }

        /** The next stream header, top-level element or stream end tag; null at the end of input. */
        String next() throws IOException {
            StringBuilder element = new StringBuilder();
            int depth = 0;
            while (true) {
                int c = mReader.read();
                if (c < 0) {
                    return null;
                }
                if (c != '<') {
                    if (depth > 0) {
                        element.append((char) c);
                    }
                    continue;
                }
                String tag = readTag();
                if (tag == null) {
                    return null;
                }
                if (tag.startsWith("<?") || tag.startsWith("<!")) {
                    continue;
                }
                if (depth == 0 && (tag.startsWith("</") || tag.endsWith("/>") || tag.startsWith("<stream:stream"))) {
                    return tag;
                }
                element.append(tag);
                if (tag.startsWith("</")) {
                    depth--;
                } else if (!tag.endsWith("/>")) {
                    depth++;
                }
                if (depth == 0) {
                    return element.toString();
                }
            }
        }

        private String readTag() throws IOException {
            StringBuilder tag = new StringBuilder("<");
            char quote = 0;
            while (true) {
                int c = mReader.read();
                if (c < 0) {
                    return null;
                }
                tag.append((char) c);
                if (quote != 0) {
                    if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '\'' || c == '"') {
                    quote = (char) c;
                } else if (c == '>') {
                    return tag.toString();
                }
            }
        }
    }

    /** One connection, opened and read on its own thread. */
    private final class Link implements Runnable {
        private final String mUser;
        private final String mPassword;
        private final String mResource;
        private final String mHost;
        private final int mPort;
        private final int mUseSsl;
        private final String mNode;
        private final String mDomain;
        private volatile boolean mClosing;
        private volatile boolean mOpen;
        private volatile String mJid;
        private Socket mSocket;
        private Writer mWriter;
        private Framer mFramer;

        Link(String user, String password, String resource, String host, int port, int useSsl) {
            mUser = user != null ? user : "";
            mPassword = password != null ? password : "";
            mResource = resource;
            mHost = host;
            mPort = port;
            mUseSsl = useSsl;
            int at = mUser.indexOf('@');
            mNode = at < 0 ? mUser : mUser.substring(0, at);
            mDomain = at < 0 ? host : mUser.substring(at + 1);
        }

        @Override
        public void run() {
            state(XmppState.START);
            try {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT_MS);
                    attach(mUseSsl == 1 ? socketFactory().createSocket(socket, mHost, mPort, true) : socket);
                } catch (IOException e) {
                    throw new StreamException(XmppError.SOCKET, e.getMessage());
                }
                state(XmppState.OPENING);
                signIn();
                mOpen = true;
                state(XmppState.OPEN);
                while (true) {
                    String stanza = mFramer.next();
                    if (stanza == null) {
                        if (!mClosing && mLink == this) {
                            mConnectionManager.handleXmppSocketClose(0);
                        }
                        throw new StreamException(XmppError.CONNECTION_CLOSED, "");
                    }
                    if (stanza.startsWith("</stream:stream")) {
                        throw new StreamException(XmppError.DOCUMENT_CLOSED, "");
                    }
                    if (stanza.startsWith("<stream:error")) {
                        throw new StreamException(XmppError.STREAM, firstChild(stanza));
                    }
                    receive(stanza);
                }
            } catch (StreamException e) {
                fail(e.mError, e.mData);
            } catch (IOException e) {
                fail(XmppError.SOCKET, e.getMessage());
            }
        }

        private void signIn() throws IOException, StreamException {
            String features = openStream();
            if (mUseSsl == 2) {
                if (!features.contains("<starttls")) {
                    throw new StreamException(XmppError.TLS, "starttls not offered");
                }
                write("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                if (!String.valueOf(mFramer.next()).startsWith("<proceed")) {
                    throw new StreamException(XmppError.TLS, "starttls refused");
                }
                attach(socketFactory().createSocket(mSocket, mHost, mPort, true));
                features = openStream();
            }
            if (!features.contains(">PLAIN<")) {
                throw new StreamException(XmppError.UNAUTHORIZED, "PLAIN not offered");
            }
            byte[] credentials = ("\0" + mNode + "\0" + mPassword).getBytes(StandardCharsets.UTF_8);
            write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.encodeToString(credentials, Base64.NO_WRAP) + "</auth>");
            String answer = expect();
            if (!answer.startsWith("<success")) {
                String next = mFramer.next();
                if (next != null && next.startsWith("<stream:error")) {
                    throw new StreamException(XmppError.STREAM, firstChild(next));
                }
                throw new StreamException(XmppError.UNAUTHORIZED, firstChild(answer));
            }
            openStream();
            write("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'>"
                    + (TextUtils.isEmpty(mResource) ? "" : "<resource>" + escape(mResource) + "</resource>")
                    + "</bind></iq>");
            String bound = expect();
            int start = bound.indexOf("<jid>");
            if (!"result".equals(attribute(bound, "type")) || start < 0) {
                throw new StreamException(XmppError.STREAM, firstChild(bound));
            }
            mJid = unescape(bound.substring(start + 5, bound.indexOf("</jid>")));
        }

        /** Opens (or restarts) the stream and returns the server's stream features. */
        private String openStream() throws IOException, StreamException {
            write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
                    + "xmlns:stream='http://etherx.jabber.org/streams' to='" + escape(mDomain) + "' version='1.0'>");
            if (!expect().startsWith("<stream:stream")) {
                throw new StreamException(XmppError.STREAM, "no stream header");
            }
            return expect();
        }

        private String expect() throws IOException, StreamException {
            String element = mFramer.next();
            if (element == null) {
                throw new StreamException(XmppError.CONNECTION_CLOSED, "");
            }
            if (element.startsWith("<stream:error")) {
                throw new StreamException(XmppError.STREAM, firstChild(element));
            }
            if (element.startsWith("</stream:stream")) {
                throw new StreamException(XmppError.DOCUMENT_CLOSED, "");
            }
            return element;
        }

        private void attach(Socket socket) throws IOException {
            mSocket = socket;
            mWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            mFramer = new Framer(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)));
        }

        private SSLSocketFactory socketFactory() throws IOException {
            if (!mIgnoreBadSslCertificates) {
                return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, new SecureRandom());
                return context.getSocketFactory();
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        synchronized void write(String xml) {
            try {
                mWriter.write(xml);
                mWriter.flush();
            } catch (IOException e) {
                Log.w(TAG, "write failed", e);
                close(false);
            }
        }

        void close(boolean endStream) {
            mClosing = endStream || mClosing;
            if (endStream && mOpen) {
                write("</stream:stream>");
            }
            mOpen = false;
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }

        private void state(XmppState state) {
            if (mLink == this) {
                mConnectionManager.handleXmppStateChanged(state.ordinal());
            }
        }

        /** Reports a connection that failed or ended, unless logout closed it. */
        private void fail(XmppError error, String data) {
            close(false);
            if (mLink != this || mClosing) {
                return;
            }
            mLink = null;
            dropCalls();
            Log.w(TAG, "connection ended: " + error + " " + data);
            mConnectionManager.handleXmppStateChanged(XmppState.CLOSED.ordinal());
            mConnectionManager.handleXmppError(error.ordinal(), data != null ? data : "");
        }
    }
}
