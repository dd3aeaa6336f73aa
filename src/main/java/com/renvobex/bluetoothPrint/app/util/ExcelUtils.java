/*
 * Moves tabular data between a table model and a single-sheet .xlsx workbook, in both directions.
 * Export writes the column titles to row 0 and each record's values as text below them, saves the
 * workbook in the export directory, then passes the file to a share helper. Import opens a fixed
 * workbook from the import directory and matches its first-row titles against the table's column
 * names to learn which object field each sheet column feeds. It then builds one instance of the
 * given class per non-empty data row by reflection. Both directions depend on the table's column
 * names matching the sheet's header text.
 */
package com.renvobex.bluetoothPrint.app.util;

import android.app.Activity;
import android.util.Log;

import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;
import com.renvobex.bluetoothPrint.app.editTemplate.TemplateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtils {
    /**
     * The whole workbook is built in memory before anything touches disk. A failure while creating
     * the directory, writing or sharing is only logged, so the caller gets no signal.
     */
    public static <T>void writeExcel(Activity activity, TableData<T> tableData){
        Log.d("ExcelUtils", "writing xlsx file");
        XSSFWorkbook workbook = new XSSFWorkbook();
        String fileName = "record.xlsx";
        XSSFSheet sheet = workbook.createSheet(
                WorkbookUtil.createSafeSheetName("mysheet"));
        List<Column> columns = tableData.getColumns();
        Row titleRow;
        // The row count comes from the table's line size, so each column's data list must hold at
        // least that many non-null entries, indexed in the same record order.
        int rowCnt = tableData.getLineSize();
        titleRow = sheet.createRow(0);
        for (int i = 0; i < columns.size();i++){
            String name = columns.get(i).getColumnName();
            titleRow.createCell(i).setCellValue(name);
        }

        for (int i=0; i<rowCnt;i++) {
            // Data rows are offset by one because row 0 holds the titles; for example, record 0
            // lands in sheet row 1.
            Row dataRow = sheet.createRow(i+1);
            for (int j=0; j <columns.size();j++){
                 // Every value is stored as its toString() text, so numbers become text cells
                 // rather than numeric cells.
                 dataRow.createCell(j).setCellValue(columns.get(j).getDatas().get(i).toString());
            }
        }
        //save
        try {
            Log.d("ExcelUtils", "writing file " + fileName);
            File exportDir = new File(TemplateManager.getExportDirectory());
            if (!exportDir.exists()){
                // mkdirs also creates missing parent directories, and its result is not checked; a
                // directory that cannot be made surfaces as an exception from the FileOutputStream
                // below.
                exportDir.mkdirs();
            }
            // The fixed file name means each export replaces the previous record.xlsx.
            File file = new File(TemplateManager.getExportDirectory(), fileName);
            OutputStream os = new FileOutputStream(file.getAbsolutePath());
            workbook.write(os);
            os.flush();
            // The stream is closed before sharing so that the shared file is complete.
            os.close();
            Log.d("ExcelUtils", "sharing file...");
            ShareFileUtils.shareFile(activity, file.getAbsolutePath());

        } catch (Exception e) {
            Log.e("ExcelUtils",e.toString());
        }
    }

    /**
     * tClass needs an accessible no-argument constructor because each row is built with
     * newInstance. tableData supplies only column names and field names; its data is not read. The
     * result is a list in sheet row order, or null when the file is missing or any step throws.
     */
    public static <T>List<T> readExcel(Class tClass,TableData<T> tableData){
        try {
            File file = new File(TemplateManager.getImportDirectory(), "goods.xlsx");
            if(!file.exists()){
                Log.e("ExcelUtils", "读取Excel出错，文件为空文件");
                return null;
            }
            String filePath = file.getAbsolutePath();
            if(filePath==null||"".equals(filePath)){
                return null;
            }else {
                List<Column> columns = tableData.getColumns();
                // sheet cell index -> field name of the matching table column
                Map<Integer, String> map = new HashMap();
                FileInputStream is = new FileInputStream(filePath);
                XSSFWorkbook wb = new XSSFWorkbook(is);

                Sheet sheet = wb.getSheetAt(0);
                List<T> list = new LinkedList<>();
                Row headerRow = sheet.getRow(0);
                // getLastCellNum is one past the last cell index, hence the strict bound. If one
                // header title matches several columns, the last column's field name wins, because
                // each later put replaces the earlier one.
                for (int i = headerRow.getFirstCellNum(); i < headerRow.getLastCellNum(); i++) {
                    String cellData = headerRow.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).toString();
                    for (int j = 0; j < columns.size(); j++) {
                        if (columns.get(j).getColumnName().equals(cellData)) {
                            map.put(i, columns.get(j).getFieldName());
                        }
                    }
                }
                // Row 0 holds the titles, so data rows start right after the first row. Blank rows
                // are skipped, and a blank cell reads as "".
                for (int i = sheet.getFirstRowNum() + 1; i <= sheet.getLastRowNum(); i++) {
                    Row dataRow = sheet.getRow(i);
                    if (dataRow == null) {
                        continue;
                    }
                    T t = (T) tClass.newInstance();
                    // Cells are scanned from index 0 up to the header's width, so cells to the
                    // right of the last header cell are ignored.
                    for (int j = 0; j < headerRow.getLastCellNum(); j++) {
                        Cell cell = dataRow.getCell(j, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                        // getDeclaredFields returns only fields declared on the class itself, not
                        // inherited ones.
                        Field[] fields = t.getClass().getDeclaredFields();
                        for (int n = 0; n < fields.length; n++) {
                            // A field matches when its name ends with the mapped field name, so a
                            // shorter mapped name can also match a longer field; only the first
                            // match in declaration order is set. A column whose title matches no
                            // table column is skipped.
                            if (map.get(j) != null && fields[n].getName().endsWith(map.get(j))) {
                                fields[n].setAccessible(true);
                                if (fields[n].getType() == String.class) {
                                    fields[n].set(t, fields[n].getType().cast(cell.toString()));
                                } else if (fields[n].getType() == int.class) {
                                    // Integral fields are parsed through BigDecimal so that text
                                    // such as "12.0" still converts; any fraction is dropped, so
                                    // "12.7" gives 12. A blank cell's "" makes BigDecimal throw,
                                    // which ends the whole read with null.
                                    fields[n].set(t, new BigDecimal(cell.toString()).intValue());
                                } else if (fields[n].getType() == short.class) {
                                    fields[n].set(t, new BigDecimal(cell.toString()).shortValue());
                                } else if (fields[n].getType() == long.class) {
                                    fields[n].set(t, new BigDecimal(cell.toString()).longValue());
                                } else if (fields[n].getType() == byte.class) {
                                    fields[n].set(t, new BigDecimal(cell.toString()).byteValue());
                                } else if (fields[n].getType() == float.class) {
                                    // Float and double fields parse the text directly. Field types
                                    // not listed here keep their default value.
                                    fields[n].set(t, new Float(cell.toString()));
                                } else if (fields[n].getType() == double.class) {
                                    fields[n].set(t, new Double(cell.toString()));
                                }
                                break;
                            }
                        }
                    }
                    // Every non-null row produces an object, even when all its cells are blank.
                    list.add(t);
                }
                wb.close();
                is.close();
                return list;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

}
