/*
 * Checks DatabaseLayer against SQLite through JDBC. Before each test, a fresh in-memory database
 * gets a three-row people table, built by the layer's own createTable and insert builders. Each
 * test then runs builder chains and compares the rows read back. read flattens each row into a
 * space-joined string, so expectations are plain text and SQL NULL shows as "null". Only the
 * transaction test uses a file database, because a second connection must see what the first
 * committed.
 */
package io.pelvilin.equation.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.pelvilin.equation.data.DatabaseLayer.ConflictMode;
import io.pelvilin.equation.data.DatabaseLayer.InjectableField;
import io.pelvilin.equation.data.DatabaseLayer.InjectableOperatorField;
import io.pelvilin.equation.data.DatabaseLayer.Order;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseLayerTest {
    /**
     * id is declared INTEGER PRIMARY KEY, so reusing an id makes an insert conflict;
     * insertHandlesConflictModes relies on this.
     */
    private final Field id = new Field("id", "INTEGER PRIMARY KEY");
    private final Field name = new Field("name", "TEXT");
    private final Field city = new Field("city", "TEXT");
    private Connection connection;
    private DatabaseLayer db;

    @BeforeEach
    void open() throws SQLException {
        // An in-memory SQLite database belongs to its one connection and is dropped when close
        // runs, so no test sees another test's rows.
        connection = DriverManager.getConnection("jdbc:sqlite::memory:");
        db = new DatabaseLayer(connection);
        db.createTable("people").fields(List.of(id, name, city)).execute();
        db.insert("people").bulkValues(List.of(row(1, "Ada", "Paris"), row(2, "Bob", "Rome"), row(3, "Cy", "Paris"))).execute();
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    /**
     * Values are given in the table's column order (id, name, city), which matches the expected
     * strings such as "1 Ada Paris".
     */
    private List<InjectableField> row(int idValue, String nameValue, String cityValue) {
        return List.of(new InjectableField(id, idValue), new InjectableField(name, nameValue), new InjectableField(city, cityValue));
    }

    /**
     * The try closes the result set even if a read fails; later assertions expect its statement to
     * be closed afterwards. StringJoiner turns a null column into the text "null".
     */
    private static List<String> read(ResultSet rows) throws SQLException {
        List<String> result = new ArrayList<>();
        try (rows) {
            while (rows.next()) {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    columns.add(rows.getString(i));
                }
                result.add(String.join(" ", columns));
            }
        }
        return result;
    }

    /**
     * Rows are sorted by id so the expected lists do not depend on SQLite's scan order.
     */
    private List<String> all(String table) throws SQLException {
        return read(db.selectRaw(List.of("*")).from(table).orderBy("id", Order.ASC).execute());
    }

    @Test
    void createTableMakesColumnsAndLeavesAnExistingTable() throws SQLException {
        assertEquals(List.of("1 Ada Paris", "2 Bob Rome", "3 Cy Paris"), all("people"));
        // Creating the table again with fewer columns must keep both the rows and the city column;
        // the expectation is unchanged.
        db.createTable("people").fields(List.of(id, name)).execute();
        assertEquals(List.of("1 Ada Paris", "2 Bob Rome", "3 Cy Paris"), all("people"));
    }

    @Test
    void virtualTableFindsMatchesInItsContentTable() throws SQLException {
        db.createVirtualTable("search").using("fts5").content("people", "id").fields(List.of(name, city)).execute();
        // An external-content FTS5 table indexes nothing until the 'rebuild' command reads the
        // people rows. Without it, the MATCH finds no row.
        db.executeQuery("INSERT INTO search(search) VALUES('rebuild')");
        List<String> found = read(db.selectRaw(List.of("rowid")).from("search").where("search MATCH ?", pstmt -> pstmt.setString(1, "rome")).execute());
        assertEquals(List.of("2"), found);
    }

    @Test
    void alterTableAddsAColumnAndRenames() throws SQLException {
        Field age = new Field("age", "INTEGER");
        db.alterTable("people").addColumn(age).execute();
        db.update("people").values(Map.of(age, 40)).where("id = 1").execute();
        db.alterTable("people").renameTo("persons").execute();
        // age is added after city, so it is the fourth column, and only row 1 was given a value.
        assertEquals(List.of("1 Ada Paris 40", "2 Bob Rome null", "3 Cy Paris null"), all("persons"));
    }

    @Test
    void selectBindsFiltersJoinsOrdersAndLimits() throws SQLException {
        // id > 1 keeps rows 2 and 3, and city <> 'Rome' drops row 2. Only "Cy" remains, so the
        // conditions must be joined with AND.
        List<InjectableOperatorField> whereFields = List.of(new InjectableOperatorField(id, 1, ">"), new InjectableOperatorField(city, "Rome", "<>"));
        assertEquals(List.of("Cy"), read(db.select(List.of(name)).from("people").where(whereFields).execute()));
        assertEquals(List.of("3", "2", "1"), read(db.select(List.of(id)).from("people").orderBy("id", Order.DESC).execute()));
        assertEquals(List.of(), read(db.select(List.of(id)).from("people").limit(0).execute()));
        // Expecting only Bob means the second raw where replaces the first. AND would match
        // nothing, and OR would also return Ada.
        assertEquals(List.of("Bob"), read(db.select(List.of(name)).from("people").where("id = 1").where("id = 2").execute()));

        ResultSet rows = db.select(List.of(id)).from("people").execute();
        read(rows);
        assertTrue(rows.getStatement().isClosed());
        // The array keeps the statement the binder received, so it can be checked after the
        // exception. The SQL has a single ?, so binding index 2 makes execution fail.
        PreparedStatement[] bound = new PreparedStatement[1];
        assertThrows(Exception.class, () -> db.select(List.of(id)).from("people").where("id = ?", pstmt -> {
            bound[0] = pstmt;
            pstmt.setInt(2, 1);
        }).execute());
        assertTrue(bound[0].isClosed());

        Field personId = new Field("person_id", "INTEGER");
        Field pet = new Field("pet", "TEXT");
        db.createTable("pets").fields(List.of(personId, pet)).execute();
        db.executeQuery("INSERT INTO pets VALUES (1, 'cat'), (2, 'dog'), (3, 'owl')");
        // Joining people.id to pets.person_id and filtering on Paris leaves ids 1 (cat) and 3
        // (owl). The unqualified "id" is unambiguous because pets has no id column.
        List<String> joined = read(db.selectRaw(List.of("people.name", "pets.pet")).from("people")
                .innerJoin("pets", "people", id, "pets", personId)
                .where("people.city = ?", pstmt -> pstmt.setString(1, "Paris"))
                .orderBy("id", Order.ASC).execute());
        assertEquals(List.of("Ada cat", "Cy owl"), joined);
    }

    @Test
    void insertHandlesConflictModes() throws SQLException {
        // The returned count is the number of changed rows. IGNORE on the existing id 1 changes
        // nothing, while REPLACE on id 2 replaces Bob with Bea. A null mode is expected to fail on
        // a duplicate just like giving no mode.
        assertEquals(1, db.insert("people").values(Map.of(id, 4, name, "Di", city, "Oslo")).execute());
        assertEquals(0, db.insert("people").bulkValues(List.of(row(1, "X", "Y"))).onConflict(ConflictMode.IGNORE).execute());
        assertEquals(1, db.insert("people").bulkValues(List.of(row(2, "Bea", "Rome"))).onConflict(ConflictMode.REPLACE).execute());
        assertThrows(SQLException.class, () -> db.insert("people").bulkValues(List.of(row(3, "X", "Y"))).execute());
        assertThrows(SQLException.class, () -> db.insert("people").bulkValues(List.of(row(3, "X", "Y"))).onConflict(null).execute());
        assertEquals(List.of("1 Ada Paris", "2 Bea Rome", "3 Cy Paris", "4 Di Oslo"), all("people"));
    }

    @Test
    void updateBindsSetValuesBeforeWhereFields() throws SQLException {
        // An operator field given no operator must act as equality, since exactly row 2 changes.
        int changed = db.update("people").values(List.of(new InjectableField(name, "Bo"), new InjectableField(city, "Milan")))
                .where(List.of(new InjectableOperatorField(id, 2))).execute();
        assertEquals(1, changed);
        // Rows 1 and 3 are in Paris, so two rows change.
        assertEquals(2, db.update("people").values(Map.of(city, "Lyon")).where("city = 'Paris'").execute());
        assertEquals(List.of("1 Ada Lyon", "2 Bo Milan", "3 Cy Lyon"), all("people"));
    }

    @Test
    void deleteRemovesMatchingRowsOrAll() throws SQLException {
        // Deletes rows 1 and 3. The later delete with no where removes the one remaining row.
        assertEquals(2, db.delete("people").where(List.of(new InjectableOperatorField(city, "Paris"))).execute());
        assertEquals(List.of("2 Bob Rome"), all("people"));
        assertEquals(1, db.delete("people").execute());
        assertEquals(List.of(), all("people"));
    }

    @Test
    void transactionCommitsAndEndsWithAutoCommit(@TempDir Path folder) throws SQLException {
        // A temp-file database lets two separate connections share the same data.
        String url = "jdbc:sqlite:" + folder.resolve("data.db");
        try (Connection first = DriverManager.getConnection(url); Connection second = DriverManager.getConnection(url)) {
            DatabaseLayer layer = new DatabaseLayer(first);
            layer.createTable("people").fields(List.of(id, name)).execute();
            layer.beginTransaction();
            layer.insert("people").values(Map.of(id, 1, name, "Ada")).execute();
            // The rollback discards Ada's row. Bob's row is the only one the second connection
            // reads, so the closeTransaction and endTransaction sequence must have committed it.
            first.rollback();
            layer.insert("people").values(Map.of(id, 2, name, "Bob")).execute();
            layer.closeTransaction();
            layer.endTransaction();
            assertTrue(first.getAutoCommit());
            assertEquals(List.of("2 Bob"), read(new DatabaseLayer(second).selectRaw(List.of("*")).from("people").execute()));
        }
    }

    @Test
    void executeQueryTellsWhetherThereIsAResultSet() throws SQLException {
        // A SELECT yields a result set, but CREATE TABLE does not.
        assertTrue(db.executeQuery("SELECT * FROM people"));
        assertFalse(db.executeQuery("CREATE TABLE other (x INTEGER)"));
    }
}
