// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Entity types read from the schema files on the class path (metadata/&lt;entity&gt;.json). An entity with no
 * schema file gets an empty type of its own name, so that queries on it find nothing.
 */
public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName.toLowerCase(), EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                System.err.println("[host] no schema for entity " + name);
                return new MainEntityType(name, name, name);
            }
            JsonNode root = MAPPER.readTree(in);
            MainEntityType type = new MainEntityType(name, root.path("displayName").asText(name),
                    root.path("table").asText(name));
            root.path("plugins").forEach(p -> type.getPlugins().add(p.asText()));
            addFields(type, root.path("fields"));
            return type;
        } catch (IOException e) {
            throw new IllegalStateException("schema of " + name + ": " + e.getMessage(), e);
        }
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        Iterator<Map.Entry<String, JsonNode>> it = fields.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> f = it.next();
            String field = f.getKey().toLowerCase();
            if (f.getValue().isObject()) {
                DynamicObjectType rowType = new DynamicObjectType(field, field);
                addFields(rowType, f.getValue());
                type.getProperties().add(new EntryProp(field, rowType));
            } else {
                type.getProperties().add(new DynamicSimpleProperty(field, f.getValue().asText()));
            }
        }
    }
}
