// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject: a main entity or one of its entries, with the properties its schema file
 * declares (id, and seq on entries, are implicit).
 */
public class DynamicObjectType {
    public static final Set<String> SCALAR_KINDS =
            Set.of("text", "localetext", "decimal", "integer", "long", "boolean", "date", "entry");

    private final String name;
    private final LocaleString displayName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The schema kind of a property, or null when the schema does not declare it. */
    public String kindOf(String property) {
        if ("id".equalsIgnoreCase(property)) {
            return "long";
        }
        if ("seq".equalsIgnoreCase(property)) {
            return "integer";
        }
        IDataEntityProperty p = properties.get(property);
        return p == null ? null : p.getPropertyKind();
    }

    /** The declared property of that name, or null. */
    public IDataEntityProperty property(String property) {
        return properties.get(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
