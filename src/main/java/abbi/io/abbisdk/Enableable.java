/*
 * Lets a component be switched on or off through one setter.
 */
package abbi.io.abbisdk;

public interface Enableable {
    void setIsEnabled(boolean enabled);
}
