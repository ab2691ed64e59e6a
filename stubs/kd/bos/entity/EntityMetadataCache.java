// Stand-in of the platform: reads entity types from the metadata/<entity>.txt resources.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = parse(entityName);
            TYPES.put(entityName, type);
        }
        return type;
    }

    public static boolean exists(String entityName) {
        return TYPES.containsKey(entityName) || EntityMetadataCache.class.getClassLoader()
                .getResource("metadata/" + entityName + ".txt") != null;
    }

    private static MainEntityType parse(String entityName) {
        List<String> lines = read(entityName);
        String table = entityName;
        if (!lines.isEmpty() && lines.get(0).startsWith("table ")) {
            table = lines.remove(0).substring(6).trim();
            // A file with only a table line is a view of that entity with all of its fields.
            if (lines.isEmpty() && exists(table)) {
                lines = read(table);
                lines.removeIf(l -> l.startsWith("table "));
            }
        }
        MainEntityType type = new MainEntityType(entityName, table);
        List<DynamicObjectType> levels = new ArrayList<>();
        levels.add(type);
        for (String line : lines) {
            int depth = (line.length() - line.stripLeading().length()) / 2;
            String[] parts = line.trim().split("\\s+");
            DynamicObjectType owner = levels.get(depth);
            while (levels.size() > depth + 1) {
                levels.remove(levels.size() - 1);
            }
            if ("control".equals(parts[1])) {
                type.getControls().put(parts[0], String.join(" ", Arrays.copyOfRange(parts, 2, parts.length)));
                continue;
            }
            owner.addProperty(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
            if ("entry".equals(parts[1])) {
                levels.add(owner.getProperty(parts[0]).getItemType());
            }
        }
        return type;
    }

    private static List<String> read(String entityName) {
        List<String> lines = new ArrayList<>();
        InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entityName + ".txt");
        if (in == null) {
            throw new IllegalArgumentException("No metadata for entity " + entityName);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                line = hash >= 0 ? line.substring(0, hash) : line;
                if (!line.trim().isEmpty()) {
                    lines.add(line.stripTrailing());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }
}
