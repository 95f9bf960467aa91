/*
 * Pairs an integer code with a name in package-visible fields.
 */
package pl.pridatro.terminal;

public class Kind {

    int code;
    String name;

    public Kind(int code, String name) {
        this.code = code;
        this.name = name;
    }
}
