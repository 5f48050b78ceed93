/*
 * Holds a table's display name and its list of columns, starting as "" and an empty list.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A property-defined table shown on the profile page, with its columns (CustomTableColumn).
 */
public class CustomTable implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mTableDisplayName = "";
    public String getTableDisplayName() { return mTableDisplayName; }
    public void setTableDisplayName(String tableDisplayName) { mTableDisplayName = tableDisplayName; }

    /**
     * The getter returns the stored list, so callers add columns to it directly; the setter
     * replaces it with the list given.
     */
    private List<CustomTableColumn> mColumns = new ArrayList<CustomTableColumn>();
    public List<CustomTableColumn> getColumns() { return mColumns; }
    public void setColumns(List<CustomTableColumn> columns) { mColumns = columns; }

    public CustomTable() {
        super();
    }
}
