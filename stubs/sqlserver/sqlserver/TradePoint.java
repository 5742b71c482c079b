// Part of the SQL Server stand-in (see TdsServer): the TradePoint stored procedures that the app
// executes, as Java functions of the H2 database.
package sqlserver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.SimpleResultSet;

public final class TradePoint {

    /** A GS1 DataMatrix code: 01, the 14-digit GTIN, 21, the serial up to a group separator. */
    private static final Pattern DATA_MATRIX = Pattern.compile("01(\\d{14})21([^\\x1D]+).*", Pattern.DOTALL);

    private TradePoint() {
    }

    /**
     * The goods cards of a scanned code: those whose barcode is the code, or for a DataMatrix code
     * the cards of its GTIN with the code's serial. Columns: id_k, name, series, expiry date, retail
     * price, GTIN, serial.
     */
    public static ResultSet findTovInv(Connection c, String code, BigDecimal idDoc) throws SQLException {
        Matcher dm = DATA_MATRIX.matcher(String.valueOf(code));
        boolean isDataMatrix = dm.matches();
        PreparedStatement stmt = c.prepareStatement("SELECT id_k, name, seria, srocG, cenaRozn, gtin, ? AS serial"
                + " FROM dbo.Tov WHERE " + (isDataMatrix ? "gtin" : "barcode") + " = ? ORDER BY id_k");
        stmt.setString(1, isDataMatrix ? dm.group(2) : "");
        stmt.setString(2, isDataMatrix ? dm.group(1) : code);
        return stmt.executeQuery();
    }

    /**
     * Adds a counted quantity to a document's line. Answers 0 and the line's new total, or 1 and a
     * message when the document does not exist.
     */
    public static ResultSet incTovInv(Connection c, BigDecimal idDoc, BigDecimal idK, BigDecimal kol,
                                      String gtin, String serial) throws SQLException {
        SimpleResultSet answer = new SimpleResultSet();
        answer.addColumn("Err", Types.INTEGER, 10, 0);
        answer.addColumn("Msg", Types.VARCHAR, 255, 0);
        if ("jdbc:columnlist:connection".equals(c.getMetaData().getURL())) {
            return answer; // H2 asks for the columns alone first
        }
        PreparedStatement doc = c.prepareStatement("SELECT DocNo FROM dbo.Invent_h WHERE IdDoc = ?");
        doc.setBigDecimal(1, idDoc);
        if (!doc.executeQuery().next()) {
            answer.addRow(1, "Document " + idDoc + " not found");
            return answer;
        }
        Object[] key = {idDoc, idK, gtin, serial};
        if (update(c, "UPDATE dbo.Invent_d SET kol = kol + ? WHERE IdDoc = ? AND id_k = ? AND gtin = ? AND serial = ?",
                kol, key) == 0) {
            update(c, "INSERT INTO dbo.Invent_d (kol, IdDoc, id_k, gtin, serial) VALUES (?, ?, ?, ?, ?)", kol, key);
        }
        PreparedStatement line = c.prepareStatement(
                "SELECT kol FROM dbo.Invent_d WHERE IdDoc = ? AND id_k = ? AND gtin = ? AND serial = ?");
        for (int i = 0; i < key.length; i++) {
            line.setObject(i + 1, key[i]);
        }
        ResultSet total = line.executeQuery();
        total.next();
        answer.addRow(0, total.getBigDecimal(1).toPlainString());
        return answer;
    }

    private static int update(Connection c, String sql, BigDecimal kol, Object[] key) throws SQLException {
        PreparedStatement stmt = c.prepareStatement(sql);
        stmt.setBigDecimal(1, kol);
        for (int i = 0; i < key.length; i++) {
            stmt.setObject(i + 2, key[i]);
        }
        return stmt.executeUpdate();
    }
}
