/*
 * Builds CREATE TABLE and DROP TABLE statements from a table name and an ordered list of columns
 * gathered through addColumn. Column.toString returns the bare column name, which is why other
 * code passes columns to ContentValues and cursor lookups through toString().
 */
package com.google.android.apps.finance.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one table of the finance database: its name and its columns.
 */
public class TableConfig {

  public final String name;
  private final List<Column> columns = new ArrayList<Column>();

  public TableConfig(String name) {
    this.name = name;
  }

  /**
   * Returns this so that calls can be chained, and the order of the calls is the column order in
   * createSql.
   */
  public TableConfig addColumn(Column column) {
    columns.add(column);
    return this;
  }

  /**
   * Joins each name and type with no quoting. For example, new TableConfig("quotes").addColumn(new
   * Column("_id", "INTEGER")).addColumn(new Column("ticker")) gives "CREATE TABLE quotes (_id
   * INTEGER, ticker)", and a table with no columns gives "CREATE TABLE quotes ()".
   */
  public String createSql() {
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (");
    for (int i = 0; i < columns.size(); i++) {
      Column column = columns.get(i);
      sql.append(i > 0 ? ", " : "").append(column.name);
      if (column.type != null) {
        sql.append(' ').append(column.type);
      }
    }
    return sql.append(')').toString();
  }

  public String dropTableSql() {
    return "DROP TABLE IF EXISTS " + name;
  }

  /**
   * A column and its SQL type; a column made without a type takes SQLite's default affinity.
   */
  public static class Column {
    final String name;
    final String type;

    public Column(String name) {
      this(name, null);
    }

    public Column(String name, String type) {
      this.name = name;
      this.type = type;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
