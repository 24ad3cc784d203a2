/*
 * Plain data holder with one String field per form key, each with a getter and setter. There are
 * no checks, so empty or null values reach the service as they are.
 */
package com.cyvaria.myhouse1.app.model;

import com.cyvaria.myhouse1.base.model.Model;

/**
 * Fields match the form keys ContractServiceImp sends, such as contract[store_name].
 */
public class Contract extends Model {

    private String store_name;
    /**
     * expense is text, not a number, so any formatting the user typed is kept as entered.
     */
    private String expense;
    private String owner_name;
    private String address;
    private String phone;
    /**
     * push_token and status are set like the other fields and go out under contract[push_token]
     * and contract[status].
     */
    private String push_token;
    private String status;

    public String getStore_name() {
        return store_name;
    }

    public void setStore_name(String store_name) {
        this.store_name = store_name;
    }

    public String getExpense() {
        return expense;
    }

    public void setExpense(String expense) {
        this.expense = expense;
    }

    public String getOwner_name() {
        return owner_name;
    }

    public void setOwner_name(String owner_name) {
        this.owner_name = owner_name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPush_token() {
        return push_token;
    }

    public void setPush_token(String push_token) {
        this.push_token = push_token;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
