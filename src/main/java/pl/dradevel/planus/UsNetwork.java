/*
 * Downloads a page as text with fixed timeouts. Any status outside 2xx becomes an IOException, and
 * the body is decoded with the charset named in Content-Type, or UTF-8 when none is named.
 */
package pl.dradevel.planus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UsNetwork {
    static final String ORIGIN = "https://planyzajec-efz.usz.edu.pl";
    /**
     * When set, this Java system property replaces ORIGIN in every URL, for instance with
     * http://127.0.0.1:8080 for the stand-in server in stubs/.
     */
    static final String ORIGIN_PROPERTY = "planus.origin";
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)",
            Pattern.CASE_INSENSITIVE);

    private UsNetwork() {}

    public static String html(String url) throws IOException {
        String origin = System.getProperty(ORIGIN_PROPERTY, "");
        // Only URLs that begin with ORIGIN are redirected; all others are left as they are.
        if (!origin.isEmpty() && url.startsWith(ORIGIN)) url = origin + url.substring(ORIGIN.length());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fifteen seconds to connect and thirty to read; past either limit an IOException subclass
        // is thrown.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("Strona planów US odpowiedziała kodem " + status + ".");
            }
            Charset charset = StandardCharsets.UTF_8;
            // String.valueOf turns a missing header into "null", which does not match, so UTF-8
            // stays. For "text/html; charset=ISO-8859-2", group 1 is ISO-8859-2.
            Matcher type = CHARSET.matcher(String.valueOf(connection.getContentType()));
            if (type.find() && Charset.isSupported(type.group(1))) charset = Charset.forName(type.group(1));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            return new String(body.toByteArray(), charset);
        } finally {
            connection.disconnect();
        }
    }
}
