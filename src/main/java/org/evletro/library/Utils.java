/*
 * Holds one static helper that turns a byte count into a readable size string.
 */
package org.evletro.library;

public class Utils {

    /**
     * Divides by 1024 until below 1024, counting steps to pick the unit, then rounds to two
     * decimals. Example: 1536 gives 1.5 after one step, so "1.5 Kb (à traduire)"; more than four
     * steps keeps the bytes label.
     */
    public static String setSizeUnit(float size){
        int unit = 0;
        while(size >= 1024){
            size = size/1024;
            unit++;
        }
        size = Math.round(size*100);
        size = size/100;
        String unitSymbol = "bytes (à traduire)";
        switch(unit){
            case 1: unitSymbol = "Kb (à traduire)"; break;
            case 2: unitSymbol = "Mb (à traduire)"; break;
            case 3: unitSymbol = "Gb (à traduire)"; break;
            case 4: unitSymbol = "Tb (à traduire)"; break;
        }

        return String.valueOf(size) + " " + unitSymbol;
    }

}
