/*
 * Stand-in of the host platform (kd.bos): the base of every data entity. Its primary key is the
 * field "id".
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
