package io.pelvilin.equation.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One column of a table. The type is the rest of the column definition as SQL text, for example
 * "INTEGER PRIMARY KEY" or "TEXT NOT NULL".
 */
public class Field {
    private final String columnName;
    private final String type;

    public Field(String columnName, String type) {
        this.columnName = columnName;
        this.type = type;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * Both parts go into the SQL unquoted, so "id" and "INTEGER PRIMARY KEY" give "id INTEGER
     * PRIMARY KEY".
     */
    public String createColumnDefinition() {
        return String.format("%s %s", columnName, type);
    }

    /**
     * JDBC parameter indexes start at 1.
     */
    public void setValue(PreparedStatement pstmt, int index, Object value) throws SQLException {
        pstmt.setObject(index, value);
    }
}
