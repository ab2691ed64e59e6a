// Stand-in of the platform: a bar series of a chart; each point is a map of name, value and color.
package kd.bos.form.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarSeries {
    private final String name;
    private String color;
    private final List<Object> data = new ArrayList<>();

    public BarSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void addData(String name, BigDecimal value, String color) {
        Map<String, Object> point = new HashMap<>();
        point.put("name", name);
        point.put("value", value);
        point.put("color", color);
        data.add(point);
    }

    public List<Object> getData() {
        return data;
    }
}
