/*
 * Stand-in of the host platform (kd.bos): the type of a bill or entry row, known by its entity name.
 */
package kd.bos.dataentity.entity;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
