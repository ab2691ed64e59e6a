// Stand-in of the platform: raised when a chart's series is clicked.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ChartClickEvent extends EventObject {
    private final String seriesName;

    public ChartClickEvent(Object source, String seriesName) {
        super(source);
        this.seriesName = seriesName;
    }

    public String getSeriesName() {
        return seriesName;
    }
}
