// Stand-in of the platform: whether a bill opens for editing or viewing.
package kd.bos.bill;

public enum OperationStatus {
    EDIT, VIEW
}
