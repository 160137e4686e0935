/*
 * Builds SQL statements as fluent chains over a single shared JDBC Connection, for table creation,
 * schema changes, select, insert, update and delete. Each entry method on DatabaseLayer returns a
 * first stage that holds the connection; follow-up calls return later stages, and only a final
 * execute call assembles the query text, prints it to standard output and runs it. Values travel
 * through PreparedStatement placeholders bound by Field.setValue, while table names, column names,
 * raw where text and operators are pasted into the SQL as given. Transactions are driven by the
 * caller in order: beginTransaction, then closeTransaction to commit, then endTransaction to
 * restore auto-commit.
 */
package io.pelvilin.equation.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Every builder it creates shares this one connection; none of them opens or closes it, so the
 * connection's lifetime belongs to whoever passed it in.
 */
public class DatabaseLayer {
    private final Connection connection;

    public DatabaseLayer(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * With auto-commit off, every following statement on the shared connection joins one
     * transaction until closeTransaction commits it; endTransaction must follow, or the connection
     * stays in manual-commit mode for all later callers.
     */
    public void beginTransaction() throws SQLException {
        connection.setAutoCommit(false);
    }

    /**
     * Commits the pending work but leaves auto-commit off, so it is only half of ending a
     * transaction and is meant to be followed by endTransaction.
     */
    public void closeTransaction() throws SQLException {
        connection.commit();
    }

    /**
     * Switching auto-commit back on restores per-statement commits; under JDBC, doing so while
     * changes are still pending also commits them.
     */
    public void endTransaction() throws SQLException {
        connection.setAutoCommit(true);
    }

    public CreateTable createTable(String tableName) {
        return new CreateTable(connection, tableName);
    }

    public CreateVirtualTable createVirtualTable(String tableName) {
        return new CreateVirtualTable(connection, tableName);
    }

    public AlterTable alterTable(String tableName) {
        return new AlterTable(connection, tableName);
    }

    /**
     * Each Field contributes only its column name, so the select list is unqualified; selectRaw
     * passes its strings through untouched, which allows qualified names or expressions.
     */
    public Select select(List<Field> fields) {
        return new Select(connection, fields.stream().map(Field::getColumnName).collect(Collectors.toList()));
    }

    public Select selectRaw(List<String> fields) {
        return new Select(connection, fields);
    }

    public Insert insert(String tableName) {
        return new Insert(connection, tableName);
    }

    public Update update(String tableName) {
        return new Update(connection, tableName);
    }

    /**
     * Delete has no options before the table is chosen, so this goes straight to the executable
     * stage.
     */
    public ExecutableDelete delete(String tableName) {
        return new Delete(connection).from(tableName);
    }

    /**
     * Runs any SQL text through a plain Statement; the result is true only when the first result
     * is a ResultSet, and that set is closed along with the statement, so it cannot be read
     * afterward.
     */
    public boolean executeQuery(String query) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            System.out.println(query);
            return stmt.execute(query);
        }
    }

    public static class CreateTable {
        private final Connection connection;
        private final String tableName;

        public CreateTable(Connection connection, String tableName) {
            this.connection = connection;
            this.tableName = tableName;
        }

        public ExecutableCreateTable fields(List<Field> fields) {
            return new ExecutableCreateTable(this, fields);
        }

        public Connection getConnection() {
            return connection;
        }

        public String getTableName() {
            return tableName;
        }
    }

    /**
     * Final CREATE TABLE stage; because of IF NOT EXISTS, running it against an existing table
     * leaves that table unchanged even if its columns differ, so later schema changes go through
     * alterTable.
     */
    public static class ExecutableCreateTable {
        private final CreateTable createTable;
        private final List<Field> fields;

        public ExecutableCreateTable(CreateTable createTable, List<Field> fields) {
            this.createTable = createTable;
            this.fields = fields;
        }

        public boolean execute() throws SQLException {
            // For example, table notes with fields whose definitions are "id INTEGER" and "title
            // TEXT" yields CREATE TABLE IF NOT EXISTS notes (id INTEGER, title TEXT).
            String fields = this.fields.stream().map(Field::createColumnDefinition).collect(Collectors.joining(", "));
            String query = String.format("CREATE TABLE IF NOT EXISTS %s (%s)", createTable.getTableName(), fields);
            try (Statement stmt = createTable.getConnection().createStatement()) {
                System.out.println(query);
                return stmt.execute(query);
            }
        }
    }

    /**
     * First stage of a virtual table; the module name comes only from using(), and if that is
     * never called it stays null and String.format writes the word null into the query.
     */
    public static class CreateVirtualTable {
        private final Connection connection;
        private final String tableName;
        private String moduleName;

        public CreateVirtualTable(Connection connection, String tableName) {
            this.connection = connection;
            this.tableName = tableName;
        }

        public CreateVirtualTable using(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        /**
         * Both strings are copied verbatim into the module arguments as content= and
         * content_rowid=, with no quoting.
         */
        public CreateVirtualTableWithContent content(String content, String contentRowId) {
            return new CreateVirtualTableWithContent(this, content, contentRowId);
        }

        public Connection getConnection() {
            return connection;
        }

        public String getTableName() {
            return tableName;
        }

        public String getModuleName() {
            return moduleName;
        }
    }

    public static class CreateVirtualTableWithContent {
        private final CreateVirtualTable createVirtualTable;
        private final String content;
        private final String contentRowId;

        public CreateVirtualTableWithContent(CreateVirtualTable createVirtualTable, String content, String contentRowId) {
            this.createVirtualTable = createVirtualTable;
            this.content = content;
            this.contentRowId = contentRowId;
        }

        public CreateVirtualTable getCreateVirtualTable() {
            return createVirtualTable;
        }

        public String getContent() {
            return content;
        }

        public String getContentRowId() {
            return contentRowId;
        }

        public ExecutableCreateVirtualTable fields(List<Field> fields) {
            return new ExecutableCreateVirtualTable(this, fields);
        }
    }

    public static class ExecutableCreateVirtualTable {
        private final CreateVirtualTableWithContent createVirtualTableWithContent;
        private final List<Field> fields;

        public ExecutableCreateVirtualTable(CreateVirtualTableWithContent createVirtualTableWithContent, List<Field> fields) {
            this.createVirtualTableWithContent = createVirtualTableWithContent;
            this.fields = fields;
        }

        public boolean execute() throws SQLException {
            // Only bare column names are listed, without types, because the module's argument list
            // is written as plain names followed by the two options. Example: fields title and
            // body, content notes, row id id, module fts5 and table notes_fts give CREATE VIRTUAL
            // TABLE IF NOT EXISTS notes_fts USING fts5 (title, body, content=notes,
            // content_rowid=id).
            String fields = this.fields.stream().map(Field::getColumnName).collect(Collectors.joining(", "));
            fields += ", content=" + createVirtualTableWithContent.getContent();
            fields += ", content_rowid=" + createVirtualTableWithContent.getContentRowId();
            String query = String.format("CREATE VIRTUAL TABLE IF NOT EXISTS %s USING %s (%s)", createVirtualTableWithContent.getCreateVirtualTable().getTableName(), createVirtualTableWithContent.getCreateVirtualTable().getModuleName(), fields);
            try (Statement stmt = createVirtualTableWithContent.getCreateVirtualTable().getConnection().createStatement()) {
                System.out.println(query);
                return stmt.execute(query);
            }
        }
    }

    /**
     * Branches into one of two single-statement stages, adding a column or renaming the table.
     */
    public static class AlterTable {
        private final Connection connection;
        private final String tableName;

        public AlterTable(Connection connection, String tableName) {
            this.connection = connection;
            this.tableName = tableName;
        }

        public AlterTableWithAddColumn addColumn(Field newField) {
            return new AlterTableWithAddColumn(this, newField);
        }

        public AlterTableWithRenameTo renameTo(String newTableName) {
            return new AlterTableWithRenameTo(this, newTableName);
        }

        public Connection getConnection() {
            return connection;
        }

        public String getTableName() {
            return tableName;
        }
    }

    public static class AlterTableWithAddColumn {
        private final AlterTable alterTable;
        private final Field newField;

        public AlterTableWithAddColumn(AlterTable alterTable, Field newField) {
            this.alterTable = alterTable;
            this.newField = newField;
        }

        public boolean execute() throws SQLException {
            // Reuses createColumnDefinition, so one Field produces the same definition here as in
            // createTable; no existence check is made, unlike CREATE TABLE IF NOT EXISTS.
            String query = String.format("ALTER TABLE %s ADD COLUMN %s", alterTable.getTableName(), newField.createColumnDefinition());
            try (Statement stmt = alterTable.getConnection().createStatement()) {
                System.out.println(query);
                return stmt.execute(query);
            }
        }
    }

    public static class AlterTableWithRenameTo {
        private final AlterTable alterTable;
        private final String newTableName;

        public AlterTableWithRenameTo(AlterTable alterTable, String newTableName) {
            this.alterTable = alterTable;
            this.newTableName = newTableName;
        }

        public boolean execute() throws SQLException {
            String query = String.format("ALTER TABLE %s RENAME TO %s", alterTable.getTableName(), newTableName);
            try (Statement stmt = alterTable.getConnection().createStatement()) {
                System.out.println(query);
                return stmt.execute(query);
            }
        }
    }

    /**
     * Holds the raw select list; createQueryPart joins it with commas, so an empty list produces
     * SELECT  FROM with nothing between.
     */
    public static class Select {
        private final Connection connection;
        private final List<String> fields;

        public Select(Connection connection, List<String> fields) {
            this.connection = connection;
            this.fields = fields;
        }

        public ExecutableSelect from(String tableName) {
            return new ExecutableSelect(this, tableName);
        }

        public Connection getConnection() {
            return connection;
        }

        public String createQueryPart() {
            return fields.stream().collect(Collectors.joining(", "));
        }
    }

    /**
     * Holds one of three where forms: raw text with nothing to bind, raw text plus a consumer that
     * binds its own placeholders, or a field list that both writes the conditions and binds their
     * values. Each constructor fills only its own form, so applyStatement runs at most one of the
     * two binding paths.
     */
    public static class WhereClause {
        private String where;
        private TryConsumer<PreparedStatement> statementConsumer;
        private List<InjectableOperatorField> whereFields;

        public WhereClause(String where) {
            this.where = where;
        }

        public WhereClause(String where, TryConsumer<PreparedStatement> statementConsumer) {
            this.where = where;
            this.statementConsumer = statementConsumer;
        }

        public WhereClause(List<InjectableOperatorField> whereFields) {
            this.whereFields = whereFields;
            // Conditions are written as column, operator and placeholder with no spaces and joined
            // by AND; for example age with ">" and name with the default "=" give age>? AND
            // name=?.
            this.where = this.whereFields.stream().map(field -> String.format("%s%s?", field.getField().getColumnName(), field.getOperator())).collect(Collectors.joining(" AND "));
        }

        public String getClause() {
            return " WHERE " + where;
        }

        /**
         * baseIndex is how many placeholders precede the WHERE clause; field i binds at baseIndex
         * + i + 1, so an UPDATE with two SET values binds its first condition at 3. The consumer
         * gets the statement with no offset and must use absolute indices, counting any SET
         * placeholders itself.
         */
        public void applyStatement(PreparedStatement pstmt, int baseIndex) throws SQLException {
            if (whereFields != null) {
                for (int i = 0; i < whereFields.size(); i++) {
                    InjectableOperatorField field = whereFields.get(i);
                    field.getField().setValue(pstmt, baseIndex + i + 1, field.getValue());
                }
            }
            if (statementConsumer != null) {
                statementConsumer.accept(pstmt);
            }
        }
    }

    public static class ExecutableSelect {
        private final Select select;
        private final String tableName;
        /**
         * Joins are written in the order they were added, before any WHERE.
         */
        private List<InnerJoin> innerJoins = new ArrayList<>();
        private WhereClause whereClause;
        private List<OrderBy> orderBys = new ArrayList<>();
        /**
         * -1 means no LIMIT clause; any value from 0 upward is emitted, so limit(0) asks for no
         * rows.
         */
        private int limit = -1;

        public ExecutableSelect(Select select, String tableName) {
            this.select = select;
            this.tableName = tableName;
        }


        public ExecutableSelect innerJoin(String joinTable, String leftTable, Field leftField, String rightTable, Field rightField) {
            innerJoins.add(new InnerJoin(joinTable, leftTable, leftField, rightTable, rightField));
            return this;
        }

        /**
         * Each where call replaces the previous clause rather than adding to it, for all three
         * overloads.
         */
        public ExecutableSelect where(String where) {
            whereClause = new WhereClause(where);
            return this;
        }

        public ExecutableSelect where(String where, TryConsumer<PreparedStatement> statementConsumer) {
            whereClause = new WhereClause(where, statementConsumer);
            return this;
        }

        public ExecutableSelect where(List<InjectableOperatorField> whereFields) {
            whereClause = new WhereClause(whereFields);
            return this;
        }

        public ExecutableSelect orderBy(String column, Order order) {
            orderBys.add(new OrderBy(column, order));
            return this;
        }

        public ExecutableSelect limit(int limit) {
            this.limit = limit;
            return this;
        }

        public ResultSet execute() throws SQLException {
            String query = String.format("SELECT %s FROM %s", select.createQueryPart(), tableName);
            for (InnerJoin innerJoin : innerJoins) {
                query += " " + innerJoin.createStatement();
            }
            if (whereClause != null) {
                query += whereClause.getClause();
            }
            if (!orderBys.isEmpty()) {
                query += " ORDER BY";
                String separator = " ";
                for (OrderBy orderBy : orderBys) {
                    // Every ORDER BY column is prefixed with the FROM table, so orderBy("created",
                    // DESC) on notes appends ORDER BY notes.created DESC, and further columns
                    // follow after a comma.
                    query += separator + tableName + "." + orderBy.createStatement();
                    separator = ", ";
                }
            }
            if (limit >= 0) {
                query += " LIMIT " + limit;
            }
            // The statement is not in try-with-resources because the returned ResultSet must
            // outlive this method; the catch below closes it if binding or execution fails, so
            // only a successful call hands ownership to the caller.
            PreparedStatement stmt = select.getConnection().prepareStatement(query);
            try {
                if (whereClause != null) {
                    whereClause.applyStatement(stmt, 0);
                }
                System.out.println(stmt.toString());
                // The caller receives the ResultSet and reads it while the statement is still open;
                // closing the ResultSet closes the statement too.
                stmt.closeOnCompletion();
                return stmt.executeQuery();
            } catch (SQLException | RuntimeException e) {
                stmt.close();
                throw e;
            }
        }
    }

    /**
     * Renders one join; for example joinTable tags, left notes with a field named id, right tags
     * with a field named note_id give INNER JOIN tags ON notes.id = tags.note_id.
     */
    private record InnerJoin(String joinTable, String leftTable, Field leftField, String rightTable, Field rightField) {
        public String createStatement() {
            return String.format("INNER JOIN %s ON %s.%s = %s.%s", joinTable, leftTable, leftField.getColumnName(), rightTable, rightField.getColumnName());
        }
    }

    private record OrderBy(String column, Order order) {
        public String createStatement() {
            return String.format("%s %s", column, order.name());
        }
    }

    /**
     * OrderBy writes the constant's name straight into the SQL, so each constant's name must
     * itself be the SQL keyword.
     */
    public enum Order {
        ASC,
        DESC
    }

    public static class Insert {
        private final Connection connection;
        private final String tableName;

        public Insert(Connection connection, String tableName) {
            this.connection = connection;
            this.tableName = tableName;
        }

        /**
         * Wraps one row as a single-element bulk list; columns follow the map's iteration order,
         * and because names and bound values come from the same list they stay aligned whatever
         * that order is.
         */
        public ExecutableInsert values(Map<Field, Object> values) {
            List<InjectableField> injectableValues = values.entrySet().stream().map(entry -> new InjectableField(entry.getKey(), entry.getValue())).collect(Collectors.toList());
            return new ExecutableInsert(this, List.of(injectableValues));
        }

        /**
         * Column names and the per-row index step are taken from the first row, so every row must
         * list the same fields in the same order and count.
         */
        public ExecutableInsert bulkValues(List<List<InjectableField>> bulkValues) {
            return new ExecutableInsert(this, bulkValues);
        }

        public Connection getConnection() {
            return connection;
        }

        public String getTableName() {
            return tableName;
        }
    }

    public static class ExecutableInsert {
        private final Insert insert;
        private final List<List<InjectableField>> bulkValues;
        private ConflictMode conflictMode = ConflictMode.NONE;

        public ExecutableInsert(Insert insert, List<List<InjectableField>> bulkValues) {
            this.insert = insert;
            this.bulkValues = bulkValues;
        }

        /**
         * Passing null resets the mode to NONE, so conflictMode is never null when execute reads
         * it.
         */
        public ExecutableInsert onConflict(ConflictMode conflictMode) {
            this.conflictMode = conflictMode == null ? ConflictMode.NONE : conflictMode;
            return this;
        }

        public int execute() throws SQLException {
            // An empty bulk list fails here with an IndexOutOfBoundsException, before any SQL is
            // built.
            String fields = this.bulkValues.get(0).stream().map(value -> value.getField().getColumnName()).collect(Collectors.joining(", "));
            // Produces one parenthesised group of question marks per row; two rows of three fields
            // give (?, ?, ?), (?, ?, ?).
            String bulkValues = this.bulkValues.stream().map(row -> row.stream().map(value -> "?").collect(Collectors.joining(", ", "(", ")"))).collect(Collectors.joining(", "));
            // With NONE the empty value leaves INSERT  INTO with a double space; other modes give
            // forms such as INSERT OR IGNORE INTO.
            String query = String.format("INSERT %s INTO %s (%s) VALUES %s", conflictMode.getValue(), insert.getTableName(), fields, bulkValues);
            int columnSize = this.bulkValues.get(0).size();
            try (PreparedStatement stmt = insert.getConnection().prepareStatement(query)) {
                for (int i = 0; i < this.bulkValues.size(); i++) {
                    List<InjectableField> values = this.bulkValues.get(i);
                    for (int j = 0; j < values.size(); j++) {
                        InjectableField field = values.get(j);
                        // Placeholders are numbered across rows, row i column j binding at i *
                        // columnSize + j + 1; with three columns, row 1 column 0 binds at 4. A row
                        // shorter than the first leaves placeholders unbound, and a longer one
                        // writes into the next row's slots.
                        field.getField().setValue(stmt, i * columnSize + (j + 1), field.getValue());
                    }
                }
                System.out.println(stmt.toString());
                // Returns the number of rows the driver reports as inserted, which under IGNORE
                // can be less than the row count.
                return stmt.executeUpdate();
            }
        }
    }

    public static class Update {
        private final Connection connection;
        private final String tableName;

        public Update(Connection connection, String tableName) {
            this.connection = connection;
            this.tableName = tableName;
        }

        public ExecutableUpdate values(List<InjectableField> values) {
            return new ExecutableUpdate(this, values);
        }

        /**
         * Turns the map into the list form; the SET order follows the map's iteration order.
         */
        public ExecutableUpdate values(Map<Field, Object> values) {
            List<InjectableField> injectableValues = values.entrySet().stream().map(entry -> new InjectableField(entry.getKey(), entry.getValue())).collect(Collectors.toList());
            return new ExecutableUpdate(this, injectableValues);
        }

        public Connection getConnection() {
            return connection;
        }

        public String getTableName() {
            return tableName;
        }
    }

    public static class ExecutableUpdate {
        private final Update update;
        private final List<InjectableField> values;
        private WhereClause whereClause;

        public ExecutableUpdate(Update update, List<InjectableField> values) {
            this.update = update;
            this.values = values;
        }

        public ExecutableUpdate where(String where) {
            whereClause = new WhereClause(where);
            return this;
        }

        public ExecutableUpdate where(String where, TryConsumer<PreparedStatement> statementConsumer) {
            whereClause = new WhereClause(where, statementConsumer);
            return this;
        }

        public ExecutableUpdate where(List<InjectableOperatorField> whereFields) {
            whereClause = new WhereClause(whereFields);
            return this;
        }

        public int execute() throws SQLException {
            // For example, fields name and age give UPDATE t SET name=?, age=?, with any WHERE
            // appended after.
            String values = this.values.stream().map(field -> String.format("%s=?", field.getField().getColumnName())).collect(Collectors.joining(", "));
            String query = String.format("UPDATE %s SET %s", update.getTableName(), values);
            // Without a where clause the statement updates every row in the table.
            if (whereClause != null) {
                query += whereClause.getClause();
            }
            try (PreparedStatement stmt = update.getConnection().prepareStatement(query)) {
                for (int i = 0; i < this.values.size(); i++) {
                    InjectableField field = this.values.get(i);
                    // SET placeholders take indices 1 through n, which is why the where clause is
                    // bound with base n.
                    field.getField().setValue(stmt, i + 1, field.getValue());
                }
                if (whereClause != null) {
                    whereClause.applyStatement(stmt, this.values.size());
                }
                System.out.println(stmt.toString());
                return stmt.executeUpdate();
            }
        }
    }

    public static class Delete {
        private final Connection connection;

        public Delete(Connection connection) {
            this.connection = connection;
        }

        public ExecutableDelete from(String tableName) {
            return new ExecutableDelete(this, tableName);
        }

        public Connection getConnection() {
            return connection;
        }
    }

    public static class ExecutableDelete {
        private final Delete delete;
        private final String tableName;
        private WhereClause whereClause;

        public ExecutableDelete(Delete delete, String tableName) {
            this.delete = delete;
            this.tableName = tableName;
        }

        public ExecutableDelete where(String where) {
            whereClause = new WhereClause(where);
            return this;
        }

        public ExecutableDelete where(String where, TryConsumer<PreparedStatement> statementConsumer) {
            whereClause = new WhereClause(where, statementConsumer);
            return this;
        }

        public ExecutableDelete where(List<InjectableOperatorField> whereFields) {
            whereClause = new WhereClause(whereFields);
            return this;
        }

        public int execute() throws SQLException {
            // Without a where clause the statement deletes every row in the table.
            String query = String.format("DELETE FROM %s", tableName);
            if (whereClause != null) {
                query += whereClause.getClause();
            }
            try (PreparedStatement stmt = delete.getConnection().prepareStatement(query)) {
                if (whereClause != null) {
                    // DELETE has no placeholders before WHERE, so condition binding starts at base
                    // 0.
                    whereClause.applyStatement(stmt, 0);
                }
                System.out.println(stmt.toString());
                return stmt.executeUpdate();
            }
        }
    }

    /**
     * Pairs a Field with the value that Field.setValue binds, leaving the choice of JDBC setter to
     * the Field.
     */
    public static class InjectableField {
        private final Field field;
        private final Object value;

        public InjectableField(Field field, Object value) {
            this.field = field;
            this.value = value;
        }

        public Field getField() {
            return field;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * The operator is pasted between column and placeholder with no spaces, so "<=" gives col<=?;
     * the two-argument constructor uses "=".
     */
    public static class InjectableOperatorField extends InjectableField {
        private final String operator;

        public InjectableOperatorField(Field field, Object value) {
            this(field, value, "=");
        }

        public InjectableOperatorField(Field field, Object value, String operator) {
            super(field, value);
            this.operator = operator;
        }

        public String getOperator() {
            return operator;
        }
    }

    /**
     * Lets where consumers call PreparedStatement setters, which throw the checked SQLException,
     * from a lambda, which java.util.function.Consumer does not allow.
     */
    @FunctionalInterface
    public interface TryConsumer<T> {
        void accept(T t) throws SQLException;
    }

    /**
     * Each value is placed between INSERT and INTO, choosing how the insert reacts to a constraint
     * conflict; NONE adds nothing.
     */
    public enum ConflictMode {
        ABORT("OR ABORT"),
        FAIL("OR FAIL"),
        IGNORE("OR IGNORE"),
        NONE(""),
        REPLACE("OR REPLACE"),
        ROLLBACK("OR ROLLBACK");

        private final String value;

        ConflictMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
