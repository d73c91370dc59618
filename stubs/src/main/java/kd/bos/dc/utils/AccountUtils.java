/* Stand-in for the host platform: accounts, read from bos_account records of the in-memory
   store (field number: the account id, field name: the account name). */
package kd.bos.dc.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.StoreQuery;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;

public final class AccountUtils {

    private AccountUtils() {
    }

    /**
     * The first bos_account record whose number is the account id, or null.
     */
    public static Account getAccountById(String accountId) {
        if (accountId == null) {
            return null;
        }
        List<DynamicObject> accounts = StoreQuery.find("bos_account",
                new QFilter("number", "=", accountId).toArray(), null);
        return accounts.isEmpty() ? null : new Account(accounts.get(0).getString("name"));
    }
}
