/*
 * Builds a random string of the given length from digits and lowercase letters, with a new
 * java.util.Random on each call; a length of zero gives an empty string.
 */
package com.mivetro.utilities;

import java.util.Random;

public class StringUtils {
    public static String getRandomAlphanumericString(int length) {
        Random r = new Random();
        StringBuilder sb = new StringBuilder(length);
        String alphabet = "0123456789qwertyuiopasdfghjklzxcvbnm";

        for(int i=0; i<length; i++)
        {
            int j = r.nextInt(alphabet.length());
            sb.append(alphabet.charAt(j));
        }

        return sb.toString();
    }
}
