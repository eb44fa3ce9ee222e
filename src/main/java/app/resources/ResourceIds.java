/*
 * Holds a single integer constant used as a resource identifier.
 */
package app.resources;

public abstract class ResourceIds {  

    public static final int resourceId = 0x7f090310;  
}
