/*
 * Builds the key objects that identify employees and customers, taking the id and JID from a
 * contact or customer record.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.EmpKey;

/**
 * 共用索引值
 */
public class KeyUtil {
    /**
     * Employee Key
     *
     * @param contact LiteContact
     * @return EmpKey
     */
    public static EmpKey genEmpKey(LiteContact contact) {
        EmpKey key = new EmpKey();
        // The key takes both id and JID straight from the contact, with no rewriting.
        key.setEmpId(contact.getId());
        key.setJid(contact.getJid());

        return key;
    }

    public static CustomerKey genCustomerKey(Long id, String jid) {
        CustomerKey key = new CustomerKey();
        key.setCustomerId(id);
        // The account becomes the local part of a JID on the social domain, the same text as
        // JidUtil.SOCIAL_JID_SUFFIX; a null account gives "null" followed by that suffix.
        key.setJid(jid + "@social.ucvendor.example");

        return key;
    }

    /**
     * Customer Key
     *
     * @param customer LiteCustomer
     * @return CustomerKey
     */
    public static CustomerKey genCustomerKey(LiteCustomer customer) {
        return genCustomerKey(customer.getId(), customer.getAccount());
    }
}
