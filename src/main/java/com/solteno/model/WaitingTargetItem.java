package com.solteno.model;

/**
 * Holds a waiting target's id, street, remark and phone, all fixed by the constructor. The
 * expanded flag is the only field that can change, and it stays false until setExpanded is called.
 */
public class WaitingTargetItem {
    private int idTarget;
    private String street;
    private String remark;
    private String phone;
    private boolean expanded;

    public WaitingTargetItem(int idTarget, String street, String remark, String phone) {
        this.idTarget = idTarget;
        this.street = street;
        this.remark = remark;
        this.phone = phone;
    }

    public int getIdTarget() {
        return idTarget;
    }

    public String getStreet() {
        return street;
    }

    public String getRemark() {
        return remark;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
