/*
 * Stand-in for the message server, which can't be had here. It speaks the same frames on
 * 127.0.0.1, with the JDK alone, so the library's wires can be run and tested:
 *
 *     java stubs/server/MessageServer.java PORT
 *
 * Each frame is the 80-byte envelope, then length - 80 body bytes. It prints one line per frame
 * and answers: SESSION with a SESSION reply, SUBSCRIBE and UNSUBSCRIBE by recording or dropping
 * the topic and acknowledging, DATA by acknowledging and passing the frame to every connection
 * subscribed to its destination, CLOSE with a CLOSE frame, PING not at all, and every other
 * request with a status acknowledgement.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageServer {
    static final int ENVELOPE = 80;
    static final int SUBSCRIBE = 2, DATA = 3, SESSION = 6, ACKNOWLEDGE = 7, UNSUBSCRIBE = 8, PING = 12,
            CLOSE = 13;
    static final String[] TYPENAMES = {"UNKNOWN", "PUBLISH", "SUBSCRIBE", "DATA", "COMMIT", "ROLLBACK", "SESSION",
        "ACKNOWLEDGE", "UNSUBSCRIBE", "REQUEST", "DELETETEMPORARY", "UPGRADE-SERVER-SESSION", "PING", "CLOSE"};

    private final ServerSocket mServerSocket;
    private final PrintStream mOut;
    private final List<Connection> mConnections = new ArrayList<Connection>();
    private final List<Thread> mThreads = new ArrayList<Thread>();
    private final int mPid;
    private final String mHostName;
    private int mConnectionCount = 0;

    /**
     * Listens on 127.0.0.1 at port (0 takes a free one) and prints its lines to out.
     */
    public MessageServer(int port, PrintStream out) throws IOException {
        mServerSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        mOut = out;
        // The runtime's name is "pid@host".
        String[] runtime = ManagementFactory.getRuntimeMXBean().getName().split("@", 2);
        mPid = Integer.parseInt(runtime[0]);
        mHostName = runtime.length > 1 ? runtime[1] : "localhost";
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public int getPid() {
        return mPid;
    }

    public String getHostName() {
        return mHostName;
    }

    public void start() {
        startThread(new Runnable() {
            public void run() {
                accept();
            }
        }, "stand-in accept");
    }

    private synchronized void startThread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        mThreads.add(t);
        t.start();
    }

    private void accept() {
        while (true) {
            final Connection c;
            try {
                Socket s = mServerSocket.accept();
                synchronized (this) {
                    c = new Connection(s, ++mConnectionCount);
                    mConnections.add(c);
                }
            } catch (IOException ex) {
                return; // stopped
            }
            mOut.println("#" + c.mNumber + " connected");
            startThread(new Runnable() {
                public void run() {
                    c.serve();
                }
            }, "stand-in connection " + c.mNumber);
        }
    }

    /**
     * Closes the listening socket and every connection, and waits for their threads to end.
     */
    public void stop() throws InterruptedException {
        List<Thread> threads;
        synchronized (this) {
            try {
                mServerSocket.close();
            } catch (IOException ignored) {
            }
            for (Connection c : mConnections) {
                c.close();
            }
            threads = new ArrayList<Thread>(mThreads);
        }
        for (Thread t : threads) {
            t.join(5000);
        }
    }

    private synchronized List<Connection> subscribersOf(String topic) {
        List<Connection> list = new ArrayList<Connection>();
        for (Connection c : mConnections) {
            if (c.mTopics.contains(topic)) {
                list.add(c);
            }
        }
        return list;
    }

    private class Connection {
        final Socket mSocket;
        final int mNumber;
        final Set<String> mTopics = java.util.Collections.synchronizedSet(new HashSet<String>());
        OutputStream mStream;

        Connection(Socket socket, int number) throws IOException {
            mSocket = socket;
            mNumber = number;
            mStream = socket.getOutputStream();
        }

        void close() {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }

        void serve() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                while (true) {
                    byte[] envelope = new byte[ENVELOPE];
                    try {
                        in.readFully(envelope);
                    } catch (EOFException end) {
                        break;
                    }
                    ByteBuffer env = ByteBuffer.wrap(envelope);
                    int type = envelope[6];
                    long length = env.getLong(8);
                    if (length < ENVELOPE || length > Integer.MAX_VALUE) {
                        mOut.println("#" + mNumber + " bad frame length " + length);
                        break;
                    }
                    byte[] body = new byte[(int) (length - ENVELOPE)];
                    in.readFully(body);
                    mOut.println("#" + mNumber + " " + (type >= 0 && type < TYPENAMES.length ? TYPENAMES[type] : "type " + type)
                            + " " + length);
                    answer(envelope, type, body);
                }
            } catch (IOException ex) {
                mOut.println("#" + mNumber + " " + ex);
            } finally {
                synchronized (MessageServer.this) {
                    mConnections.remove(this);
                }
                close();
                mOut.println("#" + mNumber + " closed");
            }
        }

        void answer(byte[] envelope, int type, byte[] body) throws IOException {
            switch (type) {
                case PING:
                    break;
                case CLOSE:
                    send(frame(envelope, CLOSE, new byte[0]));
                    break;
                case SESSION: {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(reply);
                    out.writeLong(ByteBuffer.wrap(body).getLong(0)); // the request's session id
                    out.writeByte(body.length > 8 ? body[8] : 0);
                    out.writeByte(body.length > 9 ? body[9] : 0);
                    out.writeInt(mPid);
                    byte[] host = new byte[80];
                    byte[] name = mHostName.getBytes("UTF-8");
                    System.arraycopy(name, 0, host, 0, Math.min(name.length, host.length));
                    out.write(host);
                    out.writeInt(0);
                    out.writeInt(0);
                    send(frame(envelope, SESSION, reply.toByteArray()));
                    break;
                }
                case SUBSCRIBE:
                case UNSUBSCRIBE: {
                    // Session id, pubsub id, then the topic name's length; the topic follows the two
                    // flag bytes at 42.
                    int topicLength = (int) ByteBuffer.wrap(body).getLong(16);
                    String topic = new String(body, 42, topicLength, "UTF-8");
                    if (type == SUBSCRIBE) {
                        mTopics.add(topic);
                    } else {
                        mTopics.remove(topic);
                    }
                    send(ack(envelope));
                    break;
                }
                case DATA: {
                    send(ack(envelope));
                    String topic = destinationOf(envelope, body);
                    if (topic != null) {
                        byte[] whole = new byte[ENVELOPE + body.length];
                        System.arraycopy(envelope, 0, whole, 0, ENVELOPE);
                        System.arraycopy(body, 0, whole, ENVELOPE, body.length);
                        for (Connection c : subscribersOf(topic)) {
                            c.send(whole);
                        }
                    }
                    break;
                }
                default:
                    send(ack(envelope));
            }
        }

        void send(byte[] bytes) {
            synchronized (this) {
                try {
                    mStream.write(bytes);
                    mStream.flush();
                } catch (IOException ex) {
                    mOut.println("#" + mNumber + " send failed: " + ex);
                }
            }
        }
    }

    /**
     * A frame of the given type with the request's version and build, and the body.
     */
    static byte[] frame(byte[] request, int type, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(ENVELOPE + body.length);
        b.put(request, 0, 6);
        b.put((byte) type);
        b.put((byte) 1);
        b.putLong(ENVELOPE + body.length);
        b.position(ENVELOPE);
        b.put(body);
        return b.array();
    }

    /**
     * An ACKNOWLEDGE of STATUS_TYPE (0) with status true.
     */
    static byte[] ack(byte[] request) {
        return frame(request, ACKNOWLEDGE, new byte[] {0, 1});
    }

    /**
     * The DN entry of a DATA frame's JMS properties, or null. The envelope's first byte tells the
     * body's byte order; property names and strings keep their big-endian UTF length.
     */
    static String destinationOf(byte[] envelope, byte[] body) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(body).order(envelope[0] == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        b.position((int) ByteBuffer.wrap(envelope).getLong(32));
        b.position(b.position() + 4 + b.getInt()); // the "JMSProperties" label
        int count = b.getInt();
        for (int i = 0; i < count; i++) {
            String name = readUTF(b);
            int typeId = b.getInt();
            Object value = null;
            switch (typeId) {
                case 1: case 2: b.get(); break;
                case 3: case 11: b.getShort(); break;
                case 4: case 6: b.getInt(); break;
                case 5: case 7: case 12: b.getLong(); break;
                case 8: value = readUTF(b); break;
                case 10: b.position(b.position() + b.getInt()); break;
                default: break;
            }
            if ("DN".equals(name) && value instanceof String) {
                return (String) value;
            }
        }
        return null;
    }

    private static String readUTF(ByteBuffer b) throws IOException {
        int start = b.position();
        int length = ((b.get() & 0xFF) << 8) | (b.get() & 0xFF);
        b.position(start + 2 + length);
        return new DataInputStream(new ByteArrayInputStream(b.array(), start, 2 + length)).readUTF();
    }

    public static void main(String[] args) throws Exception {
        MessageServer server = new MessageServer(args.length > 0 ? Integer.parseInt(args[0]) : 18007, System.out);
        System.out.println("Stand-in message server listening on 127.0.0.1:" + server.getPort());
        server.start();
        Thread.currentThread().join();
    }
}
