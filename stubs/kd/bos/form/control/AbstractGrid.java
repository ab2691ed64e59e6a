// Stand-in of the platform: a grid; it records the cell styles set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;

public class AbstractGrid extends Control {
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
