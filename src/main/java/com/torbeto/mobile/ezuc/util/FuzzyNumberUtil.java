/*
 * Masks a string by replacing its middle characters with asterisks, keeping more of the start and
 * end as the input grows; for any non-empty input, the result has the same length as the input.
 */
package com.torbeto.mobile.ezuc.util;

public class FuzzyNumberUtil {

    public static String convert(String number){
        StringBuilder sb = new StringBuilder();
        // Empty input reaches substring(-1) and throws; "123" becomes "**3".
        if (number.length() <= 3) {

            for(int i = 0; i < number.length() -1 ; i++){
                sb.append("*");
            }

            sb.append(number.substring(number.length() - 1));
        }else if(number.length() == 4){

            sb.append(number.charAt(0));

            for(int i = 1; i < number.length() -1 ; i++){
                sb.append("*");
            }

            sb.append(number.substring(number.length() - 1));
        }else if(number.length() == 5){
            sb.append(number.substring(0, 2));

            for(int i = 2; i < number.length() -1 ; i++){
                sb.append("*");
            }

            sb.append(number.substring(number.length() - 1));

        }else{

            // "12345678" keeps "12" and "78" and becomes "12****78".
            sb.append(number.substring(0, 2));

            for(int i = 2; i < number.length() -2 ; i++){
                sb.append("*");
            }

            sb.append(number.substring(number.length() - 2));
        }

        return sb.toString();
    }
}
