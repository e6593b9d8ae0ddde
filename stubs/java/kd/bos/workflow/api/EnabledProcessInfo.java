// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.workflow.api;

/**
 * A workflow process enabled for a bill.
 */
public class EnabledProcessInfo {
    private final String billId;

    public EnabledProcessInfo(String billId) {
        this.billId = billId;
    }

    public String getBillId() {
        return billId;
    }
}
