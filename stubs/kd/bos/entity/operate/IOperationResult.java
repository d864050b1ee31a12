/*
 * Stand-in of the host platform (kd.bos): the result of an operation, as onReturnOperation receives it.
 */
package kd.bos.entity.operate;

import java.util.List;

public interface IOperationResult {

    void setSuccessPkIds(List<Object> successPkIds);
}
