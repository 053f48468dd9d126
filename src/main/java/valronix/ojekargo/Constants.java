package valronix.ojekargo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shared helpers: form posts to the push server, dp conversion, image loading, the upload hash and
 * rounding.
 */
public class Constants {

    public static class GPS {
        /**
         * The worst fix accuracy, in meters, that still counts as a good position.
         */
        public static final int MAX_LOCATION_ACCURACY = 60;
    }

    /**
     * Posts the params as an HTML form (UTF-8) and returns the response body, or "" when the
     * request fails.
     */
    public static String post(String url, Map<String, String> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs follow the map's iteration order. Keys and values are percent-encoded, with
            // spaces as "+".
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                form.append('=');
                form.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            byte[] body = form.toString().getBytes("UTF-8");

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStream out = conn.getOutputStream();
            out.write(body);
            // The body must be fully written before getInputStream, which sends the request and
            // waits for the response.
            out.close();

            // An error status makes getInputStream throw, which is reported as "" below.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                response.write(buffer, 0, read);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return response.toString("UTF-8");
        } catch (Exception e) {
            Log.e("OA - Constants", "Post to " + url + " failed: " + e.toString());
            return "";
        } finally {
            if (conn != null) {
                // Runs on success and failure alike.
                conn.disconnect();
            }
        }
    }

    /**
     * The given number of dp in pixels on this screen's density.
     */
    public static int getPixelInDP(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // giving 5 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * MD5 (lowercase hex) of today's date as yyyyMMdd in Jakarta time, sent with each upload.
     */
    public static String getHash() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The hash changes at midnight Jakarta time, whatever the phone's own time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        String today = sdf.format(new Date());
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(today.getBytes("UTF-8"));
            StringBuilder hash = new StringBuilder();
            for (byte b : digest) {
                // Masking keeps each byte in 0..255, so it is always two hex digits and the hash
                // is always 32 characters.
                hash.append(String.format("%02x", b & 0xff));
            }
            return hash.toString();
        } catch (Exception e) {
            Log.e("OA - Constants", "Failed to make hash: " + e.toString());
            return "";
        }
    }

    /**
     * Rounds half-up to the given number of decimal places.
     */
    public static double round(double value, int places) {
        // valueOf goes through the double's shortest decimal form, so round(2.675, 2) gives 2.68,
        // not the 2.67 the binary value would give.
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public static class DisplayBitmapFromURL extends AsyncTask<String, Integer, String> {
        ImageView image;
        String url;
        Drawable drawable;

        /**
         * The view is held until the task ends.
         */
        public DisplayBitmapFromURL(ImageView image) {
            this.image = image;
        }

        @Override
        protected String doInBackground(String... param) {
            url = param[0];
            try {
                // Any failure while fetching or decoding returns "not ok", and the existing image
                // stays in place.
                URL mURL = new URL(url);
                InputStream str = (InputStream) mURL.getContent();
                drawable = Drawable.createFromStream(str, "src name");
                if (drawable == null) {
                    return "not ok";
                }
            } catch (Exception e) {
                Log.e("OA - Constants", "Error fetching image:" + e.toString());
                return "not ok";
            }
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, the only place the view may be changed.
            if (result.equals("ok")) {
                image.setImageDrawable(drawable);
            }
        }
    }
}
