// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields a plug-in asks to be loaded (the stand-in loads every field anyway).
 */
public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
