/*
 * Pooled source of InfoItems that SysInfo.loadModule adds to the tree.
 */
package lib;

public abstract interface SysInfoModule extends PooledObject {

    public abstract InfoItem[] getItems();
}
