/*
 * Holds a shared static instance, which Table's constructor creates when it is still null.
 */
package app.table;

public final class SingletonHolder {
    public static SingletonHolder instance;
}
