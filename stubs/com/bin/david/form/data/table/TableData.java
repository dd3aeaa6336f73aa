// Stand-in for the SmartTable library's table data: a name, the rows and the columns, each column
// filled with its values from the rows at once.
package com.bin.david.form.data.table;

import com.bin.david.form.data.column.Column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableData<T> {
    private final String tableName;
    private final List<T> t;
    private final List<Column> columns;

    public TableData(String tableName, List<T> t, Column<?>... columns) {
        this.tableName = tableName;
        this.t = t;
        this.columns = new ArrayList<>(Arrays.asList(columns));
        for (Column<?> column : columns) {
            column.fillDatas(t);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public int getLineSize() {
        return t.size();
    }
}
