/*
 * Holds the ids that identify a form record, its transaction and its lock, and turns them into
 * request parameters for loading the form.
 */
package com.fenmemex.mobilecore.form;

import com.fenmemex.mobilecore.client.NetInteract;
import com.fenmemex.mobilecore.client.RequestParams;

public class FormInfo {
    /**
     * These fields are package-private, so same-package code can read and change them without the
     * setters. isSubmit has no setter and is fixed at construction.
     */
    int projectId, tableId, recordId, transId, lockId;
    boolean isSubmit;

    public FormInfo(int projectId, int tableId, int recordId, int transId, int lockId, boolean isSubmit) {
        this.projectId = projectId;
        this.tableId = tableId;
        this.recordId = recordId;
        this.transId = transId;
        this.lockId = lockId;
        this.isSubmit = isSubmit;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public int getTransId() {
        return transId;
    }

    public void setTransId(int transId) {
        this.transId = transId;
    }

    public int getLockId() {
        return lockId;
    }

    public void setLockId(int lockId) {
        this.lockId = lockId;
    }

    /**
     * Adds flex=1 and the project, table, record and transaction ids to the initial page
     * parameters; the lock id and the submit flag are not sent.
     */
    public RequestParams getFormParams() {
        return NetInteract.getInitialJsonPageParams()
                .setParameter("flex", "1")
                .setParameter("projectid", getProjectId())
                .setParameter("tableId", getTableId())
                .setParameter("recordId", getRecordId())
                .setParameter("transid", getTransId());
    }

    public boolean isSubmit() {
        return isSubmit;
    }

    /**
     * True only when neither a lock nor a transaction is set; for example, lockId 0 with transId 5
     * gives false.
     */
    public boolean isState() {
        return lockId == 0 && transId == 0;
    }
}
