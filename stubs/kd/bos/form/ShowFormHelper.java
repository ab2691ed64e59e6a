// Stand-in of the platform: builds the parameter of a list form used as a picker.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }

    public static ListShowParameter createShowListForm(String formId, boolean multiSelect, int f7Style) {
        ListShowParameter parameter = createShowListForm(formId, multiSelect);
        parameter.setF7Style(f7Style);
        return parameter;
    }
}
