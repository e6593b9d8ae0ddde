// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a main entity (a bill or a base data), read from its schema file.
 */
public class MainEntityType extends DynamicObjectType {
    private final String table;
    private final List<String> plugins = new ArrayList<>();

    public MainEntityType(String name, String displayName, String table) {
        super(name, displayName);
        this.table = table == null ? name : table;
    }

    /** The table whose rows this entity reads and writes. */
    public String getTable() {
        return table;
    }

    /** The operation plug-ins registered on the entity, in order. */
    public List<String> getPlugins() {
        return plugins;
    }
}
