/*
 * Stand-in of the host platform (kd.bos): the metadata of a main entity, known by its name.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
