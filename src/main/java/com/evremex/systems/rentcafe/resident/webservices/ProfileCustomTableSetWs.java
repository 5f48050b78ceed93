/*
 * Flattens the tables of extra profile fields into numbered parameters, one name and column count
 * per table and one description and data pair per column, and sends them in one SetCustomTables
 * request.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.CustomTable;
import com.evremex.systems.rentcafe.resident.classes.CustomTableColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves the values of the property's extra profile fields (SetCustomTables). Parameters:
 * TableCount and per table i: Table{i}_Name, Table{i}_ColumnCount and per column j
 * Table{i}_Column{j}_Description, Table{i}_Column{j}_Data.
 */
public class ProfileCustomTableSetWs extends WebServiceUtil
{
    public void setCustomTables(Context context, ArrayList<CustomTable> customTables) throws Exception
    {
        List<NameValuePair> parameters = request("SetCustomTables");
        // A null list counts as zero tables, so only TableCount=0 is sent and the loop never reads
        // the null list.
        int tableCount = customTables != null ? customTables.size() : 0;
        parameters.add(new NameValuePair("TableCount", Integer.toString(tableCount)));
        // Indexes start at zero: two tables, the first with three columns, give TableCount=2,
        // Table0_ColumnCount=3, pairs Table0_Column0_ to Table0_Column2_, then Table1_Name and
        // Table1_ColumnCount.
        for (int i = 0; i < tableCount; i++)
        {
            CustomTable table = customTables.get(i);
            // A table without a column list is sent with ColumnCount 0.
            List<CustomTableColumn> columns = table.getColumns() != null ? table.getColumns() : new ArrayList<>();
            parameters.add(new NameValuePair("Table" + i + "_Name", table.getTableDisplayName() != null ? table.getTableDisplayName() : ""));
            parameters.add(new NameValuePair("Table" + i + "_ColumnCount", Integer.toString(columns.size())));
            for (int j = 0; j < columns.size(); j++)
            {
                CustomTableColumn column = columns.get(j);
                parameters.add(new NameValuePair("Table" + i + "_Column" + j + "_Description", column.getDescription() != null ? column.getDescription() : ""));
                parameters.add(new NameValuePair("Table" + i + "_Column" + j + "_Data", column.getData() != null ? column.getData() : ""));
            }
        }
        send(context, parameters);
    }
}
