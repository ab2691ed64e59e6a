// Stand-in of the platform: no workflow engine runs; a bill is in process only after start() for it.
package kd.bos.servicehelper.workflow;

import java.util.HashSet;
import java.util.Set;

public class WorkflowServiceHelper {
    private static final Set<String> RUNNING = new HashSet<>();

    public static boolean inProcess(String billPk) {
        return RUNNING.contains(billPk);
    }

    public static void start(String billPk) {
        RUNNING.add(billPk);
    }
}
