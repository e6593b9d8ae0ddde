// Part of the host stand-in (not the platform itself): what an operation did to one bill.
package host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The outcome of an operation for one bill: passed, or failed with its errors; warnings and messages.
 */
public class BillResult {
    final DynamicObject bill;
    public long id;
    public boolean passed;
    public final List<String> errors = new ArrayList<>();
    public final List<String> warnings = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();

    BillResult(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public String toString() {
        return "bill " + id + (passed ? " passed" : " failed") + (errors.isEmpty() ? "" : " " + errors);
    }
}
