/*
 * Stand-in for the host platform (kd.bos), not the platform itself: a database route. All routes lead
 * to the stand-in's one database.
 */
package kd.bos.db;

public class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
