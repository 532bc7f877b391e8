package emas.sign;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * The certificates of a key store as the signing dialog lists them: the table's rows and, in the
 * same order, the alias of each row.
 */
public class TableEntriesBean {

    private TableModel tableModel;
    private List<String> aliases;

    public TableModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel) {
        this.tableModel = tableModel;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }
}
