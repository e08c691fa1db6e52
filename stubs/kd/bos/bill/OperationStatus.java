// Stand-in for the host platform's OperationStatus: how a shown bill opens.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
