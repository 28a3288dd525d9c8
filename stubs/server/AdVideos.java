/*
 * Answers getVideo with videoError when it is set, otherwise with one fixed ad whose ids and image
 * choice follow the placement and orientation, and with null if the params lack placementId. file
 * builds each media body anew in memory. View- and click- names are logged in tracked and get a
 * 1x1 white PNG. Other known names get a one-colour PNG or filler video bytes, and unknown names
 * get null.
 */
package server;

import android.content.res.Configuration;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in part of the MiveTro ad server (see AdServer): the getVideo answer, built from the
 * request, and the small placeholder media files and tracking pixels that its URLs name, made here
 * in code. The video file is plain bytes, since the player stand-in decodes nothing; the images are
 * solid-colour PNGs.
 */
public class AdVideos {
    /** When set, getVideo answers {"error": videoError} (the code of an AdError). */
    public static volatile Integer videoError;
    /** The tracking pixels fetched (view-adId.png, click-adId.png), in order. */
    public static final List<String> tracked = new CopyOnWriteArrayList<>();

    public static String answer(JSONObject params, String baseUrl) {
        try {
            if (videoError != null) {
                return new JSONObject().put("error", videoError.intValue()).toString();
            }
            String placement = params.getString("placementId");
            boolean landscape = params.optInt("orientation") == Configuration.ORIENTATION_LANDSCAPE;
            String adId = "ad-" + placement;
            JSONObject ad = new JSONObject();
            ad.put("adId", adId);
            ad.put("clickId", "click-" + placement);
            ad.put("videoURL", baseUrl + "/media/video.mp4");
            ad.put("imageURL", baseUrl + (landscape ? "/media/image_landscape.png" : "/media/image_portrait.png"));
            ad.put("skipVideo", 3);
            ad.put("soundEnable", true);
            ad.put("title", "Example Ad");
            ad.put("description", "Find the differences on " + placement + " pictures.");
            ad.put("titleColor", "#FFFFFF");
            ad.put("descriptionColor", "#DDDDDD");
            ad.put("backgroundColor", "#202840");
            ad.put("buttonText", "Install");
            ad.put("buttonTextColor", "#FFFFFF");
            ad.put("buttonColor", "#2E9E44");
            ad.put("targetURL", baseUrl + "/store/" + adId);
            ad.put("trackingViewUrl", baseUrl + "/media/view-" + adId + ".png");
            ad.put("trackingClickUrl", baseUrl + "/media/click-" + adId + ".png");
            ad.put("motivationInfo", new JSONObject().put("currencyIconURL", baseUrl + "/media/coin.png").put("reward", 10));
            return ad.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] file(String name) {
        try {
            if (name.startsWith("view-") || name.startsWith("click-")) {
                tracked.add(name);
                return png(1, 1, 0xFFFFFF);
            }
            switch (name) {
                case "video.mp4":
                    return video(96 * 1024);
                case "image_landscape.png":
                    return png(480, 270, 0x3A6FD8);
                case "image_portrait.png":
                    return png(270, 480, 0x3A6FD8);
                case "coin.png":
                    return png(48, 48, 0xF2C230);
                case "close.png":
                    return png(64, 64, 0xD83A3A);
                case "sound_on.png":
                    return png(64, 64, 0x3AD86F);
                case "sound_off.png":
                    return png(64, 64, 0x8A8A8A);
                default:
                    return null;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** An MP4 file type box followed by filler bytes. */
    private static byte[] video(int size) {
        byte[] data = new byte[size];
        byte[] head = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
        System.arraycopy(head, 0, data, 0, head.length);
        for (int i = head.length; i < size; i++) {
            data[i] = (byte) (i * 31);
        }
        return data;
    }

    /** A width x height PNG of one RGB colour. */
    private static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(raw);
        for (int y = 0; y < height; y++) {
            // Filter type 0 opens each row, as PNG requires, before the three RGB bytes of every
            // pixel.
            deflater.write(0);
            for (int x = 0; x < width; x++) {
                deflater.write(rgb >> 16);
                deflater.write(rgb >> 8);
                deflater.write(rgb);
            }
        }
        deflater.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes("US-ASCII"));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
