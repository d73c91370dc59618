/*
 * Serializable holder for the login state and the account and tenant strings that go with it.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.io.Serializable;

/**
 * 登录信息
 */
public class LoginInfo implements Serializable {
    /**
     * A primitive boolean, so a new LoginInfo reads as not logged in until setLogin(true) is
     * called, while the three strings stay null.
     */
    private boolean login;
    private String accountId;
    private String accountName;
    private String tenantId;

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
