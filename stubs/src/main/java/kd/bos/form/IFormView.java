/* Stand-in for the host platform: the view of a form. Only the calling form has one; it hands
   it in, so there is no implementation here. */
package kd.bos.form;

public interface IFormView {

    void showSuccessNotification(String message);

    void showTipNotification(String message);

    /**
     * @param message the headline
     * @param detail the details under it
     * @param type the kind of message box
     */
    void showMessage(String message, String detail, MessageTypes type);
}
