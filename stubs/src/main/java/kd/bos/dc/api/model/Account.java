/* Stand-in for the host platform: a data-center account, read from a bos_account record. */
package kd.bos.dc.api.model;

public class Account {

    private final String accountName;

    public Account(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
