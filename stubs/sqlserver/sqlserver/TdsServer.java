// Stand-in for the shop's Microsoft SQL Server, which can't be had on these machines: a TCP server
// speaking as much TDS 8.0 as jTDS 1.3.1 uses with its defaults (LOGIN7, SQL batches and the RPCs
// sp_executesql, sp_prepare, sp_execute and sp_unprepare), handing the SQL to an in-memory H2
// database named TradePoint that tradepoint.sql fills.
// Start: java sqlserver.TdsServer PORT USER PASSWORD
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TdsServer implements Closeable {

    private static final String DB_URL = "jdbc:h2:mem:TradePoint";
    /** Latin1_General_CI_AS, the collation that the login reports and the columns carry. */
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    private final ServerSocket listener;
    private final String user;
    private final String password;
    private final Connection keeper;

    public TdsServer(int port, String user, String password) throws IOException, SQLException {
        this.user = user;
        this.password = password;
        keeper = DriverManager.getConnection(DB_URL + ";INIT=RUNSCRIPT FROM 'classpath:/tradepoint.sql'");
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = listener.accept();
                    Thread session = new Thread(() -> serve(client));
                    session.setDaemon(true);
                    session.start();
                }
            } catch (IOException closed) {
                // the listener was closed
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        new TdsServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("TDS stand-in listening on 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Runs a query on the stand-in's database, for a look at what the app has posted. */
    public String queryString(String sql, Object... values) throws SQLException {
        try (PreparedStatement stmt = keeper.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Override
    public void close() throws IOException {
        listener.close();
        try {
            keeper.createStatement().execute("SHUTDOWN");
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    private void serve(Socket client) {
        List<String> prepared = new ArrayList<>();
        try (Socket s = client; Connection db = DriverManager.getConnection(DB_URL)) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int type = readMessage(in, message);
                ByteBuffer req = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Reply reply = new Reply();
                // Message types other than LOGIN7 (16), SQL batch (1) and RPC (3), such as an
                // attention (6), are read and dropped with no reply, whereas SQL Server answers an
                // attention with a DONE that acknowledges it.
                if (type == 16) {
                    boolean granted = login(req, reply);
                    send(out, reply);
                    if (!granted) {
                        return;
                    }
                } else if (type == 1) {
                    // The batch is split at line breaks and each line is run as its own statement,
                    // so a statement spanning lines fails here, unlike SQL Server, which parses
                    // the batch as a whole.
                    String[] lines = StandardCharsets.UTF_16LE.decode(req).toString().split("\r?\n");
                    for (int i = 0; i < lines.length; i++) {
                        int more = i < lines.length - 1 ? 1 : 0;
                        if (lines[i].trim().toUpperCase().startsWith("SET ")) {
                            reply.done(0xFD, more, 0); // session options are taken as given
                        } else {
                            execute(db, lines[i], new ArrayList<>(), reply, 0xFD, more);
                        }
                    }
                    send(out, reply);
                } else if (type == 3) {
                    rpc(db, req, prepared, reply);
                    send(out, reply);
                }
            }
        } catch (IOException | SQLException e) {
            // the client went away
        }
    }

    private static int readMessage(DataInputStream in, ByteArrayOutputStream message) throws IOException {
        byte[] header = new byte[8];
        do {
            in.readFully(header);
            byte[] body = new byte[((header[2] & 0xFF) << 8 | header[3] & 0xFF) - 8];
            in.readFully(body);
            message.write(body);
        } while ((header[1] & 1) == 0);
        return header[0];
    }

    private static void send(OutputStream out, Reply reply) throws IOException {
        byte[] data = reply.toByteArray();
        int pos = 0;
        do {
            int n = Math.min(4088, data.length - pos);
            int length = n + 8;
            boolean last = pos + n == data.length;
            out.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) (length >> 8), (byte) length, 0, 0, 1, 0});
            out.write(data, pos, n);
            pos += n;
        } while (pos < data.length);
        out.flush();
    }

    private boolean login(ByteBuffer req, Reply reply) {
        String loginUser = text(req, req.getShort(40), req.getShort(42));
        char[] pw = text(req, req.getShort(44), req.getShort(46)).toCharArray();
        for (int i = 0; i < pw.length; i++) {
            int c = pw[i] ^ 0xA5A5;
            pw[i] = (char) ((c & 0x0F0F) << 4 | (c & 0xF0F0) >> 4);
        }
        if (!user.equals(loginUser) || !password.equals(new String(pw))) {
            reply.error(18456, 14, "Login failed for user '" + loginUser + "'.");
            reply.done(0xFD, 0, 2);
            return false;
        }
        String product = "Microsoft SQL Server";
        reply.write(0xAD);
        reply.u16(10 + 2 * product.length());
        reply.write(new byte[] {1, 0x71, 0, 0, 1}, 0, 5);
        reply.bVarchar(product);
        reply.write(new byte[] {8, 0, 0, 0}, 0, 4);
        // The login always reports TradePoint as the current database, whatever database the
        // client names, whereas SQL Server switches to the database asked for.
        reply.write(0xE3); // database TradePoint
        reply.u16(3 + 2 * ("TradePoint".length() + "master".length()));
        reply.write(1);
        reply.bVarchar("TradePoint");
        reply.bVarchar("master");
        reply.write(0xE3); // collation
        reply.u16(8);
        reply.write(7);
        reply.write(5);
        reply.write(COLLATION, 0, 5);
        reply.write(0);
        reply.done(0xFD, 0, 0);
        return true;
    }

    private static String text(ByteBuffer req, int offset, int chars) {
        return new String(req.array(), offset, chars * 2, StandardCharsets.UTF_16LE);
    }

    private void rpc(Connection db, ByteBuffer req, List<String> prepared, Reply reply) {
        int nameLength = req.getShort() & 0xFFFF;
        int procId = nameLength == 0xFFFF ? req.getShort() : -1;
        if (procId < 0) {
            req.position(req.position() + 2 * nameLength);
        }
        req.getShort(); // option flags
        List<Object> params = new ArrayList<>();
        while (req.hasRemaining()) {
            int nameChars = req.get() & 0xFF;
            req.position(req.position() + 2 * nameChars + 1); // name and status
            params.add(value(req));
        }
        if (procId == 10) { // sp_executesql: statement, parameter definitions, values
            execute(db, (String) params.get(0), params.subList(2, params.size()), reply, 0xFF, 1);
        } else if (procId == 11) { // sp_prepare: handle (output), definitions, statement, options
            prepared.add((String) params.get(2));
            int handle = prepared.size();
            reply.write(0xAC);
            reply.u16(0);
            reply.bVarchar("");
            reply.write(new byte[] {1, 0, 0, 0, 0, 0x26, 4, 4}, 0, 8);
            reply.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(handle).array(), 0, 4);
        } else if (procId == 12) { // sp_execute: handle, values
            String sql = prepared.get(((Number) params.get(0)).intValue() - 1);
            execute(db, sql, params.subList(1, params.size()), reply, 0xFF, 1);
        } else if (procId == 15) { // sp_unprepare: handle
            prepared.set(((Number) params.get(0)).intValue() - 1, null);
        } else {
            // A procedure called by name, or by any id but 10, 11, 12 and 15, gets error 2812 and
            // is not run, where SQL Server would run an existing stored procedure of that name.
            reply.error(2812, 16, "Could not find stored procedure.");
        }
        reply.done(0xFE, 0, 0);
    }

    /** Reads one RPC parameter's type info and value, for the types that jTDS sends by default. */
    private static Object value(ByteBuffer req) {
        int type = req.get() & 0xFF;
        switch (type) {
            case 0x26: { // INTN
                req.get();
                int length = req.get();
                return length == 0 ? null : length == 8 ? req.getLong() : (Object) req.getInt();
            }
            case 0x6A:
            case 0x6C: { // DECIMAL, NUMERIC
                req.get();
                req.get();
                int scale = req.get();
                int length = req.get();
                if (length == 0) {
                    return null;
                }
                int sign = req.get() == 0 ? -1 : 1;
                byte[] magnitude = new byte[length - 1];
                for (int i = magnitude.length - 1; i >= 0; i--) {
                    magnitude[i] = req.get();
                }
                return new BigDecimal(new BigInteger(sign, magnitude), scale);
            }
            case 0xE7: { // NVARCHAR
                req.position(req.position() + 7);
                int length = req.getShort() & 0xFFFF;
                return length == 0xFFFF ? null : chars(req, length);
            }
            case 0x63: { // NTEXT
                req.position(req.position() + 9);
                return chars(req, req.getInt());
            }
            default:
                throw new IllegalArgumentException("TDS type 0x" + Integer.toHexString(type) + " is not served");
        }
    }

    private static String chars(ByteBuffer req, int bytes) {
        String s = new String(req.array(), req.position(), bytes, StandardCharsets.UTF_16LE);
        req.position(req.position() + bytes);
        return s;
    }

    /**
     * Runs one T-SQL statement on H2: EXECUTE name args becomes CALL name(args), jTDS's @P0, @P1
     * markers become ?, and @@MAX_PRECISION is this server's 38.
     */
    private static void execute(Connection db, String tsql, List<Object> values, Reply reply, int doneToken, int more) {
        String sql = tsql.trim().replaceFirst("(?is)^EXEC(UTE)?\\s+([\\w.]+)\\s*(.*)$", "CALL $2($3)")
                .replaceAll("@P\\d+", "?").replace("@@MAX_PRECISION", "38");
        try (PreparedStatement stmt = db.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                stmt.setObject(i + 1, values.get(i));
            }
            int count = 0;
            if (stmt.execute()) {
                ResultSet rs = stmt.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                reply.write(0x81);
                reply.u16(meta.getColumnCount());
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    // Every column, whatever its H2 type, is described as nvarchar(4000) and each
                    // value is sent as its string form, whereas SQL Server sends each column's own
                    // type, so a client reads numbers and dates as text here.
                    reply.write(new byte[] {0, 0, 1, 0, (byte) 0xE7, 0x40, 0x1F}, 0, 7); // nullable nvarchar(4000)
                    reply.write(COLLATION, 0, 5);
                    reply.bVarchar(meta.getColumnLabel(c));
                }
                while (rs.next()) {
                    reply.write(0xD1);
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        String v = rs.getString(c);
                        reply.u16(v == null ? 0xFFFF : 2 * v.length());
                        reply.ucs2(v == null ? "" : v);
                    }
                    count++;
                }
            } else {
                count = stmt.getUpdateCount();
            }
            reply.done(doneToken, more, 0x10, count);
        } catch (SQLException | RuntimeException e) {
            // Any failure is reported as error 50000 with H2's message, whereas SQL Server reports
            // each error under its own number.
            reply.error(50000, 16, e.getMessage());
            reply.done(doneToken, more, 2);
        }
    }

    /** A reply's token stream, little-endian as TDS writes it. */
    private static final class Reply extends ByteArrayOutputStream {

        void u16(int v) {
            write(v);
            write(v >> 8);
        }

        void ucs2(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
            write(b, 0, b.length);
        }

        void bVarchar(String s) {
            write(s.length());
            ucs2(s);
        }

        void done(int token, int more, int status) {
            done(token, more, status, 0);
        }

        void done(int token, int more, int status, int count) {
            write(token);
            u16(status | more);
            u16(0);
            u16(count);
            u16(count >> 16);
        }

        void error(int number, int severity, String message) {
            String server = "TradePoint";
            write(0xAA);
            u16(12 + 2 * (message.length() + server.length()));
            u16(number);
            u16(number >> 16);
            write(1);
            write(severity);
            u16(message.length());
            ucs2(message);
            bVarchar(server);
            write(0);
            u16(1);
        }
    }
}
