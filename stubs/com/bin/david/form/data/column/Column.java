// Stand-in for the SmartTable library's column: a title, the name of the row field it shows, and
// that field's value in each row.
package com.bin.david.form.data.column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Column<T> {
    private final String columnName;
    private final String fieldName;
    private final List<T> datas = new ArrayList<>();

    public Column(String columnName, String fieldName) {
        this.columnName = columnName;
        this.fieldName = fieldName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * One value per row, in row order; a null field is kept as "".
     */
    public List<T> getDatas() {
        return datas;
    }

    /**
     * Reads the field named fieldName (public or not) from each row.
     */
    @SuppressWarnings("unchecked")
    public void fillDatas(List<?> rows) {
        datas.clear();
        for (Object row : rows) {
            Object value = null;
            try {
                Field field = fieldOf(row.getClass());
                field.setAccessible(true);
                value = field.get(row);
            } catch (Exception e) {
                throw new IllegalArgumentException("no field " + fieldName + " in " + row.getClass(), e);
            }
            datas.add((T) (value == null ? "" : value));
        }
    }

    private Field fieldOf(Class<?> type) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
