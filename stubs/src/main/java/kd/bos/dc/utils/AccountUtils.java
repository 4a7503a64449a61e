// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

/** The account of a tenant. */
public class AccountUtils {
    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId);
    }
}
