package nl.ralsavel.pefaclock.model.entities;

/**
 * One row of the LANGUAGES clock parameters: the parameter name is the language code (as sent
 * in Lancode and stored as PREFERENCE LANGUAGE) and value 1 is the name shown in the list.
 */
public class Language {
    private String code;
    private String name;

    public Language(ClockParameter clockParameter) {
        this.code = clockParameter.getClockParameter().trim();
        this.name = clockParameter.getClockParameterValue1().trim();
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
