package play.war.backoffice.utilities;

import java.security.MessageDigest;

/**
 * Returns the MD5 of the string as 32 lowercase hex digits, or "NoSuchAlgorithm" on error.
 */
public class Hash {

    public static String hashMD5(String text)
    {
        String result = "";
        try {
            //Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");

            //Add text bytes to digest
            md.update(text.getBytes());

            //Get the hash's bytes
            byte[] bytes = md.digest();

            //Convert it to hexadecimal format
            StringBuffer sb = new StringBuffer();
            for(int i=0; i< bytes.length ;i++)
            {
                // Adding 0x100 and taking chars 1 to 3 pads each byte to two hex digits, so 0x05
                // gives "05".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1, 3));
            }

            //Get complete hash in hex format
            result = sb.toString();
        }
        catch (Exception e) {
            result = "NoSuchAlgorithm";
        }

        return result;
    }
}
