package app.database;

import db.Tables;

/**
 * Запросы к локальной базе: текст SQL со значениями отдельно (параметры "?").
 */
public class Queries {

    /**
     * Запрос: SQL и значения его параметров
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
            return sql + " " + java.util.Arrays.toString(args);
        }
    }

    /**
     * Пометка по ее серверной паре
     */
    public static class MarkQueryBuilder {
        /**
         * Неудаленная пометка; столбцы - все, в порядке таблицы marks.
         *
         * @param serId серия пометки
         * @param numId номер пометки
         */
        public static Query build(int serId, int numId) {
            return new Query("SELECT * FROM " + Tables.Marks.TABLE
                    + " WHERE " + Tables.Marks.SER_ID + " = ? AND " + Tables.Marks.NUM_ID + " = ? AND "
                    + Tables.Marks.STATE + " >= 0 ORDER BY " + Tables.Marks.DATE_MODIFY + " DESC",
                    String.valueOf(serId), String.valueOf(numId));
        }
    }
}
