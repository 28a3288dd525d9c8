/*
 * Small file and JSON helpers that report failure by printing the stack trace and returning null
 * or false instead of throwing.
 */
package com.mivetro.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.json.JSONArray;

public class Utilities {
    public static String readTextFile(String fileName){
        try (FileInputStream inputStream = new FileInputStream(fileName)) {

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            receiveString = bufferedReader.readLine();
            while ( receiveString != null ) {
                // Every line, including the last, gets a newline, so the result ends with "\n"
                // even if the file did not; bytes are decoded with the platform default charset.
                stringBuilder.append(receiveString).append("\n");
                receiveString = bufferedReader.readLine();
            }

            return stringBuilder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when opening or reading the file failed.
        return null;
    }

    public static boolean writeTextToFile(String fileName, String content){
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName))) {
            bufferedWriter.write(content);
            bufferedWriter.flush();
            bufferedWriter.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a new array without the given index and leaves the input untouched.
     */
    public static JSONArray removeInJsonArray(JSONArray jsonArray, int indexToRemove){
        try {
            // An index past the end gives null, and a negative index matches nothing, so a full
            // copy is returned; for example, removing 1 from [a,b,c] gives [a,c].
            if (indexToRemove >= jsonArray.length()){
                return  null;
            }
            JSONArray output = new JSONArray();
            for (int i=0; i<jsonArray.length(); i++){
                if (i != indexToRemove){
                    output.put(jsonArray.get(i));
                }
            }
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
