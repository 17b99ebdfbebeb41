/*
 * Mutable list entry that pairs a payment method's display name with whether it is currently
 * selected, read by PaymentMethodAdapter to style each row.
 */
package net.solsavan.customer.booking;

public class PaymentMethodObject {
    private String paymentMethod;
    private boolean isSelected;

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public PaymentMethodObject(String paymentMethod, boolean isSelected) {
        this.paymentMethod = paymentMethod;
        this.isSelected = isSelected;
    }
}
