/*
 * Read-only view of a driver prospect; all sixteen getters return String, including the image and
 * number fields.
 */
package com.solsavan.models.iface;

public interface IDriverProspect {
    String getProspectId();
    String getCity();
    String getDrivername();
    String getLoadareatype();
    String getDlImg();
    String getDlNum();
    String getPanImg();
    String getIdNum();
    String getAadharImg();
    String getDpImg();
    String getRCImg();
    String getRCNum();
    String getRegno();
    String getModel();
    String getContact();
    String getInsImg();
}
