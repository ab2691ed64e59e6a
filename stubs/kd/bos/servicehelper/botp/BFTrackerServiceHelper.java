// Stand-in of the platform: answers from the link records kept when bills are converted.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.orm.DataStore;

public class BFTrackerServiceHelper {
    /**
     * Answers only from the link records held in memory by DataStore, so only conversions recorded
     * there during the current run are found, unlike the platform, which reads its stored
     * conversion links from the database.
     */
    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] ids) {
        List<Long> targets = Arrays.asList(ids);
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (Object[] link : DataStore.links()) {
            if (entityName.equals(link[2]) && targets.contains((Long) link[3])) {
                sources.computeIfAbsent((String) link[0], k -> new HashSet<>()).add((Long) link[1]);
            }
        }
        return sources;
    }
}
