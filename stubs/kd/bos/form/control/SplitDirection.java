// Stand-in of the platform: a side of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    right
}
