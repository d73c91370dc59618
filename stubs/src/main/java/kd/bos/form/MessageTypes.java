/* Stand-in for the host platform: message box kinds for IFormView.showMessage. */
package kd.bos.form;

public enum MessageTypes {
    Default
}
