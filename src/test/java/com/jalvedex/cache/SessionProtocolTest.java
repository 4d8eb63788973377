package com.jalvedex.cache;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encodings that the SDK and its server share: TCP frames, PapayaUtil's dumps/loads. */
@RunWith(RobolectricTestRunner.class)
public class SessionProtocolTest {

    /** A value with arrays turned into lists, so that equals compares contents. */
    private static Object plain(Object value) {
        // Primitive arrays become their Arrays.toString text and String[] becomes a list. Lists
        // and maps are rebuilt item by item, so arrays nested at any depth compare by content; a
        // HashMap compares the same in any key order.
        if (value instanceof byte[])
            return Arrays.toString((byte[]) value);
        if (value instanceof int[])
            return Arrays.toString((int[]) value);
        if (value instanceof String[])
            return Arrays.asList((String[]) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) value)
                list.add(plain(item));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<Object, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(plain(entry.getKey()), plain(entry.getValue()));
            return map;
        }
        return value;
    }

    @Test
    public void framesCarryEveryTypeThatDumpsWrites() throws Exception {
        HashMap<Object, Object> small = new HashMap<Object, Object>();
        small.put("k", 1);
        // Integer keys and a null inside a list are part of what is encoded.
        small.put(2, new Vector<Object>(Arrays.asList("v", null)));
        HashMap<Object, Object> large = new HashMap<Object, Object>();
        Vector<Object> many = new Vector<Object>();
        // 300 entries, more than one byte can count.
        for (int i = 0; i < 300; i++) {
            large.put(i, "v" + i);
            many.add(i);
        }
        // The numbers sit at the 8-bit and 16-bit signed limits and just past them, and the byte
        // arrays are longer than 255 and 65535, so every size of field gets checked.
        Vector<Object> message = new Vector<Object>(Arrays.asList(600, null, -128, 127, -32768, 32767, -40000,
                Integer.MAX_VALUE, Integer.MIN_VALUE, "", "h\u00e9llo \u4e16\u754c", new byte[] {1, -2},
                new byte[300], new byte[70000], new int[] {0, -1, 65536}, new String[] {"a", "", "\u00e9"},
                Long.MIN_VALUE, 1L << 40, small, large, many));

        // Port 0 takes any free port; listening on loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connection.ConnectionCallback callback = (oldState, state) -> { };
            SocketConnecter client = new SocketConnecter(callback);
            client.connect(server.getInetAddress().getHostAddress(), server.getLocalPort());
            try (Socket peer = server.accept()) {
                // 2 is the state reported once connected.
                assertEquals(2, client.state());
                client.send(message);
                DataInputStream input = new DataInputStream(peer.getInputStream());
                // A frame is a 4-byte big-endian length followed by the dumps bytes.
                byte[] frame = new byte[input.readInt()];
                input.readFully(frame);
                assertEquals(plain(message), plain(PapayaUtil.loads(frame)));

                byte[] reply = PapayaUtil.dumps(message);
                DataOutputStream output = new DataOutputStream(peer.getOutputStream());
                output.writeInt(reply.length);
                output.write(reply);
                output.flush();
                byte[] received = null;
                // recv returns null until a whole frame has arrived, so it is polled for up to 10
                // s.
                for (long end = System.currentTimeMillis() + 10000; received == null && System.currentTimeMillis() < end; Thread.sleep(10))
                    received = client.recv();
                assertEquals(plain(message), plain(PapayaUtil.loads(received)));
            }
            client.close();
        }
    }

    @Test
    public void aSecondConnectKeepsTheNewConnection() throws Exception {
        // A backlog of 2 leaves room for the second connect.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            Thread test = Thread.currentThread();
            // a listener that takes its time over a reader's end, as the session's does
            Connection.ConnectionCallback callback = (oldState, state) -> {
                // State 3 is a reader ending. Delaying that callback on the reader's thread makes
                // the first connection's end arrive after the second connect, and the new
                // connection must stay at state 2.
                if (state == 3 && Thread.currentThread() != test)
                    StringUtils.safeSleep(300);
            };
            SocketConnecter client = new SocketConnecter(callback);
            client.connect(server.getInetAddress().getHostAddress(), server.getLocalPort());
            try (Socket first = server.accept()) {
                new DataOutputStream(first.getOutputStream()).writeInt(0); // an empty frame, once its reader runs
                // Waiting for the empty frame proves the first connection's reader has run.
                for (long end = System.currentTimeMillis() + 10000; client.recv() == null && System.currentTimeMillis() < end; Thread.sleep(10))
                    ;
                client.connect(server.getInetAddress().getHostAddress(), server.getLocalPort());
                try (Socket second = server.accept()) {
                    Thread.sleep(800); // the first connection's reader has ended by now
                    assertEquals(2, client.state());
                    client.send(new Vector<Object>(Arrays.asList(600)));
                    DataInputStream input = new DataInputStream(second.getInputStream());
                    byte[] frame = new byte[input.readInt()];
                    input.readFully(frame);
                    assertEquals(Arrays.asList(600), PapayaUtil.loads(frame));
                }
            }
            client.close();
        }
    }
}
