// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

/**
 * A validator of an operation: the host sets the operation key and the bills, runs validate(), and drops
 * every bill that got an error. Warnings and messages are reported and do not stop a bill.
 */
public abstract class AbstractValidator {
    private String operateKey;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final Map<ExtendedDataEntity, List<String[]>> results = new LinkedHashMap<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, "error", message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, "warning", message);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        add(dataEntity, "message", message);
    }

    private void add(ExtendedDataEntity dataEntity, String level, String message) {
        results.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(new String[]{level, message});
    }

    /** What validate() reported, per bill: pairs of level (error, warning, message) and text. */
    public Map<ExtendedDataEntity, List<String[]>> getResults() {
        return results;
    }
}
