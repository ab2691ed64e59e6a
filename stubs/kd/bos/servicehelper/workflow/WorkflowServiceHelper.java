// Stand-in of the platform: no workflow engine runs; a bill is in process only after start() for it, and
// has the approval records added for it.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class WorkflowServiceHelper {
    private static final Set<String> RUNNING = new HashSet<>();
    private static final Map<String, List<IApprovalRecordGroup>> RECORDS = new HashMap<>();

    public static boolean inProcess(String billPk) {
        return RUNNING.contains(billPk);
    }

    public static void start(String billPk) {
        RUNNING.add(billPk);
    }

    public static List<IApprovalRecordGroup> getApprovalRecords(String billPk) {
        return new ArrayList<>(RECORDS.getOrDefault(billPk, new ArrayList<>()));
    }

    public static void addApprovalRecord(String billPk, IApprovalRecordGroup group) {
        RECORDS.computeIfAbsent(billPk, k -> new ArrayList<>()).add(group);
    }
}
