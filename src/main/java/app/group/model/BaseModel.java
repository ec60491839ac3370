/*
 * Empty abstract base that Category and Group extend; it declares no members.
 */
package app.group.model;

public abstract class BaseModel {

}
