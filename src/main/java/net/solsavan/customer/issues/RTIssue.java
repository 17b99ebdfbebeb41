/*
 * Holds one issue as an English text and a localized text, together with a selected flag. The
 * constructor sets all three fields, and a setter can change each of them afterwards.
 */
package net.solsavan.customer.issues;

/**
 * model class to hold RTIssue details
 */
public class RTIssue {
  private String issueEn;
  private String issueLocale;
  private boolean isSelected;

  public RTIssue(String issueEn, String issueLC, boolean s) {
    this.issueEn = issueEn;
    this.issueLocale = issueLC;
    isSelected = s;
  }

  public String getIssueEn() {
    return issueEn;
  }

  public String getIssueLocale() {
    return issueLocale;
  }

  public void setIssueEn(String name) {
    this.issueEn = name;
  }

  public void setIssueLocale(String issueLC) {
    this.issueLocale = issueLC;
  }

  public boolean isSelected() {
    return isSelected;
  }

  public void setSelected(boolean selected) {
    this.isSelected = selected;
  }
}
