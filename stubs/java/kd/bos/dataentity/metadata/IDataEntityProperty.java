// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.metadata;

/**
 * A property of an entity: a field, a reference or an entry.
 */
public interface IDataEntityProperty {
    String getName();

    /**
     * The schema type: text, localetext, decimal, integer, long, boolean, date, the referenced entity's
     * name, or "entry".
     */
    String getPropertyKind();
}
