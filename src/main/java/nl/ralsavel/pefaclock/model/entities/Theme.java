/*
 * Wraps a theme name string; the two constants are the names defined here, but the constructor
 * accepts any string.
 */
package nl.ralsavel.pefaclock.model.entities;

public class Theme {
    public static final String THEME_DEFAULT = "Default";
    public static final String THEME_DFA = "DFA";

    private String theme;

    public Theme(String theme){
        this.theme = theme;
    }

    public String getTheme() {
        return theme;
    }
}
