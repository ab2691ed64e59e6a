// Stand-in of the platform: vertical alignment.
package kd.bos.form.chart;

public enum YAlign {
    top
}
