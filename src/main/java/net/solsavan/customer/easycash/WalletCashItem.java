/*
 * One cash option: the text shown for it, its numeric amount and whether it is selected; the text
 * and the number are stored separately, and nothing keeps them in agreement.
 */
package net.solsavan.customer.easycash;

public class WalletCashItem
{
   private String stramount;
    private boolean isSelected;
    private double amount;
    public WalletCashItem(String stramount,double amount,boolean isSelected)
    {
        this.stramount=stramount;
        this.amount=amount;
        this.isSelected=isSelected;
    }

    public String getStrAmount()
    {
        return stramount;
    }

    public double getAmount()
    {
        return amount;
    }

    public void setStrAmount(String s)
    {
        stramount=s;
    }


    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
