// Stand-in of the platform: the grid of an entry, with its selected rows, row clicks and footer.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectedRows = new int[0];
    private Map<String, String> floatButtomData;

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return new EntryState(selectedRows);
    }

    public int[] getSelectRows() {
        return selectedRows;
    }

    /** Selects the rows; the first becomes the entry's focused row. */
    public void selectRows(int... rows) {
        selectedRows = rows;
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Clicks a row: it becomes the focused row and the row click listeners are told. */
    public void entryRowClick(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    public BigDecimal getSum(String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : getView().getModel().getEntryEntity(getKey())) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }

    public void setFloatButtomData(Map<String, String> data) {
        floatButtomData = data;
    }

    public Map<String, String> getFloatButtomData() {
        return floatButtomData;
    }
}
