/*
 * Names three document filter modes, each paired with a string key used for lookup.
 */
package ch.alredex.android.data;

public enum  DocumentFilterType {

    NONE("none"),
    DATE("date"),
    PAST_YEARS("pastYears");

    private String value;
    private DocumentFilterType(String value){
        this.value=value;
    }
    public String getValue(){
        return value;
    }

    /**
     * Case-insensitive lookup by value; falls back to NONE when nothing matches.
     */
    public static DocumentFilterType fromString(String text){
        // A null text never matches, since equalsIgnoreCase(null) is false. Case is ignored, so
        // "PASTYEARS" matches PAST_YEARS.
        for(DocumentFilterType documentFilterType : DocumentFilterType.values()){
            if(documentFilterType.value.equalsIgnoreCase(text)){
                return documentFilterType;
            }
        }
        return NONE;
    }
}
