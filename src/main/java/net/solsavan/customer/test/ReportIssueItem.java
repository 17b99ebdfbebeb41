package net.solsavan.customer.test;

/**
 * An issue the customer can report about a trip, and whether it is the chosen one.
 */
public class ReportIssueItem {

    private final String id;
    private final String issueName;
    private boolean selected;

    public ReportIssueItem(String id, String issueName, boolean selected) {
        this.id = id;
        this.issueName = issueName;
        this.selected = selected;
    }

    public String getIssueName() {
        return issueName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
