// Stand-in of the platform: a container with panes that fold; it records whether each side is folded.
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SplitContainer extends Control {
    private final Map<SplitDirection, Boolean> folded = new EnumMap<>(SplitDirection.class);

    public SplitContainer(String key, IFormView view) {
        super(key, view);
    }

    public void changeFlexStatus(SplitDirection direction, boolean fold) {
        folded.put(direction, fold);
    }

    public Boolean isFolded(SplitDirection direction) {
        return folded.get(direction);
    }
}
