// Stand-in of the platform: runs SQL on an in-memory H2 database per route, made from the db/<route>.sql
// resource. Before each query the tables are filled from the record store's table of the same name:
// column fid takes the record id, f<name>id a referenced record's id and f<name> the field's value.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.DataStore;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    /**
     * algoKey is ignored here, while the platform uses it to name the resulting data set.
     */
    public static synchronized DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try {
            Connection conn = connect(route.getName());
            fillTables(conn);
            List<Row> rows = new ArrayList<>();
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(sql.replaceAll("\\{ts\\s*'([^']*)'\\}", "TIMESTAMP '$1'"))) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                    }
                    rows.add(new Row(row));
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection connect(String route) throws SQLException {
        Connection conn = CONNECTIONS.get(route);
        if (conn == null) {
            conn = DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/" + route + ".sql");
                 Statement st = conn.createStatement()) {
                for (String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!ddl.trim().isEmpty()) {
                        st.execute(ddl);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CONNECTIONS.put(route, conn);
        }
        return conn;
    }

    private static void fillTables(Connection conn) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", null, new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        for (String table : tables) {
            List<String> columns = new ArrayList<>();
            try (ResultSet rs = conn.getMetaData().getColumns(null, "PUBLIC", table, null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }
            try (Statement st = conn.createStatement()) {
                st.execute("DELETE FROM " + table);
            }
            String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO " + table + " (" + String.join(",", columns) + ") VALUES (" + marks + ")")) {
                for (Map<String, Object> record : DataStore.tables().getOrDefault(table.toLowerCase(Locale.ROOT), new HashMap<>()).values()) {
                    for (int i = 0; i < columns.size(); i++) {
                        String field = columns.get(i).substring(1);
                        Object value = record.containsKey(field) ? record.get(field)
                                : field.endsWith("id") ? record.get(field.substring(0, field.length() - 2)) : null;
                        insert.setObject(i + 1, value instanceof java.util.Date ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
                    }
                    insert.executeUpdate();
                }
            }
        }
    }
}
