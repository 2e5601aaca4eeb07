/*
 * Pairs SQL text with its parameter strings so that values never enter the SQL itself;
 * Database.query runs such a Query.
 */
package app.database;

import java.util.Arrays;

import db.Tables;

/**
 * Queries to the local database: SQL text with the values apart ("?" parameters).
 */
public class Queries {

    /**
     * SQL and its parameters' values.
     */
    public static class Query {
        public final String sql;
        public final String[] args;

        public Query(String sql, String... args) {
            this.sql = sql;
            this.args = args;
        }

        @Override
        public String toString() {
            // For logs, for example "SELECT ... [1, 2]".
            return sql + " " + Arrays.toString(args);
        }
    }

    /**
     * A mark by its server pair.
     */
    public static class MarkQueryBuilder {
        /**
         * The undeleted mark; all columns, in the marks table's order.
         */
        public static Query build(int serId, int numId) {
            // STATE >= 0 leaves out rows with a negative state; when several rows match, ordering
            // by modify date descending puts the latest first.
            return new Query("SELECT * FROM " + Tables.Marks.TABLE
                    + " WHERE " + Tables.Marks.SER_ID + " = ? AND " + Tables.Marks.NUM_ID + " = ? AND "
                    + Tables.Marks.STATE + " >= 0 ORDER BY " + Tables.Marks.DATE_MODIFY + " DESC",
                    String.valueOf(serId), String.valueOf(numId));
        }
    }
}
