// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field or a reference of an entity type, as its schema file declares it.
 */
public class DynamicSimpleProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;

    public DynamicSimpleProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPropertyKind() {
        return kind;
    }
}
