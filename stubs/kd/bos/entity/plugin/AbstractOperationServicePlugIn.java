// Stand-in of the platform: the base of a project's server-side operation logic, declared in an entity's
// metadata as "<key> control OpPlugin <class>". The host runs it on the bills the operation acts on and
// saves the bills it returns.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractOperationServicePlugIn {
    /** Runs the operation on the bills; returns those it changed. */
    public abstract List<DynamicObject> execute(String operateKey, DynamicObject[] bills);
}
