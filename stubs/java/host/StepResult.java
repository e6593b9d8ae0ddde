// Part of the host stand-in (not the platform itself): what one step of a run did.
package host;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of one operation: per bill, the cancel or exception message, the lines the stand-ins added,
 * and the rows created, changed or deleted.
 */
public class StepResult {
    public final String entity;
    public final String operation;
    public final List<BillResult> bills = new ArrayList<>();
    public String cancel;
    public String exception;
    public final List<String> trace = new ArrayList<>();
    public final List<String> changes = new ArrayList<>();

    StepResult(String entity, String operation) {
        this.entity = entity;
        this.operation = operation;
    }

    public BillResult bill(long id) {
        for (BillResult b : bills) {
            if (b.id == id) {
                return b;
            }
        }
        throw new IllegalArgumentException("no bill " + id + " in " + bills);
    }

    public boolean passed(long id) {
        return bill(id).passed;
    }

    public List<String> errors(long id) {
        return bill(id).errors;
    }

    @Override
    public String toString() {
        return entity + " " + operation + " " + bills + (cancel == null ? "" : " cancel: " + cancel)
                + (exception == null ? "" : " exception: " + exception) + " " + trace;
    }
}
