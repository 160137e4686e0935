package io.pelvilin.equation.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * A short example of a caller: it hands an in-memory SQLite connection to DatabaseLayer, creates a
 * table, inserts two rows and prints what a select reads back.
 */
public class Example {
    public static void main(String[] args) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            DatabaseLayer db = new DatabaseLayer(connection);
            Field id = new Field("id", "INTEGER PRIMARY KEY");
            // NOT NULL makes an insert without a name fail.
            Field name = new Field("name", "TEXT NOT NULL");
            db.createTable("people").fields(List.of(id, name)).execute();
            db.insert("people").values(Map.of(id, 1, name, "Ada")).execute();
            db.insert("people").values(Map.of(id, 2, name, "Grace")).execute();
            // The try block closes the rows after reading. Ordering by id prints "1 Ada" then "2
            // Grace".
            try (ResultSet rows = db.select(List.of(id, name)).from("people").orderBy("id", DatabaseLayer.Order.ASC).execute()) {
                while (rows.next()) {
                    System.out.println(String.format("%d %s", rows.getInt("id"), rows.getString("name")));
                }
            }
        }
    }
}
