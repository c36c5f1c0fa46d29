/*
 * Splits separator-delimited strings into Vectors of tokens and tests whether a value is one of
 * the comma-separated entries of a string. Both methods walk the input by cutting it at the next
 * separator, using indexOf and substring, until nothing is left.
 */
import java.util.Vector;

/**
 * Manages lists of strings.
 */
public class StringUtil {

//*****************************************************************************
//method toVector
//string -> vector of strings
//*****************************************************************************

//INPUT:
//sep:    String of any lenght (ordinary case: one character, most frequently ",")
//list:   List of strings, tokens separated by sep

//RETURN:
//result: for string type e.g. Vector("John","Mary","George")
//        for string type e.g. Vector("Peter")
//        for string type e.g. Vector("")
//*****************************************************************************

public static Vector toVector(String list, String separator) {
    // The loop runs until the remainder is empty, so an empty input gives an empty Vector and a
    // trailing separator adds no empty last token. For example, "John, Mary,George," yields John,
    // Mary and George.
    Vector result = new Vector(5);
    String value = "";

    while (list.compareTo("") != 0) {
        int i = list.indexOf(separator);
        if (i == -1) {
            value = list;
            list = "";
        } else {
            // Only the remainder after a separator is trimmed, so spaces after a separator
            // disappear but spaces before it stay in the token: "a ,b" gives "a " and "b".
            value = list.substring(0, i);
            // skip the whole separator, but advance at least one character
            list = list.substring(i + Math.max(separator.length(), 1)).trim();
        }
        result.addElement(value);
    }

    return result;
}

//*****************************************************************************
//method toVector
//string -> vector of strings
//*****************************************************************************

//INPUT:
//list:   List of strings, tokens separated by ","

//RETURN:
//result: for string type e.g. Vector("John","Mary","George")
//        for string type e.g. Vector("Peter")
//        for string type e.g. Vector("")
//*****************************************************************************

public static Vector toVector(String list) {
    return toVector(list, ",");
}

//*****************************************************************************
//method isInStringList
//*****************************************************************************

//INPUT:
//value:                   e.g.   value = "john"
//list:                    e.g.   list  = "john,mary,judy"
//                         =      list  = "john,mary"
//                         =      list  = "john"

//RETURN:
//Boolean

//*****************************************************************************

public static boolean isInStringList(String value, String list) {
    String  elem;
    int     i;

    elem = null;
    i = -1;

    while (true) {
        // Entries are compared exactly, without trimming, so "john" is not found in "mary, john".
        // For value "mary" in "john,mary", john fails, then the remainder "mary" has no comma and
        // matches on the final compare.
        i = list.indexOf(",");
        if (i<0) {
            if (list.compareTo(value) == 0) return true;
            return false;
        }
        elem = list.substring(0,i);
        if (elem.compareTo(value) == 0) return true;
        list = list.substring(i+1);
    }
}



}
